package tasks;

import android.graphics.RectF;
import android.os.AsyncTask;

import app.handlers.TaskHandler;
import app.map5.DownloadRegionOverlay;
import app.map5.LabelBounds;
import app.tile.UploadJob;
import app.tile.UploadQueue;
import app.tilecache.DrawParams;
import de.dortetia.aftrack.display.MapFragmentBase;
import util.TileMath;

/**
 * Downloads the tiles of the online map for the area chosen in a DownloadRegionOverlay, at every
 * zoom of its download job (width is the lowest zoom, height the highest). Each tile becomes an
 * UploadJob for the overlay's queue, which fetches it; the replies reach the overlay's handler
 * (TaskHandler kind 17), which stores the tiles in the tile database. tilesDone holds the number
 * of tiles asked for.
 */
public final class DownloadTask extends AsyncTask<Void, Integer, Integer> {

	public final DownloadRegionOverlay overlay;
	public DrawParams source;

	public DownloadTask(DownloadRegionOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onPreExecute() {
		// The handler is made here, on the thread with the looper.
		overlay.route = new UploadQueue(new TaskHandler(17, overlay));
		source = MapFragmentBase.mapView.getRenderer();
	}

	@Override
	public final Integer doInBackground(Void... params) {
		LabelBounds job = overlay.downloadJob;
		RectF area = job.bounds;
		int minZoom = Math.max(job.width, source.getMinZoom());
		int maxZoom = Math.min(job.height, source.getMaxZoom());
		int total = 0;
		for (int z = minZoom; z <= maxZoom; z++) {
			total += (TileMath.toTileX(area.right, z) - TileMath.toTileX(area.left, z) + 1)
					* (TileMath.toTileY(area.bottom, z) - TileMath.toTileY(area.top, z) + 1);
		}
		overlay.tilesDone = total;
		UploadQueue queue = overlay.route;
		String name = source.getName();
		for (int z = minZoom; z <= maxZoom && !isCancelled(); z++) {
			int left = TileMath.toTileX(area.left, z);
			int right = TileMath.toTileX(area.right, z);
			int top = TileMath.toTileY(area.top, z);
			int bottom = TileMath.toTileY(area.bottom, z);
			for (int x = left; x <= right; x++) {
				for (int y = top; y <= bottom; y++) {
					if (queue.stopped) {
						return total;
					}
					// The queue's pool refuses work while its queue is full, so wait for room.
					while (queue.threadPool.getQueue().remainingCapacity() < 2) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return total;
						}
					}
					UploadJob tile = new UploadJob();
					tile.filePath = source.getTileUrl(x, y, z);
					tile.fileName = name;
					tile.description = source.getCacheKey(x, y, z);
					queue.submit(tile);
					overlay.lastTimerTime = System.currentTimeMillis();
				}
			}
			publishProgress(z);
		}
		return total;
	}
}
