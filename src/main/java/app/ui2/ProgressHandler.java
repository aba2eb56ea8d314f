package app.ui2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import app.track.MapInfo;
import app.track.MapManager;
import de.dortetia.aftrack.lite.R;

/**
 * Ends a map import of the offline map list: closes the progress dialog and fills the list again
 * from MapManager. Kind 1 (a map folder was read) gets the number of maps added as the message's
 * what and shows it.
 */
public final class ProgressHandler extends Handler {
	public final OfflineMapListFragment fragment;
	public final OrientationLockProgressDialog dialog;
	public final int kind;

	public ProgressHandler(OfflineMapListFragment fragment, OrientationLockProgressDialog dialog, int kind) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
		this.dialog = dialog;
		this.kind = kind;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (fragment.getActivity() == null || fragment.adapter == null) {
			return;
		}
		fragment.mapEntries = MapManager.getSortedMaps(fragment.sortMode);
		fragment.adapter.clear();
		for (MapInfo map : fragment.mapEntries) {
			fragment.addEntry(map);
		}
		fragment.adapter.notifyDataSetChanged();
		if (kind == 1 && msg.what > 0) {
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.map_imported) + " (" + msg.what + ")", Toast.LENGTH_SHORT).show();
		}
	}
}
