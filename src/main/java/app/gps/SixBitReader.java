/*
 * Decodes the 6-bit ASCII armoring of a binary message payload into bit fields. Each character
 * yields six bits, which readBits hands out most significant first, keeping the unread low bits of
 * the current character in bits and bitCount between calls. text must be set before reading, and
 * pos, bits and bitCount start at zero for a new payload. readSignedBits and readString both build
 * on readBits.
 */
package app.gps;

/**
 * Class for reading a 6-bit-ASCII encoded Binary Data Message
 */

public final class SixBitReader {

    /**
     * masks[n] keeps the low n bits; for example, masks[4] is 0x0F.
     */
    public final int[] masks = { 0x00, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F };

    public String text;
    public int fillBits;		// padding bits at the end of the payload
    public int pos;
    /**
     * Unread low bits of the last decoded character; bitCount says how many.
     */
    public int bits;
    public int bitCount;

    public SixBitReader() {}

    public final long readBits(int count) throws OutOfBitsException {
        long data = 0;
        int bitVal;

        while (count > 0) {
            if (this.bitCount > 0) {
                // The current character holds more than enough bits, so only its top count bits
                // are taken. For example, bits 0b101101 with bitCount 6 and count 2 leave bitCount
                // 4 and bits 0b1101, and 0b10 is shifted into data.
                if (this.bitCount > count) {
                    bitVal = this.bits;
                    this.bitCount -= count;
                    this.bits = this.masks[this.bitCount] & this.bits;
                    return data << count | bitVal >> this.bitCount;
                }

                // Otherwise the remaining bits are added to data and the loop fetches another
                // character for the rest.
                data = (data << 6) + this.bits;
                count -= this.bitCount;
                this.bits = 0;
                this.bitCount = 0;
            }

            if (this.pos < this.text.length()) {
                bitVal = this.text.charAt(this.pos);
                // Valid characters are 0 to W (48-87) and ` to w (96-119); anything else is
                // rejected.
                if (bitVal < 48 || bitVal > 119 || bitVal > 87 && bitVal < 96) {
                    throw new IllegalArgumentException("Illegal 6-bit ASCII value");
                }

                // 48-87 maps to 0-39 and 96-119 to 40-63; for example, w (119) gives 63.
                this.bits = bitVal < 96 ? bitVal - 48 : bitVal - 56;
                this.bits &= 63;
                ++this.pos;
                this.bitCount = 6;
            }
            else {
                // Running out of characters while bits are still wanted throws OutOfBitsException.
                if (count > 0)
                    throw new OutOfBitsException();

                return data;
            }
        }

        return data;
    }

    public final long readSignedBits(int count) throws OutOfBitsException {
        long value = readBits(count);
        // If the top bit of the count-bit field is set, the value is sign-extended; for example,
        // count 4 and value 0b1100 (12) give -4.
        return (1L << count - 1 & value) > 0 ? value | -1L << count - 1 : value;
    }

    /**
     * count is a number of characters, each read as 6 bits.
     */
    public final String readString(int count) {
        char[] chars = new char[count];
        int bitsLeft = count;

        int i = 0;
        // On any decoding failure the current and every later slot is filled with @, so the string
        // always has count characters.
        try {
            for(i = 0; i < bitsLeft; ++i) {
                chars[i] = (char)((int)this.readBits(6));
                if (chars[i] > '?') {
                    throw new IllegalArgumentException("Value is out of range (0 - 0x3F)");
                }

                // Values 0-31 become @ through _ by adding 64, while 32-63 stay as space through
                // ?; for example, 1 becomes A.
                if (chars[i] < ' ') {
                    chars[i] += '@';
                }
            }
        } catch (IllegalArgumentException e) {
            for(; i < bitsLeft; ++i) {
                chars[i] = 64;
            }
        } catch (OutOfBitsException e) {
            for(; i < bitsLeft; ++i) {
                chars[i] = 64;
            }
        }

        return new String(chars);
    }
}
