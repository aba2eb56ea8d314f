package app.tiles;

/**
 * A point of a decoded path, linked to the next one: position and elevation.
 */
public final class PathPoint {
	public int x;
	public int y;
	public short elevation;
	public PathPoint next;
}
