/*
 * Dialog button handler shared by several MapPrefs dialogs, where the which value given at
 * construction decides the action. A value of 0 only dismisses the dialog. Any other value starts
 * the AFTrack activity in a new task, tagged with the action and boolean extra "getIdProblem".
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

/**
 * Positive and negative clicklistener for multiple dialogs
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final MapPrefs prefs;
    public final int which;

    public DialogButtonListener(MapPrefs prefs, int which) {
        this.which = which;
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The pressed button's id is ignored and only which decides, so one instance acts the same
        // whichever button it is attached to.
        switch (which) {
            case 0: {
                dialog.dismiss();
                break;
            }
            default: {
                Intent intent = new Intent(prefs, AFTrack.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("getIdProblem");
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("getIdProblem", true);
                intent.putExtras(mBundle);
                prefs.startActivity(intent);
                break;
            }
        }
    }
}
