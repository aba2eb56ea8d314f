package app.tiles.base;

/**
 * Reads the numbers a TileBase wrote: each a variable-length signed value, 7 bits a byte, low
 * bits first, the high bit set on every byte but the last, the sign in the lowest bit.
 */
public class ByteReader {
	public byte[] data;
	public int position;
	public int limit;

	public ByteReader(byte[] data) {
		this.data = data;
		this.limit = data == null ? 0 : data.length;
	}

	public final int readValue() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			int b = data[position++] & 0xFF;
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				break;
			}
		}
		return (value & 1) != 0 ? -(value >>> 1) : value >>> 1;
	}
}
