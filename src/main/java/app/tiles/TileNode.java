package app.tiles;

/**
 * A node of the decoded network: position and elevation.
 */
public class TileNode {
	public int x;
	public int y;
	public short elevation;

	public TileNode() {
	}

	public TileNode(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
