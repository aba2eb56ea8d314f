/*
 * Pairs a track's recorded points with a cache list that TrackOverlay empties whenever the zoom
 * changes.
 */
package app.overlay2;

import android.graphics.Point;

import java.util.ArrayList;

public final class PointBuffer {
	public final ArrayList points = new ArrayList();
	public final ArrayList cache;
	
	public PointBuffer() {
		new ArrayList();
		cache = new ArrayList();
		new Point();
	}
}
