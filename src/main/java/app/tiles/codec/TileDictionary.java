package app.tiles.codec;

/**
 * Decides which tags of a decoded tag tree are kept and how far a tag set gives access: 0 none
 * (the set is dropped), 1 partly, 2 or more full access (the decoder then traces the link's
 * geometry). Keys are the summed key deltas of a tag set.
 */
public interface TileDictionary {

	boolean isUsed(int key);

	int accessType(byte[] tags);
}
