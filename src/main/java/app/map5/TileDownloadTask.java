/*
 * Background task that queues chart tile downloads for the entries in
 * DownloadSelectionOverlay.mapEntries. The constructor attaches a new UploadQueue built around a
 * DownloadHandler, and doInBackground feeds that queue one UploadJob per tile. Each entry is first
 * reported to AFTrack.gpsConnection. Entries whose screenBounds meet the rectangle spanned by the
 * overlay's two handles are then expanded, level by level, into tile jobs. When the overlay's
 * downloading flag is set, the level loop stops and the task returns after the current entry.
 */
package app.map5;

import android.graphics.RectF;
import android.os.AsyncTask;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.map.direct.BSB3Image;

import app.log.Log2;
import app.tile.UploadJob;
import app.tile.UploadQueue;
import util.StringUtils;
import util.TileMath;

public final class TileDownloadTask extends AsyncTask<String, String, String>
{
	public final DownloadSelectionOverlay downloader;

	public TileDownloadTask(DownloadSelectionOverlay downloader)
	{
		super();
		this.downloader = downloader;
		// The queue is replaced whenever a task is constructed, so jobs from this task go to the
		// new handler.
		downloader.listener = new UploadQueue( new DownloadHandler(downloader) );
	}
	
	@Override
    public final void onPreExecute() 
    {
    	
    }

    @Override
    public final String doInBackground(String... message) 
    {			
		// A named thread is easier to pick out in thread dumps and logs.
		Thread.currentThread().setName("AsyncDownloader");

		// Without a connection nothing is sent or queued.
		if ( AFTrack.gpsConnection == null )
    	{
			Log2.info("ChartDownload", "----------- no plugin");

    		return "";
    	}
		
		RectF screenEntry = new RectF();
		// topHandle gives left and top, bottomHandle gives right and bottom of the selection
		// rectangle.
		screenEntry.set(downloader.topHandle.x, downloader.topHandle.y, downloader.bottomHandle.x, downloader.bottomHandle.y);
        for (TileRequest mapEntry : downloader.mapEntries)
        {
			AFTrack.gpsConnection.sendPoint(mapEntry.chartId, mapEntry.path, mapEntry.maxZoom, mapEntry.minZoom, mapEntry.bounds.top, mapEntry.bounds.left, mapEntry.bounds.bottom, mapEntry.bounds.right, 1);

			if(RectF.intersects(screenEntry, mapEntry.screenBounds))
            {
				BSB3Image tID = BSB3Image.getInstance();
				if ( AFTrack.gpsConnection != null )
				{
					AFTrack.gpsConnection.sendCommand(mapEntry.chartId);
					downloader.dismissLoadingDialog();
					// path must contain a '/'. Example: "tiles/chart/x" gives "tiles/chart", then
					// "tiles/", dropping the last two segments but keeping the trailing slash.
					int index = mapEntry.path.lastIndexOf('/');
					String base = mapEntry.path.substring(0, index);
					index = base.lastIndexOf('/') + 1;
					base = base.substring(0, index);
					
					AFTrack.gpsConnection.sendPoint(mapEntry.chartId, base, mapEntry.maxZoom, mapEntry.minZoom, mapEntry.bounds.top, mapEntry.bounds.left, mapEntry.bounds.bottom, mapEntry.bounds.right, 0);
					downloader.dismissLoadingDialog();
					boolean stopped = false;
					// Both zoom ends are inclusive: minZoom 10 and maxZoom 12 run levels 10, 11
					// and 12.
					for (int level = mapEntry.minZoom; level < mapEntry.maxZoom+1; level++)
					{
						// The flag is checked once per level, so a level already begun is queued
						// in full.
						if ( downloader.downloading )
						{
							stopped = true;
							break;
						}
			
						// Column and row ranges are inclusive at both ends.
						int leftTile = TileMath.toTileX(mapEntry.bounds.left, level);
						int topTile = TileMath.toTileY(mapEntry.bounds.top, level);
						int rightTile = TileMath.toTileX(mapEntry.bounds.right, level);
						int bottomTile = TileMath.toTileY(mapEntry.bounds.bottom, level);
						
						// Tiles per axis at this level: level 3 gives 8, so row 2 becomes 8 - 2 -
						// 1 = 5 below.
						int totalSize = 1 << level;
						downloader.dismissLoadingDialog();
			
						for (int x = leftTile; x < rightTile + 1; x++) 
						{
							for (int y = topTile; y < bottomTile + 1;y++) 
							{
								// tile rows are stored counted from the bottom
								int flippedY =  totalSize - y - 1;
								// Relative tile path such as "3/4/5.png", appended to the chart
								// path; the description prefixes it with the chart id.
								String imagePath = ""+level + "/" + x + "/" + flippedY + ".png";
								String filePath = StringUtils.concat(new StringBuilder(), mapEntry.path, imagePath);
								UploadJob job = new UploadJob();
								job.filePath = filePath;
								job.description = mapEntry.chartId +"/"+ imagePath;
								// The tags are derived from the description through
								// BSB3Image.getEncryptedTileKey.
								job.tags = BSB3Image.getEncryptedTileKey(job.description);
								job.fileName = mapEntry.chartId;
								job.description.equals("charts.ca.131301/11/612/1322.png");
								// Incremented before each submitIfAllowed call, so it counts jobs
								// offered to the queue.
								downloader.downloadCount++;
						   		downloader.listener.submitIfAllowed(job);
							}
						}
						// Set once this level's jobs are queued, not when the files arrive.
						mapEntry.downloaded = true;
			        }
					if ( !stopped )
					{
						downloader.dismissLoadingDialog();
					}
				}
				else
				{
		    		Log2.info("ChartDownload", "----------- no plugin");
		    	}
	        }
			// Checked after each entry, so a stop also sends sendCommand for the current chart
			// before the task returns.
			if ( downloader.downloading )
			{
				Log2.info("ChartDownload", "----------- drop on break " + mapEntry.chartId);
				AFTrack.gpsConnection.sendCommand(mapEntry.chartId);
			
				return "";
			}
		}

    	return "";
   	}

    @Override
    public final void onPostExecute(String home) 
    {
    	
    }

    @Override
    public final void onProgressUpdate(String... progress) 
    {
   		// The first progress string must parse as an integer, or NumberFormatException is thrown.
   		int i = Integer.parseInt(progress[0]);
   		downloader.loadingDialog.setProgress(i);
    }
    
    
}
