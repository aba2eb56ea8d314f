package app.tilecache;

import app.map2.MapView2;

/**
 * Requests a tile around the center of an online map layer; its squared distance from the center
 * tile is its order in the loader's queue, so near tiles load first. kind tells the owner: 0 a
 * TileOverlay, 2 a TileMapOverlay, 1 a MapView2, whose centre tile of an MBTiles layer has its
 * grid data read ahead (distance then carries the zoom).
 */
public final class DistanceTileFetchTask implements Runnable {

	public final Object owner;
	public final int x;
	public final int y;
	public final int distance;
	public final int kind;

	public DistanceTileFetchTask(Object owner, int x, int y, int distance, int kind) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.distance = distance;
		this.kind = kind;
	}

	@Override
	public final void run() {
		if (kind == 1) {
			MapView2 view = (MapView2) owner;
			if (view.layers.size() > 0) {
				((app.map2.TileLoader) view.layers.get(0)).getTileData(x, y, distance);
			}
			return;
		}
		TileLoadTask.requestTile(owner, x, y, distance);
	}
}
