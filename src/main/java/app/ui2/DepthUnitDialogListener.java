/*
 * Handles a click by opening a single-choice dialog of depth units from a string array, with the
 * unit given at construction checked by its ordinal; picks go to a DepthUnitListener and cancel to
 * a DialogClickListener3 holding this listener.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.brinotor.android.nms.NMSEnum;

import de.dortetia.aftrack.lite.R;

public final class DepthUnitDialogListener implements View.OnClickListener
{
    public final NMSEnum.NMSDepthUnit unit;
    public final Activity activity;

    public DepthUnitDialogListener(final Activity activity, final NMSEnum.NMSDepthUnit unit) {
        this.activity = activity;
        this.unit = unit;
    }
    
    @Override
    public final void onClick(final View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.dock_gps_depth_label);
        final String[] entries = this.activity.getResources().getStringArray(R.array.entries_list_depthmeasure);
        builder.setNegativeButton("cancel", new DialogClickListener3(3, this));
        // The enum ordinal is used as the checked row, so the array's order must follow the
        // declaration order of NMSDepthUnit.
        builder.setSingleChoiceItems(entries, this.unit.ordinal(), new DepthUnitListener());
        builder.show();
    }
}
