package app.tiles;

/**
 * A link of the decoded network between leftData (where it starts) and rightData (where it
 * ends), with its tag set (data) and its inner points (extra, as written by TileBase). Each end
 * keeps its links in a list: leftNext is the next link of leftData, rightNext that of rightData.
 */
public class TileData {
	public byte[] data;
	public byte[] extra;
	public TileNode leftData;
	public TileNode rightData;
	public TileData leftNext;
	public TileData rightNext;

	/** The node at the other end, seen from node. */
	public final TileNode targetOf(TileNode node) {
		return leftData == node ? rightData : leftData;
	}

	/** The next link in node's list. */
	public final TileData nextOf(TileNode node) {
		return leftData == node ? leftNext : rightNext;
	}
}
