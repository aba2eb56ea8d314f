package app.tiles;

/**
 * A node of the decoded network: position and elevation, its tag set (payload), its
 * restrictions (areas) and the first of its links (overlay). state is -1 for a node only known
 * as the target of a link into a tile not decoded yet, 0 for a decoded node, 1 for a decoded node
 * that joins links of other tiles, and the visit id once TileIndex.processNode has reached it.
 * Nodes are equal when their positions are.
 */
public class TileNode extends TileData {
	public int x;
	public int y;
	public short elevation;
	public int state;
	public byte[] payload;
	public AreaEntry areas;
	public TileData overlay;

	public TileNode() {
	}

	public TileNode(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Puts link between this node and target into both nodes' lists; reverse makes it run from
	 * target to this node.
	 */
	public final void linkData(TileData link, boolean reverse, TileNode target) {
		TileNode from = reverse ? target : this;
		TileNode to = reverse ? this : target;
		link.leftData = from;
		link.rightData = to;
		link.leftNext = from.overlay;
		from.overlay = link;
		link.rightNext = to.overlay;
		to.overlay = link;
	}

	/**
	 * Links this node to the node at (x, y) in another tile: a link already made from there is
	 * completed, else the target is looked up in index and, when still unknown, put there as a
	 * placeholder (state -1) that serves as the link itself until its tile is decoded. Only a
	 * forward link (not reverse) carries the tag set and the inner points.
	 */
	public final void setTile(int x, int y, byte[] data, byte[] extra, TileIndex index, boolean reverse) {
		if (x == this.x && y == this.y) {
			return;
		}
		TileNode target = null;
		TileData link = null;
		for (TileData l = overlay; l != null; l = l.nextOf(this)) {
			TileNode t = l.targetOf(this);
			if (t.x == x && t.y == y) {
				target = t;
				if (reverse || l.data == null) {
					link = l;
					break;
				}
			}
		}
		if (target == null) {
			TileNode probe = index.lookupKey;
			probe.x = x;
			probe.y = y;
			target = index.nodes.get(probe);
			if (target == null) {
				target = new TileNode(x, y);
				target.state = -1;
				index.nodes.put(target, target);
				link = target;
				linkData(link, reverse, target);
			}
		}
		if (link == null) {
			link = new TileData();
			linkData(link, reverse, target);
		}
		if (!reverse) {
			link.data = data;
			link.extra = extra;
		}
	}

	/** Takes link out of this node's list. */
	public final void unlink(TileData link) {
		TileData prev = null;
		for (TileData l = overlay; l != null; prev = l, l = l.nextOf(this)) {
			if (l != link) {
				continue;
			}
			TileData next = l.nextOf(this);
			if (prev == null) {
				overlay = next;
			} else if (prev.leftData == this) {
				prev.leftNext = next;
			} else {
				prev.rightNext = next;
			}
			return;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TileNode && ((TileNode) o).x == x && ((TileNode) o).y == y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}
}
