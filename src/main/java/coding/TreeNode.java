package coding;

import app.tiles.codec.DecodeBuffers;
import app.tiles.codec.TileDictionary;
import bits.BitReader;

/**Node with reference to left and right node*/
public final class TreeNode {

  public final int symbol;
  public int weight, depth, code;
  public byte[] bytes;
  public TreeNode left, right;

  public TreeNode(int symbol) {
    this.symbol = symbol;
  }

  
  /**
   * Writes the tree in pre-order: 1 for an inner node, which must have both children, 0 for a
   * leaf. depth doubles per level and a right turn adds it to code, so starting from depth 1 the
   * right child of the right child gets code 3.
   */
  public final void writeTree(BitStream writer, int depth, int code) {
    this.depth = depth; this.code = code;
    boolean isNode = left != null;
    writer.writeBit(isNode);
    if (!isNode) {
      if (bytes == null) {
        // special case count=0
        writer.writeVarInt(0);
        return;
      }
      // Copies var-int pairs until a first value of 0, which is written and ends the list.
      BitReader reader = new BitReader(bytes); 
      while(true) {
        int x = reader.readUnsigned();
        writer.writeVarInt(x);
        if (x == 0) return;
        x = reader.readUnsigned();
        writer.writeVarInt(x);
      }
    }
    left.writeTree(writer, depth << 1, code);
    right.writeTree(writer, depth << 1, code + depth);
  }

  /**
   * Reads back a tree written by writeTree: an inner node becomes a Pair (first = left, second =
   * right), a leaf a Bytes whose data holds its key/value pairs again as var ints (keys delta
   * coded, 0 ending the list) and whose length holds the access class of the tag set: 2 without a
   * dictionary, else dict.accessType. With a dictionary only the keys it uses are kept. A leaf
   * with no pair left or with access class 0 reads as null. buffers.data is scratch space.
   */
  public static Object load(BitStream reader, DecodeBuffers buffers, TileDictionary dict) {
    if (reader.readFlag()) {
      Pair pair = new Pair();
      pair.first = load(reader, buffers, dict);
      pair.second = load(reader, buffers, dict);
      return pair;
    }
    BitReader writer = new BitReader(buffers.data);
    int key = 0;
    int lastKey = 0;
    boolean kept = false;
    while (true) {
      int delta = reader.readUnsigned();
      if (delta == 0) break;
      key += delta;
      int value = reader.readUnsigned();
      if (dict == null || dict.isUsed(key)) {
        writer.writeVarInt(key - lastKey);
        writer.writeVarInt(value);
        lastKey = key;
        kept = true;
      }
    }
    if (!kept) return null;
    writer.writeVarInt(0);
    // bits above the last one written still hold an earlier leaf's
    while (writer.bitCount > 0) writer.writeBit(false);
    byte[] data = java.util.Arrays.copyOf(buffers.data, writer.bytePos);
    int access = dict == null ? 2 : dict.accessType(data);
    if (access <= 0) return null;
    Bytes leaf = new Bytes();
    leaf.data = data;
    leaf.length = access;
    return leaf;
  }

  @Override
  public final boolean equals(Object b) {
    if (!(b instanceof TreeNode)) return false;
    TreeNode tree = (TreeNode) b;
    if (this.bytes == null) return tree.bytes == null;
    if (tree.bytes == null) return this.bytes == null;
    if (this.bytes.length != tree.bytes.length) return false;
    for (int n = 0; n < this.bytes.length; n++) {
      if (this.bytes[n] != tree.bytes[n]) return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int h = 0x11;
    if (this.bytes == null) return 0;
    for (int n = 0; n < this.bytes.length; n++) {
      h = (h << 8) + this.bytes[n];
    }
    return h;
  }


}// end of TreeNode
