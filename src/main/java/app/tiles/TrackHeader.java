/*
 * Reads a fixed 40-byte header: four nodes as big-endian int pairs, then a double scale. All other
 * fields keep their defaults.
 */
package app.tiles;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class TrackHeader {
    public TileNode rootNode;
    public TileNode secondNode;
    public TileNode thirdNode;
    public TileNode fourthNode;
    public String name;
    public boolean visible;
    public double scale;
    public boolean loaded;
    public int flags = 0;
    public double minLatitude = -1.0;
    public double maxLatitude = 361.0;
    public final ArrayList points = new ArrayList();
    
    public static TrackHeader read(DataInputStream stream) throws IOException {
        TrackHeader header = new TrackHeader();
        header.rootNode = new TileNode();
        header.secondNode = new TileNode();
        header.thirdNode = new TileNode();
        header.fourthNode = new TileNode();
        // Each node is stored with y before x, and the order of these reads must match the writer.
        // If the stream ends early, readInt throws EOFException and no header is returned.
        header.rootNode.y = stream.readInt();
        header.rootNode.x = stream.readInt();
        header.secondNode.y = stream.readInt();
        header.secondNode.x = stream.readInt();
        header.thirdNode.y = stream.readInt();
        header.thirdNode.x = stream.readInt();
        header.fourthNode.y = stream.readInt();
        header.fourthNode.x = stream.readInt();
        header.scale = stream.readDouble();
        return header;
    }
}
