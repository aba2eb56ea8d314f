package app.tiles;

import java.util.HashMap;

/**
 * The nodes known only as link targets into tiles not decoded yet, keyed by position (look them
 * up through the shared lookupKey). first and last, the two ends being routed between, stay here
 * even once decoded. After a tile is decoded, mode 0 only counts its linked nodes in
 * overlayCount; any other mode walks its joining nodes with processNode to drop dead ends.
 */
public final class TileIndex {
	public final HashMap<TileNode, TileNode> nodes = new HashMap<>();
	/** Shared probe for lookups in nodes; never store it. */
	public final TileNode lookupKey = new TileNode();
	public TileNode first;
	public TileNode last;
	public int mode;
	public int overlayCount;
	/** Next visit id; 0 and 1 are node states, so ids start above them. */
	public int nextGeneration = 2;
	/** Visit ids above this one were given by the current walk. */
	public int generation;

	/**
	 * Visits node and, depth first, the decoded nodes it links to (not back to source), giving
	 * each a visit id and counting it in overlayCount. Returns the lowest id the walk got back to:
	 * 0 when it met a node of a tile not decoded yet, first or last, else the id of a node seen
	 * before. A link to a node first reached from here whose side gets back to nothing before node
	 * leads into a dead end no route can pass through, and is taken out of both nodes' lists.
	 */
	public final int processNode(TileNode source, TileNode node) {
		node.state = nextGeneration++;
		overlayCount++;
		int low = node == first || node == last ? 0 : node.state;
		TileData next;
		for (TileData link = node.overlay; link != null; link = next) {
			next = link.nextOf(node);
			TileNode target = link.targetOf(node);
			if (target == source) {
				continue;
			}
			int reached;
			if (target.state < 0) {
				reached = 0;
			} else if (target.state > 1) {
				reached = target.state;
			} else {
				reached = processNode(node, target);
				if (reached > node.state) {
					node.unlink(link);
					target.unlink(link);
					continue;
				}
			}
			if (reached < low) {
				low = reached;
			}
		}
		return low;
	}
}
