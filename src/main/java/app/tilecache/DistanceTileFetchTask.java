package app.tilecache;

/**
 * Requests a tile around the center of an online map layer; its squared distance from the center
 * tile is its order in the loader's queue, so near tiles load first. kind tells the owner: 0 a
 * TileOverlay, 2 a TileMapOverlay.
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
		TileLoadTask.requestTile(owner, x, y, distance);
	}
}
