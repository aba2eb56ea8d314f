package bits;

/**
 * Bits over a byte array, least significant bit of each byte first. Reading keeps up to 32 bits
 * ahead in bitBuffer (bitCount of them valid); writing sets bits directly into the array, bitCount
 * then being the bit position inside byte bytePos. Numbers of unknown size are written as a
 * series of 0 bits, each doubling the range, ended by a 1 bit and the offset inside the range.
 */
public class BitReader {
  /** Each byte value with its 8 bits in reverse order. */
  public static final int[] bitReverse = new int[256];
  static {
    for (int i = 0; i < 256; i++) {
      int r = 0;
      for (int b = 0; b < 8; b++) {
        if ((i & (1 << b)) != 0) {
          r |= 0x80 >> b;
        }
      }
      bitReverse[i] = r;
    }
  }

  public final byte[] buffer;
  public int bytePos;
  public int bitBuffer;
  public int bitCount;

  public BitReader(byte[] buffer) {
    this.buffer = buffer;
  }

  /** Loads whole bytes into bitBuffer until more than 24 bits are ready (0 bits past the end). */
  public final void fill() {
    while (bitCount <= 24) {
      int b = bytePos < buffer.length ? buffer[bytePos] & 0xff : 0;
      bytePos++;
      bitBuffer |= b << bitCount;
      bitCount += 8;
    }
  }

  public final boolean readFlag() {
    fill();
    boolean bit = (bitBuffer & 1) != 0;
    bitBuffer >>>= 1;
    bitCount--;
    return bit;
  }

  /** A value from 0 to max, written by writeRange(max, value). */
  public final int readLimited(int max) {
    int value = 0;
    for (int im = 1; (value | im) <= max && im > 0; im <<= 1) {
      if (readFlag()) {
        value |= im;
      }
    }
    return value;
  }

  /** A value of 0 or more, written by writeVarInt. */
  public final int readUnsigned() {
    int range = 0;
    while (!readFlag()) {
      range = 2 * range + 1;
    }
    return range + readLimited(range);
  }

  public final void writeBit(boolean bit) {
    if (bit) {
      buffer[bytePos] |= (byte) (1 << bitCount);
    } else {
      buffer[bytePos] &= (byte) ~(1 << bitCount);
    }
    if (++bitCount == 8) {
      bitCount = 0;
      bytePos++;
    }
  }

  /** value (0..max) in as many bits as max needs, fewer when set bits use up the range. */
  public final void writeRange(int max, int value) {
    for (int im = 1; im <= max && im > 0; im <<= 1) {
      boolean bit = (value & im) != 0;
      writeBit(bit);
      if (bit) {
        max -= im;
      }
    }
  }

  public final void writeVarInt(int value) {
    int range = 0;
    while (value > range) {
      writeBit(false);
      value -= range + 1;
      range = 2 * range + 1;
    }
    writeBit(true);
    writeRange(range, value);
  }
}
