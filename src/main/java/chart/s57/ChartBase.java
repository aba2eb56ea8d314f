package chart.s57;

import app.tile.provider.TileGroup;
import app.tile.provider.TileKey;

import java.util.concurrent.CopyOnWriteArrayList;

/** A loaded chart that hands its objects to the tile source as ways and points of interest. */
public abstract class ChartBase {

	/** Empties the converted object lists. */
	public abstract void clearCollections();

	/** Frees the decoded chart data. */
	public abstract void releaseChart();

	/** Adds the chart's ways and points shown at the given zoom level to the lists. */
	public abstract void collectObjects(CopyOnWriteArrayList<TileGroup> groups, CopyOnWriteArrayList<TileKey> keys, int zoom);

	public void reset() {
		clearCollections();
	}

	public void destroy() {
		releaseChart();
	}
}
