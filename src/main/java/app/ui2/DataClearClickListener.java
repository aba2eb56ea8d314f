/*
 * Handles two track-list buttons for a TrackListFragment: action 0 asks before the list is
 * cleared, and any other code starts a new track and makes it the selected row.
 */
package app.ui2;

import android.app.AlertDialog;
import android.view.View;

import app.files.FileUtils;
import app.track.TrackManager;
import de.dortetia.aftrack.lite.R;

public final class DataClearClickListener implements View.OnClickListener {
   public final int action;
   public final TrackListFragment fragment;

   public DataClearClickListener(TrackListFragment f, int action) {
      this.action = action;
      this.fragment = f;
   }

   public final void onClick(View v) {
      switch(this.action) {
      // The clear runs in ClearListDialogListener only when the user taps yes; no just closes the
      // dialog.
      case 0:
         (new AlertDialog.Builder(this.fragment.getActivity())).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_all_dialog).setPositiveButton(R.string.yes, new ClearListDialogListener(this.fragment, 0)).setNegativeButton(R.string.no, null).show();
         break;
      default:
         // createTrack runs first, and then TrackManager.currentIndex is read. The id and the
         // index are saved through FileUtils, and the index becomes the checked row.
         FileUtils.setTrackId(fragment.getActivity(), TrackManager.createTrack());
         FileUtils.setTrackIndex(fragment.getActivity(), TrackManager.currentIndex);
         fragment.selectedId = (long)TrackManager.currentIndex;
         fragment.adapter.notifyDataSetChanged();
         // The adapter is rebuilt only when TrackManager.tracks is non-null; otherwise only the
         // old adapter is notified.
         if(TrackManager.tracks != null) {
            fragment.adapter = new TrackListAdapter(fragment, fragment.getActivity(), R.layout.list_row_2, TrackManager.tracks);
            fragment.trackList.setAdapter(fragment.adapter);
            fragment.trackList.setSelection((int)fragment.selectedId);
            fragment.trackList.setItemChecked((int)fragment.selectedId, true);
         }
      }

   }
}
