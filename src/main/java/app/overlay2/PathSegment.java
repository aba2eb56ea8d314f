/*
 * Pairs a colour with a Path filled by the even-odd rule, so overlapping subpaths leave holes.
 */
package app.overlay2;

import android.graphics.Path;

public final class PathSegment {

    public int color;
    public final Path path;

    public PathSegment(int color, Path path) {
        this.color = color;
        this.path = path;
        path.setFillType(Path.FillType.EVEN_ODD);
    }
}
