package screen;

/**
 * A pair of ints: the screen offset of a raster map's origin (MapProjector.originOffset, x/y in
 * pixels), or a pair of numeric ids (AppUtils.RANGES).
 */
public final class ScreenOffset {
    public int x;
    public int y;

    public ScreenOffset() {
    }

    public ScreenOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
