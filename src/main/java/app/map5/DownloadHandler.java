/*
 * Runs on a Handler's looper and collects the results of tile download jobs. It hands each tile's
 * bytes to the map plugin service and keeps success and failure tallies on the owning overlay.
 * When the batch ends, it closes the progress dialog, stops the upload queue and sends a final
 * binder call to the plugin. It then prunes maps and stops keeping the screen on. All counters,
 * flags and the queue live on the overlay, which this handler reads and changes.
 */
package app.map5;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import mapplugin2.IMapOp;
import mapplugin2.MapOpProxy;
import app.tile.UploadJob;
import app.tile.UploadQueue;
import app.track.MapManager;
import app.ui.MapPluginConnection;
import app.ui2.OrientationLockProgressDialog;
import de.dortetia.aftrack.AFTrack;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Counts tile results posted with what -1 or 1 and finishes the download when all expected tiles
 * are in or it gives up. Messages that arrive while AFTrack.mapDownloadConnection is null are ignored and not
 * counted.
 */
public final class DownloadHandler extends Handler
{
  /**
   * Supplies the counters, dialog, queue and views this handler reads and updates.
   */
  public final DownloadSelectionOverlay owner;

  public DownloadHandler(DownloadSelectionOverlay owner)
  {
    this.owner = owner;
  }

  @Override
  public final void handleMessage(Message message)
  {
    int what = message.what;
    if (((what == -1) || (what == 1)) && (AFTrack.mapDownloadConnection != null))
    {
    	UploadJob job = (UploadJob)message.obj;
    	DownloadSelectionOverlay overlay = this.owner;
    	// Both result codes count as one processed tile. If a dialog is open, it is dismissed on
    	// every tenth tile, e.g. tiles 10, 20 and 30.
    	int count = ++overlay.tileCount;
    	if ((overlay.loadingDialog != null) && (count % 10 == 0)){
    		overlay.dismissLoadingDialog();
    	}
    	overlay.lastTimerTime = System.currentTimeMillis();
    	// A null job, or a job without bytes, also counts as one failed tile.
    	if (job != null){
    	    byte[] fileData = job.fileData;
    	    if (fileData != null){
    	      MapPluginConnection connection = AFTrack.mapDownloadConnection;
    	      String fileName = job.fileName;
    	      String tags = job.tags;
    	      IMapOp service = connection.service;
    	      boolean stored;
    	      // A missing service, a RemoteException or a false return from putFile each add one
    	      // failure.
    	      if (service != null)
    	        try
    	        {
    	          stored = ((MapOpProxy)service).putFile(fileName, tags, fileData);
    	        }
    	        catch (RemoteException e)
    	        {
    	          e.printStackTrace();
    	          stored = false;
    	        }
    	      else
    	        stored = false;
    	      if (!stored)
    	        overlay.tileFailCount += 1;
    	    }
    	    else
    	    {
    	      overlay.tileFailCount += 1;
    	    }
    	}else{
    		overlay.tileFailCount += 1;
    	}
    	int failCount = overlay.tileFailCount;
	    count = overlay.tileCount;
	    // Give up when every one of more than 250 tiles has failed
	    if ((failCount == count) && (count > 250))
	      overlay.downloading = true;
	    // The downloading flag serves as the finish signal here. It is set by the give-up rule
	    // above, or the batch finishes once tileCount reaches downloadCount, e.g. 400 of 400.
	    if (overlay.downloading || (count >= overlay.downloadCount))
	    {
	      OrientationLockProgressDialog dialog = overlay.loadingDialog;
	      Fragment fragment = overlay.mapFragment;
	      if (dialog != null)
	      {
	        // ProgressRunnable is posted to the UI thread with code 0 before teardown and with
	        // code 1 after it.
	        fragment.getActivity().runOnUiThread(new ProgressRunnable(this, 0));
	      }
	      UploadQueue queue = overlay.listener;
	      if (queue != null)
	      {
	        ThreadPoolExecutor threadPool = queue.threadPool;
	        // Pending jobs are purged and the work queue cleared before shutdown, so queued tiles
	        // are dropped instead of run.
	        threadPool.purge();
	        threadPool.getQueue().clear();
	        overlay.listener.shutdown();
	        // Nulling the listener means a later finishing message skips this teardown block, so
	        // it runs once per queue.
	        overlay.listener = null;
	        // mapDownloadConnection was checked for null at the top of this branch.
	        IMapOp service = AFTrack.mapDownloadConnection.service;
	        if (service != null)
	        {
	          try
	          {
	            MapOpProxy proxy = (MapOpProxy)service;
	            Parcel request = Parcel.obtain();
	            Parcel reply = Parcel.obtain();
	            try
	            {
	              // Raw binder call, transaction code 10 of the map plugin interface
	              request.writeInterfaceToken("de.dortetia.aftrack.plugin.map.IMapOp");
	              proxy.binder.transact(10, request, reply, 0);
	              // readException rethrows a remote failure carried in the reply; both parcels are
	              // recycled in either case.
	              reply.readException();
	            }
	            finally
	            {
	              reply.recycle();
	              request.recycle();
	            }
	          }
	          catch (RemoteException e)
	          {
	            e.printStackTrace();
	          }
	        }
	        MapManager.removeMissingMaps(overlay.context);
	        overlay.container.setKeepScreenOn(false);
	      }
	      if (overlay.loadingDialog != null)
	      {
	        fragment.getActivity().runOnUiThread(new ProgressRunnable(this, 1));
	      }
	      // A toast appears when every counted tile failed, which includes the give-up case.
	      if (overlay.tileFailCount == overlay.tileCount)
	      {
	        Toast.makeText(fragment.getActivity().getApplicationContext(), "Download problem, nothing saved", Toast.LENGTH_LONG).show();
	      }
	    }
    }
  }
}
