package app.tiles.codec;

/**
 * Scratch arrays a tile decoder reuses from tile to tile: values for the node codes, data for the
 * tag sets being re-encoded and then for the geometry written by TileBase.
 */
public final class DecodeBuffers {
	public int[] values = new int[2048];
	public byte[] data = new byte[65536];
}
