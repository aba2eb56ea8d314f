package coding;

/**
 * Byte array with a separately kept length; nothing here ties the two together.
 */
public final class Bytes {
  public byte[] data;
  public int length;
}// end of Bytes
