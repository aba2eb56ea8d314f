/*
 * Handles the buttons of a track list screen, with the action code fixed at construction choosing
 * what a click does. Every branch reads and changes the fields of the TrackListFragment reached
 * through host.target, so host.target must be that fragment or each cast throws. Action 0 leaves
 * multi-select, 1 asks before deleting the checked tracks, 2 offers an export format for them and
 * 3 hands them to TrackManager and closes the activity. Actions 2 and 3 first turn the checked
 * list positions into track start times, which serve as the track ids.
 */
package app.ui2;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.track.TrackManager;
import app.track.TrackStatistics;
import app.ui.ClickListener;
import app.ui.SendPositionDialogListener;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class ActionClickListener4 implements android.view.View.OnClickListener {

    /**
     * Codes 0 to 3 each have their own case. Any other value takes the default branch, which
     * toggles select-all.
     */
    public final int action;
    public final ClickListener host;

    public ActionClickListener4(ClickListener host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View widget) {
        switch (action) {
            // Choice mode 1 is ListView's single-choice mode. The top panel is shown, the list
            // panel is hidden and multiSelect is cleared, so the screen is back in single-track
            // mode.
            case 0:
                ((TrackListFragment)host.target).trackList.setChoiceMode(1);
                ((TrackListFragment)host.target).topPanel.setVisibility(View.VISIBLE);
                ((TrackListFragment)host.target).listPanel.setVisibility(View.GONE);
                ((TrackListFragment)host.target).multiSelect = false;
                // selectedId -1 means nothing is remembered. Otherwise that position becomes the
                // only entry of trackItems and is checked again, which keeps trackItems in step
                // with the list's checked rows.
                if (((TrackListFragment)host.target).selectedId != -1) {
                    ((TrackListFragment)host.target).trackList.setSelection((int)((TrackListFragment)host.target).selectedId);
                    ((TrackListFragment)host.target).trackItems.clear();
                    ((TrackListFragment)host.target).trackItems.add((int)((TrackListFragment)host.target).selectedId);
                    ((TrackListFragment)host.target).trackList.setItemChecked((int)((TrackListFragment)host.target).selectedId, true);
                }
                break;
            case 1:
                // With nothing checked the click does nothing and no dialog opens.
                if (((TrackListFragment)host.target).trackItems.size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(((TrackListFragment)host.target).getActivity());
                    builder.setIcon(android.R.drawable.ic_menu_delete);
                    builder.setTitle(R.string.delete_dialog);
                    // The yes handler receives this listener, through which it can reach host and
                    // the checked items. The no button only dismisses the dialog.
                    builder.setPositiveButton(R.string.yes, new DialogClickListener3(9, this));
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                }
                break;
            case 2:
                if (((TrackListFragment)host.target).trackItems.size() == 0) {
                    // With no checked tracks, a DownloadProgressRunnable carrying the
                    // list_no_tracks string is posted to the main thread instead of opening the
                    // format dialog.
                    new Handler(Looper.getMainLooper()).post(new DownloadProgressRunnable(AFTrack.getAppContext(), R.string.list_no_tracks, 1));
                } else {
                    Long idl[] = new Long[((TrackListFragment)host.target).trackItems.size()];
                    // Sorting first makes idl follow list order. For example, positions checked as
                    // [5, 2] become [2, 5], so idl[0] is the start time of the track at position
                    // 2.
                    Collections.sort(((TrackListFragment)host.target).trackItems);
                    for (int i = 0; i < ((TrackListFragment) host.target).trackItems.size(); i++) {
                        idl[i] = ((TrackStatistics) ((TrackListFragment) host.target).adapter.getItem(((TrackListFragment)host.target).trackItems.get(i))).startMillis;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(((TrackListFragment)host.target).getActivity());
                    builder.setTitle(R.string.export_format);
                    ArrayList<String> formats = new ArrayList<String>(Arrays.asList(((TrackListFragment)host.target).getResources().getStringArray(R.array.format_to)));
                    // Only the first track in list order is loaded, and it alone decides whether
                    // the fifth format is offered for the whole selection.
                    TrackStatistics first = TrackManager.database.getTrack(idl[0]);
                    // the fifth format is only offered when both labels of the first track match
                    if (!first.trackHash.equalsIgnoreCase(first.hashSource)) {
                        // format_to must have at least five entries, or this throws. Removing one
                        // shifts later entries down, which is why the reduced list is handed to
                        // SendPositionDialogListener with the dialog.
                        formats.remove(4);
                    }
                    builder.setItems((String[]) formats.toArray(new String[formats.size()]), new SendPositionDialogListener((TrackListFragment)host.target, formats, idl, 2));
                    // Cancelling hands the fragment and code 2 to ClearListDialogListener.
                    builder.setNegativeButton(R.string.cancel, new ClearListDialogListener((TrackListFragment)host.target, 2));
                    builder.create().show();

                    ((TrackListFragment)host.target).trackList.setChoiceMode(1);
                    ((TrackListFragment)host.target).topPanel.setVisibility(View.VISIBLE);
                    ((TrackListFragment)host.target).listPanel.setVisibility(View.GONE);
                    ((TrackListFragment)host.target).multiSelect = false;
                    // The dialog does not block, so single mode is restored as soon as it is
                    // shown. The dialog already holds its own idl array, so clearing trackItems
                    // here leaves the export unaffected.
                    if (((TrackListFragment)host.target).selectedId != -1) {
                        ((TrackListFragment)host.target).trackList.setSelection((int)((TrackListFragment)host.target).selectedId);
                        ((TrackListFragment)host.target).trackItems.clear();
                        ((TrackListFragment)host.target).trackItems.add((int)((TrackListFragment)host.target).selectedId);
                        ((TrackListFragment)host.target).trackList.setItemChecked((int)((TrackListFragment)host.target).selectedId, true);
                    }
                    ((TrackListFragment)host.target).adapter.notifyDataSetChanged();
                }
                break;
            case 3:

                // Builds the same sorted start-time array as action 2, then stores it in
                // TrackManager.pendingFill with firstFill set before finishing the activity. With
                // nothing checked, nothing happens.
                if (((TrackListFragment)host.target).trackItems.size() != 0) {
                    Long idl[] = new Long[((TrackListFragment)host.target).trackItems.size()];
                    Collections.sort(((TrackListFragment)host.target).trackItems);
                    for (int i = 0; i < ((TrackListFragment) host.target).trackItems.size(); i++) {
                        idl[i] = ((TrackStatistics) ((TrackListFragment) host.target).adapter.getItem(((TrackListFragment)host.target).trackItems.get(i))).startMillis;
                    }
                    TrackManager.pendingFill = new ArrayList(Arrays.asList(idl));
                    TrackManager.firstFill = true;
                    ((TrackListFragment)host.target).getActivity().finish();
                }
                break;
            default:
                // Only counts are compared. With 5 rows and all 5 in trackItems, every row is
                // unchecked. With 3 of 5, trackItems is rebuilt as 0 to 4 and every row is
                // checked.
                if (((TrackListFragment)host.target).trackItems.size() == ((TrackListFragment)host.target).adapter.getCount()) {
                    ((TrackListFragment)host.target).trackItems.clear();
                    for (int i = 0; i < ((TrackListFragment)host.target).trackList.getAdapter().getCount(); i++) {
                        ((TrackListFragment)host.target).trackList.setItemChecked(i, false);
                    }
                } else {
                    ((TrackListFragment)host.target).trackItems.clear();
                    for (int i = 0; i < ((TrackListFragment)host.target).adapter.getCount(); i++) {
                        ((TrackListFragment)host.target).trackItems.add(i);
                    }
                    for (int i = 0; i < ((TrackListFragment)host.target).trackList.getAdapter().getCount(); i++) {
                        ((TrackListFragment)host.target).trackList.setItemChecked(i, true);
                    }
                }
                // The title shows checked over total rows, for example "5/5" after select-all or
                // "0/5" after clearing.
                if (((TrackListFragment)host.target).title != null) {
                    ((TrackListFragment)host.target).title.setText(((TrackListFragment)host.target).trackItems.size() + "/" + ((TrackListFragment)host.target).trackList.getCount());
                }
                break;
        }
    }
}
