/*
 * Handles button clicks for two dialogs; which one depends on the constructor that built the
 * listener. Mode 0 reads three radio buttons, a checkbox, two spinners and TileMath.inputField and
 * passes them to ConfigListener.applySettings. Mode 1 copies the name, description, radius,
 * spinner choices and the chosen gallery image name into the shared FileUtils.editWaypoint, saves
 * it through WaypointManager, dismisses the dialog and refreshes either the waypoint list or the
 * map.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.lite.R;

import java.io.File;

import app.elevation.MapAttributeParser;
import app.track.WaypointManager;
import app.files.FileUtils;
import util.TileMath;

public final class SaveDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 for the ConfigListener constructor and 1 for the EditText one; the view fields hold
     * different widget types in each mode and are cast back in onClick.
     */
    public final int mode;
    public final Object source;
    public final TextView textField;
    public final Spinner firstSpinner;
    public final Spinner secondSpinner;
    public final View optionB;
    public final View optionC;
    public final Object optionD;

    /**
     * Here textField is a radio button, and its checked state is the first flag passed on.
     */
    public SaveDialogClickListener(ConfigListener source, RadioButton textField, RadioButton optionB, RadioButton optionC, CheckBox optionD,
                            Spinner firstSpinner, Spinner secondSpinner) {
        this.mode = 0;
        this.source = source;
        this.textField = textField;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
    }

    /**
     * source is the name field and textField the radius field. firstSpinner's item id becomes
     * group, secondSpinner's becomes height, optionB's is mapped through getGroupIdAt into
     * timestamp, and optionC with optionD supplies the image path.
     */
    public SaveDialogClickListener(EditText source, EditText textField, Spinner firstSpinner, Spinner secondSpinner, Spinner optionB, Gallery optionC, GalleryAdapter optionD) {
        this.mode = 1;
        this.source = source;
        this.textField = textField;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            // The text comes from TileMath.inputField, not from this listener's fields.
            case 0:
                ((ConfigListener) this.source).applySettings(TileMath.inputField.getText().toString(),
                        ((RadioButton) textField).isChecked(), ((RadioButton) this.optionB).isChecked(),
                        ((RadioButton) this.optionC).isChecked(), ((CheckBox) this.optionD).isChecked(),
                        this.firstSpinner.getSelectedItemPosition(), this.secondSpinner.getSelectedItemPosition());
                return;
            default:
                String name = MapAttributeParser.textOf((EditText) source);
                FileUtils.editWaypoint.name = name;
                String description = FileUtils.descriptionField.getText().toString().trim();
                FileUtils.editWaypoint.description = description;
                // A comma decimal is accepted by turning it into a dot, e.g. 12,5 gives 12.5. Text
                // that still fails to parse leaves the earlier radius unchanged.
                String radius = ((EditText) this.textField).getText().toString().trim().replace(",", ".");
                try {
                    FileUtils.editWaypoint.radius = Float.valueOf(radius);
                } catch (NumberFormatException ignored) {
                }

                // Spinner item ids are narrowed to int and stored as they are.
                long itemId = firstSpinner.getSelectedItemId();
                FileUtils.editWaypoint.group = (int) itemId;
                itemId = this.secondSpinner.getSelectedItemId();
                FileUtils.editWaypoint.height = (int) itemId;
                itemId = ((Spinner) this.optionB).getSelectedItemId();
                FileUtils.editWaypoint.timestamp = WaypointManager.getGroupIdAt((int) itemId);

                itemId = ((Gallery) this.optionC).getSelectedItemId();
                // The gallery item id indexes the adapter's keys array, and only the file name of
                // that path is kept as the label.
                String path = ((GalleryAdapter) this.optionD).keys[(int) itemId];
                File photo = new File(path);
                FileUtils.editWaypoint.label = photo.getName();

                // The waypoint is saved before the dialog closes and the views refresh, so the
                // refresh shows the new values.
                WaypointManager.updateWaypoint(FileUtils.editWaypoint);
                dialog.dismiss();
                // From the lists screen, only a WaypointListFragment that is the current child of
                // the waypoint tabs is refreshed; from any other host the map is redrawn.
                if (FileUtils.hostActivity instanceof ListsTabActivityFragment) {
                    Fragment currentTabFragment = ((ListsTabActivityFragment) FileUtils.hostActivity).currentFragment;
                    if (currentTabFragment instanceof WptTabsFragment) {
                        Fragment subFragment = currentTabFragment.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
                        if (subFragment instanceof WaypointListFragment) {
                            ((WaypointListFragment) subFragment).refreshList();
                        }
                    }
                } else {
                    AFTrack.refreshMapView();
                }
        }
    }

}
