package coding;

import bits.BitReader;

import java.util.TreeMap;

/**
 * Bit stream that adds signed, Exp-Golomb-like and range-coded values on top of {@link BitReader},
 * both for reading and for writing.
 */
public final class BitStream extends BitReader {

  /**
   * Shared by all streams and created on first use; each key maps to {bits consumed, number of
   * calls}.
   */
  public static TreeMap<String, long[]> timings;
  public long _mark = 0;
  /**
   * Entry i is how many halvings bring i down to at most 2: 0 to 2 give 0, 3 and 4 give 1, 6 and 8
   * give 2.
   */
  public static final int[] log2Table = new int[1024];
  static {
    for (int i = 0; i < 1024; i++) {
      int n = i;
      int r = 0;
      while (n > 2) { n >>= 1; r++;}
      log2Table[i] = r;
    }
  }

  public BitStream(byte[] buffer) {
    super(buffer);
  }

  // adds the bits consumed since the previous call to the counter of the given key
  public final void recordTime(String key) {
    long pos = (bytePos << 3) - bitCount;
    if (timings == null) timings = new TreeMap<String, long[]>();
    long[] counter = timings.get(key);
    if (counter == null) {
      counter = new long[]{0, 0};
      timings.put(key, counter);
    }
    counter[0] += pos - _mark;
    counter[1] += 1;
    _mark = pos;
  }

  /**
   * Inverse of writeSignedVarBits: n low bits offset by -2^(n-1), then the higher part as a var
   * int whose sign bit is read only when it is not zero. With n=3, low bits 2 and high part 1 with
   * the sign set give 2-4-8 = -10.
   */
  public final int readSignedBits(final int n) {
    int r = 0;
    if (n > 0) {
      fill();
      r = bitBuffer;
      bitBuffer = r >>> n;
      bitCount -= n;
      // n is 1 to 32 here; with n=0 the shift would be 32, which Java takes as 0.
      final int m = (-1 >>> (32 - n));
      r = (r & m) - (1 << (n - 1));
    }
    final int f = readUnsigned() << n;
    r += (f != 0 && readFlag()) ? -f : f;
    return r;
  }

  /**
   * Inverse of writeVarBits: n low bits, then the rest as a var int shifted above them.
   */
  public final int readBits(final int n) {
    fill();
    final int r = bitBuffer;
    bitBuffer = r >>> n;
    bitCount -= n;
    final int m = n == 0 ? 0 : (-1 >>> (32 - n));
    return (r & m) | ((readUnsigned()) << n);
  }

  /**
   * The width grows with |k|, which acts as the expected value: k=100 halves six times, so six
   * signed bits are read and added to k. Magnitudes above 1023 are halved before the table lookup.
   */
  public final int readExpGolomb(final int k) {
    int q = 0;
    int n = k < 0 ? -k : k;
    while (n > 1023) {n >>= 1; q++;}
    q += log2Table[n];
    return k + readSignedBits(q);
  }

  /**
   * Inverse of encodeRange: s values share the bits above bit, already in code. A single value
   * reads its remaining bit+1 bits directly, the first bit read being most significant; once no
   * bits remain, every value is a copy of code.
   */
  public final void decodeRange(int o, int s, final int bit, int code, final int[] output) {
    if (s == 1) {
      if (bit >= 0 ) {
        int n = bit + 1;
        int m = 0;
        fill();
        while (n > 8) {
          final int r = bitBuffer;
          m = (m <<= 8) | BitReader.bitReverse[r & 255];
          bitBuffer = r >>> 8;
          bitCount -= 8;
          n -= 8;
          fill();
        }
        final int r = bitBuffer;
        m <<= n;
        m |= BitReader.bitReverse[r & 255] >> 8 - n;
        bitCount -= n;
        bitBuffer = r >>> n;
        code |= m;
      }
      output[o] = code;
    } else  if (bit<0) {
      while (s-- > 0) {
        output[o++] = code;
      }
    } else {
      // The first n values have this bit clear and the remaining x have it set.
      int n = readLimited(s);
      final int x = s - n;
      if (n > 0) decodeRange(o, n, bit - 1, code, output);
      if (x > 0) decodeRange(o + n, x, bit - 1, code | (1 << bit), output);
    }
  }


  /**
   * Writes a signed value: the low bits as a fixed-width range value, the rest
   * as a variable-length number followed by a sign bit when it is not zero.
   *
   * @param val  value to write
   * @param bits number of low bits
   */
  public final void writeSignedVarBits(int val, int bits) {
    if (bits > 0) {
      val += (1 << (bits - 1));
      int mask = (-1 >>> (32 - bits));
      writeRange(mask, val & mask);
      val >>= bits;
    }
    writeVarInt(val < 0 ? -val : val);
    if (val != 0) writeBit(val < 0);
  }

  public final void writeVarBits(int val, int bits) {
    if (val < 0) throw new IllegalArgumentException("encodeVarBits expects positive value");
    if (bits > 0) {
      int mask = (-1 >>> (32 - bits));
      writeRange(mask, val & mask);
      val >>= bits;
    }

    writeVarInt(val);

  }

  /**
   * input must be sorted ascending within each range, because the split counts the leading values
   * whose bit is clear. code holds the bits already decided and bit is the mask of the current
   * one.
   */
  public final void encodeRange(int offset, int maxLength, int bit, int code, int[] input) {
    if (maxLength == 1) {
      while (bit != 0) {
        final boolean b = (input[offset] & bit) != 0;
        writeBit(b);
        bit >>= 1;
      }
    }
    // Equal values left with no bits to decide cost nothing; the decoder repeats them.
    if (bit == 0) return;
    final int x = input[offset] & code;
    code |= bit;
    int m = offset + maxLength;
    int n = offset;
    while (n < m && (input[n] & code) == x) n++;
    m = n - offset;
    writeRange(maxLength, m);
    if (m > 0) encodeRange(offset, m, bit >> 1, code, input);
    m = maxLength - m;
    if (m > 0) encodeRange(n, m, bit >> 1, code, input);
  }

}// end of BitStream
