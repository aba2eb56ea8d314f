package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;

import app.files.FileUtils;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

/**
 * Buttons of the map set dialog of the offline map list: 0 picks a map set folder (result 105,
 * imported by a BackgroundTask), 1 picks a map folder (result 115, read by loadMapDirectory),
 * 2 closes the dialog. With scoped storage the folder comes from the document tree picker,
 * otherwise from the app's file dialog, where a file in the folder is chosen.
 */
public final class FilePickerClickListener implements DialogInterface.OnClickListener {
	public final MapMenuClickListener2 owner;
	public final int kind;

	public FilePickerClickListener(MapMenuClickListener2 owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (kind == 2) {
			dialog.dismiss();
			return;
		}
		OfflineMapListFragment fragment = owner.fragment;
		Intent intent;
		if (AppPaths.scopedStorage) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		} else {
			intent = new Intent(fragment.getActivity(), DirDialog.class);
			intent.putExtra("FORMAT_FILTER", AppPaths.mapImportExtensions.split(" "));
			intent.putExtra("START_PATH", FileUtils.getStartPath(AFTrack.getAppContext()));
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("CAN_SELECT_FILE", true);
		}
		fragment.startActivityForResult(intent, kind == 0 ? 105 : 115);
	}
}
