package tiles;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A stored tile block: its key, its tile extent and, once load() has run, the bytes of its file.
 * coding.NodeComparator (mode 10) orders entries by loaded size, then by extent area, then by key.
 */
public final class TileEntry {
  /** The loaded bytes of an entry. */
  public static final class Data {
    public final byte[] bytes;
    public final long size;

    public Data(byte[] bytes) {
      this.bytes = bytes;
      this.size = bytes.length;
    }
  }

  public final String key;
  public final File file;
  public long minX, minY, maxX, maxY;
  public Data data;

  public TileEntry(String key, File file, long minX, long minY, long maxX, long maxY) {
    this.key = key;
    this.file = file;
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  /** Reads the file once; an entry without a file keeps data null. */
  public void load() throws IOException {
    if (data == null && file != null && file.isFile()) {
      byte[] bytes = new byte[(int) file.length()];
      try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
        in.readFully(bytes);
      }
      data = new Data(bytes);
    }
  }
}
