package app.map2;

/**
 * Key of a tile position (zoom, x, y), used to index the tiles a map view already holds.
 */
public final class DirectoryPickListener {
    public final int zoom;
    public final int x;
    public final int y;

    public DirectoryPickListener(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectoryPickListener)) {
            return false;
        }
        DirectoryPickListener other = (DirectoryPickListener) obj;
        return zoom == other.zoom && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }
}
