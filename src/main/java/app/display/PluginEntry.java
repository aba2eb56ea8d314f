/*
 * Pairs a plugin tile map (view) with the MapInfo it was opened for. bind copies that info's title
 * and path into name and id.
 */
package app.display;

import android.graphics.Rect;

import app.track.MapInfo;

public final class PluginEntry {
	public PluginTileMap view;
	public MapInfo tile;

	public final void bind(MapInfo packageInfo) {
		tile = packageInfo;
		name = packageInfo.title;
		id = packageInfo.path;
	}

	/**
	 * Returns true only if key i maps to a non-empty rectangle that fully contains r. A missing
	 * key gives false.
	 */
	public final boolean isRectVisible(Rect r, int i) {
		if (!tile.tileBounds.containsKey(i)) {
			return false;
		}
		return (((Rect) tile.tileBounds.get(i)).left < ((Rect) tile.tileBounds.get(i)).right)
				&& (((Rect) tile.tileBounds.get(i)).top < ((Rect) tile.tileBounds.get(i)).bottom)
				&& (((Rect) tile.tileBounds.get(i)).left <= r.left)
				&& (((Rect) tile.tileBounds.get(i)).top <= r.top)
				&& (((Rect) tile.tileBounds.get(i)).right >= r.right)
				&& (((Rect) tile.tileBounds.get(i)).bottom >= r.bottom);
	}

	public String name;
	public String id;
}
