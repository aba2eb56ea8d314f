/*
 * Updates the screen while a map region downloads, with one action per kind, all acting on the
 * DownloadRegionOverlay that the owning TaskHandler targets. Kind 0 writes a percentage into the
 * progress message. Any other kind ends the download: it marks the tile store, closes the shared
 * tile database, lets the screen turn off again and dismisses the dialog.
 */
package app.map5;

import android.database.sqlite.SQLiteDatabase;

import de.dortetia.aftrack.lite.R;

import app.handlers.TaskHandler;
import app.tiles2.TileDatabase;

public final class TaskRunnable implements Runnable {
  public final int kind;
  public final  TaskHandler owner;
  public TaskRunnable(final TaskHandler owner, final int kind) {
    super();
    this.kind = kind;
    this.owner = owner;
  }
  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      ((DownloadRegionOverlay) this.owner.target).progressDialog.setMessage(((DownloadRegionOverlay) this.owner.target).getResources().getText(R.string.waiting_while_loading) + " " + ((DownloadRegionOverlay) this.owner.target).tilesFailed * 100 / ((DownloadRegionOverlay) this.owner.target).tilesDone + "%");
      return;
    default:
      ((DownloadRegionOverlay) this.owner.target).tileDb.status = -1;
      // The static handle is closed and set to null, so later code that needs the database has to
      // open it again.
      if (TileDatabase.database != null) {
        SQLiteDatabase.releaseMemory();
        TileDatabase.database.close();
        TileDatabase.database = null;
      }
      ((DownloadRegionOverlay) this.owner.target).container.setKeepScreenOn(false);
      ((DownloadRegionOverlay) this.owner.target).progressDialog.dismiss();
      return;
    }
  }
}
