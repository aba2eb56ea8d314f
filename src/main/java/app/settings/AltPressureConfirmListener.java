/*
 * Dialog button handler that stores the text of an input field as the altpressurestart preference.
 * The flag decides the padding: 0 builds the value with StringUtils.builderOf(text, " "), and any
 * other flag stores the text with a leading space. The mode only selects which PreferenceManager
 * class supplies the default preferences; both branches write the same key.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.elevation.MapAttributeParser;
import de.dortetia.aftrack.AFTrack;
import util.StringUtils;

public final class AltPressureConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final EditText input;
    public final int flag;

    public AltPressureConfirmListener(Object owner, EditText input, int flag, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mode 0 uses the framework PreferenceManager and every other mode uses the androidx one.
        // Both take the application context from AFTrack.
        switch (mode) {
            case 0:
                {
                    String st = MapAttributeParser.textOf(input);
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                    editor.putString(
                                    "altpressurestart",
                                    ((flag == 0) ? StringUtils.builderOf(st, " ").toString() : " " + st))
                            .apply();
                    break;
                }
            default:
                {
                    String st = MapAttributeParser.textOf(input);
                    SharedPreferences.Editor editor =
                            androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                                            AFTrack.getAppContext())
                                    .edit();
                    // Example: flag 1 with the input 1013 stores " 1013".
                    editor.putString(
                                    "altpressurestart",
                                    ((flag == 0) ? StringUtils.builderOf(st, " ").toString() : " " + st))
                            .apply();
                    break;
                }
        }
    }
}
