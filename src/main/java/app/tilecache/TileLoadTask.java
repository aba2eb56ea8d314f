package app.tilecache;

import app.map4.TileMapOverlay;

/**
 * Requests one tile of an online map layer (a TileOverlay or a TileMapOverlay) from its loader,
 * with the given order in the loader's queue (the center tile goes first).
 */
public final class TileLoadTask implements Runnable {

	public final Object owner;
	public final int x;
	public final int y;
	public final int order;

	public TileLoadTask(Object owner, int x, int y, int order) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.order = order;
	}

	@Override
	public final void run() {
		requestTile(owner, x, y, order);
	}

	/**
	 * A TileOverlay has already marked the tile as pending; a TileMapOverlay marks it here, so its
	 * handler accepts the tile when it arrives.
	 */
	public static void requestTile(Object owner, int x, int y, int order) {
		if (owner instanceof TileOverlay) {
			TileOverlay overlay = (TileOverlay) owner;
			overlay.manager.requestTile(overlay.zoom, x, y, order);
		} else if (owner instanceof TileMapOverlay) {
			TileMapOverlay overlay = (TileMapOverlay) owner;
			synchronized (overlay.requestedKeys) {
				overlay.requestedKeys.add(overlay.tileSource.getFilePath(x, y, overlay.zoom));
			}
			overlay.tileLoader.requestTile(overlay.zoom, x, y, order);
		}
	}
}
