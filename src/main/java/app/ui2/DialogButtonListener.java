/*
 * Handles dialog buttons by acting on static state held in WaitDialog and MapLayoutDialog, chosen
 * by a fixed action code.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import de.dortetia.aftrack.prefs.MapDepthSettings;

public  final  class DialogButtonListener implements View.OnClickListener {
    public final int action;

    public DialogButtonListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                WaitDialog.instance.dismiss();
                return;
            case 1:
                if (WaitDialog.current != null) {
                    // Flips the waypoint's selected flag, then dismisses; clearing current makes
                    // later clicks on codes 1 and 2 do nothing until a new dialog is set.
                    WaitDialog.waypoint.selected = !WaitDialog.waypoint.selected;
                    WaitDialog.current.dismiss();
                    WaitDialog.current = null;
                    return;
                }
                return;
            case 2:
                if (WaitDialog.current != null) {
                    WaitDialog.current.dismiss();
                    WaitDialog.current = null;
                    return;
                }
                return;
            default:
                // Opens the depth settings screen with request code 122 and flags the layout as
                // changed.
                MapLayoutDialog.activity.startActivityForResult(new Intent(MapLayoutDialog.activity, MapDepthSettings.class), 122);
                MapLayoutDialog.layoutChanged = true;
        }
    }
}
