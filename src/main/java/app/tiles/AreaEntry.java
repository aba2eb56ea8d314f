package app.tiles;

/**
 * A restriction stored at a node, from (minX, minY) to (maxX, maxY): value holds its exception
 * flags, inverted tells a mandatory restriction from a forbidding one. Entries of a node are
 * chained by next.
 */
public final class AreaEntry {
	public short value;
	public boolean inverted;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public AreaEntry next;
}
