package app.map5;

import android.database.sqlite.SQLiteDatabase;

import de.dortetia.aftrack.lite.R;

import app.handlers.TaskHandler;
import app.tiles2.TileDatabase;

/**
 * kind 0 refreshes the loading message; any other kind ends loading.
 */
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
      ((LoadingActivity) this.owner.target).progressDialog.setMessage(((LoadingActivity) this.owner.target).getResources().getText(R.string.waiting_while_loading) + " " + ((LoadingActivity) this.owner.target).progress * 100 / ((LoadingActivity) this.owner.target).max + "%");
      return;
    default:
      ((LoadingActivity) this.owner.target).progressState.state = -1;
      if (TileDatabase.database != null) {
        SQLiteDatabase.releaseMemory();
        // The static reference is cleared after closing so later code sees no open database.
        TileDatabase.database.close();
        TileDatabase.database = null;
      }
      ((LoadingActivity) this.owner.target).contentView.setKeepScreenOn(false);
      ((LoadingActivity) this.owner.target).progressDialog.dismiss();
      return;
    }
  }
}
