package app.tiles;

import app.chart.ChartTileSet;
import app.display.PluginTileMap;
import app.map2.OsmPoolMapView;
import app.tilecache.Tile;

import java.util.Comparator;
import java.util.Map;

/**
 * The sort orders of several lists, chosen by kind: 1 map entries by key, 2 chart tile sets by
 * scale, largest scale number (overview) first, 3 and 4 tiles by how far their zoom is from the
 * view's zoom, farthest first so the tiles of the view's own zoom are drawn last, 5 and 6 folder
 * names ignoring case.
 */
public final class EntryComparator implements Comparator<Object> {

	public final int kind;
	public final Object owner;

	public EntryComparator(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final int compare(Object a, Object b) {
		switch (kind) {
			case 1:
				return ((String) ((Map.Entry) a).getKey()).compareTo((String) ((Map.Entry) b).getKey());
			case 2:
				return Integer.compare(((ChartTileSet) b).scale, ((ChartTileSet) a).scale);
			case 3:
			case 4: {
				int zoom = kind == 3 ? ((OsmPoolMapView) owner).zoom : ((PluginTileMap) owner).zoom;
				return Integer.compare(Math.abs(((Tile) b).zoom - zoom), Math.abs(((Tile) a).zoom - zoom));
			}
			default:
				return ((String) a).compareToIgnoreCase((String) b);
		}
	}
}
