package coding;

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
