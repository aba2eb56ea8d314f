package app.tiles.base;

/**
 * Writes numbers into buffer from bufferLength on, in the form a ByteReader reads: each a
 * variable-length signed value, 7 bits a byte, low bits first, the sign in the lowest bit.
 */
public class TileBase {
	public byte[] buffer;
	public int bufferLength;

	public TileBase(byte[] buffer) {
		this.buffer = buffer;
	}

	public final void writeValue(int value) {
		int v = value < 0 ? ((-value) << 1) | 1 : value << 1;
		if (buffer == null || bufferLength + 5 > buffer.length) {
			byte[] grown = new byte[Math.max(64, (bufferLength + 5) * 2)];
			if (buffer != null) {
				System.arraycopy(buffer, 0, grown, 0, bufferLength);
			}
			buffer = grown;
		}
		while ((v & ~0x7F) != 0) {
			buffer[bufferLength++] = (byte) ((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		buffer[bufferLength++] = (byte) v;
	}
}
