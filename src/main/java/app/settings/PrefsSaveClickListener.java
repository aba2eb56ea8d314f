/*
 * Saves the values typed into a settings dialog when its button is pressed, and mode picks the
 * dialog. Modes 0 and 1 handle the polar dialog: best angle and speed are stored only when in
 * range, then both checkboxes and the polar file name are stored, and RouteCalculator reloads its
 * settings. Mode 0 reaches preferences through the owner's prefs context, and mode 1 through the
 * application context. Any other mode, set by the second constructor, stores boat dimensions, each
 * only when it passes its own check. A number that fails to parse silently abandons its branch.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.track.RouteCalculator;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.DisplayPrefs;

public final class PrefsSaveClickListener implements DialogInterface.OnClickListener {

    /**
     * In mode 0 this must be a DisplayPrefsClickListener, since its prefs field is read through a
     * cast; the other modes never read it.
     */
    public final Object owner;
    public final int mode;

    /**
     * Typed as TextView so the same fields can hold checkboxes in the polar modes and the draft
     * and engine-size edit fields in the boat mode; each branch casts them to what it expects.
     */
    public final TextView genCheck;
    public final TextView useCheck;

    /**
     * In the boat mode these hold length, width and height in place of angle, speed and file name.
     */
    public final EditText speedEdit;
    public final EditText angleEdit;
    public final EditText fileEdit;


    /**
     * Polar dialog constructor. mode should be 0 or 1, because any other value makes onClick cast
     * the checkboxes to EditText.
     */
    public PrefsSaveClickListener(Object owner, EditText angleEdit, EditText speedEdit, CheckBox checkBoxUse, CheckBox checkBoxGen, EditText fileEdit, int mode) {
        this.mode = mode;
        this.owner = owner;

        this.angleEdit = angleEdit;
        this.speedEdit = speedEdit;

        this.useCheck = checkBoxUse;
        this.genCheck = checkBoxGen;

        this.fileEdit = fileEdit;

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        switch (mode) {
            case 0: {

                try {
                    SharedPreferences.Editor edit;
                    // Both numbers are parsed before anything is written, so a non-numeric angle
                    // or speed leaves every key in this branch unchanged.
                    float a = Float.parseFloat(angleEdit.getText().toString().trim());
                    float s = Float.parseFloat(speedEdit.getText().toString().trim());
                    // The angle is kept only when strictly between 20 and 89: 45 is saved, while
                    // 20 or 89 is dropped without notice.
                    if (a > 20 && a < 89) {
                        DisplayPrefs instance = ((DisplayPrefsClickListener) owner).prefs;
                        edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                        edit.putFloat("boatbestangle", a);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    // The speed must exceed 1: 1 is dropped and 1.5 is saved.
                    if (s > 1) {
                        DisplayPrefs instance = ((DisplayPrefsClickListener) owner).prefs;
                        edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                        edit.putFloat("boatbestspeed", s);
                        EditorApplyHelper.applyOrCommit(edit);
                    }

                    // The checkbox states are written whatever the two range checks decided.
                    DisplayPrefs instance = ((DisplayPrefsClickListener) owner).prefs;
                    boolean check = ((CheckBox) useCheck).isChecked();
                    edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    edit.putBoolean("usepolardata", check);
                    EditorApplyHelper.applyOrCommit(edit);

                    instance = ((DisplayPrefsClickListener) owner).prefs;
                    check = ((CheckBox) genCheck).isChecked();
                    edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    edit.putBoolean("genpolardata", check);
                    EditorApplyHelper.applyOrCommit(edit);

                    instance = ((DisplayPrefsClickListener) owner).prefs;
                    // The file name is stored as typed, untrimmed and possibly empty.
                    String polarFile = fileEdit.getText().toString();
                    PreferenceManager.getDefaultSharedPreferences(instance).edit().putString("polarfile", polarFile).apply();
                    // Runs after every key above has been written.
                    RouteCalculator.loadSettings();
                } catch (NumberFormatException ignored) {

                }
                break;
            }
            case 1: {
                try {
                    // Same checks and keys as mode 0, but preferences come through the application
                    // context; Float.valueOf parses the same way as parseFloat.
                    float a = Float.valueOf(angleEdit.getText().toString().trim());
                    float s = Float.valueOf(speedEdit.getText().toString().trim());
                    if (a > 20 && a < 89) {
                        Context instance = AFTrack.getAppContext();
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                        edit.putFloat("boatbestangle", a);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    if (s > 1) {
                        Context instance = AFTrack.getAppContext();
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                        edit.putFloat("boatbestspeed", s);
                        EditorApplyHelper.applyOrCommit(edit);
                    }

                    Context instance = AFTrack.getAppContext();
                    boolean check = ((CheckBox) useCheck).isChecked();
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    edit.putBoolean("usepolardata", check);
                    EditorApplyHelper.applyOrCommit(edit);

                    instance = AFTrack.getAppContext();
                    check = ((CheckBox) genCheck).isChecked();
                    edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    edit.putBoolean("genpolardata", check);
                    EditorApplyHelper.applyOrCommit(edit);

                    instance = AFTrack.getAppContext();
                    String polarFile = fileEdit.getText().toString();
                    PreferenceManager.getDefaultSharedPreferences(instance).edit().putString("polarfile", polarFile).apply();
                    RouteCalculator.loadSettings();
                } catch (NumberFormatException ignored) {

                }
                break;
            }
            default: {
                try {
                    // All five numbers must parse before anything is saved, so one bad field
                    // discards the whole dialog.
                    float len = Float.parseFloat(angleEdit.getText().toString().trim());
                    float wid = Float.parseFloat(speedEdit.getText().toString().trim());
                    float height = Float.parseFloat(fileEdit.getText().toString().trim());
                    float draft = Float.parseFloat(((EditText) useCheck).getText().toString().trim());
                    float liter = Float.parseFloat(((EditText) genCheck).getText().toString().trim());
                    SharedPreferences.Editor edit;
                    // Length must exceed both width and 1. For example, length 10 with width 3
                    // saves both, while length 3 with width 10 saves neither.
                    if (len > wid && len > 1) {
                        edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        edit.putFloat("boat_length", len);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    // Width is saved only when it is above 1 and below length, so width 0.8 is
                    // skipped even with length 10.
                    if (len > wid && wid > 1) {
                        edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        edit.putFloat("boat_width", wid);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    // Height must exceed 0.5, and draft and engine size must exceed 0.1. Each is
                    // written in its own edit, so failing one check does not block the others.
                    if (height > 0.5F) {
                        edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        edit.putFloat("boat_height", height);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    if (draft > 0.1F) {
                        edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        edit.putFloat("boat_draft", draft);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                    if (liter > 0.1F) {
                        edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                        edit.putFloat("boat_engineliter", liter);
                        EditorApplyHelper.applyOrCommit(edit);
                    }
                } catch (NumberFormatException ignored) {

                }
            }
        }

    }

    // Boat dimensions dialog: the fields hold length, width, height, draft and engine size.
    public PrefsSaveClickListener(BoatMeasureClickListener owner, EditText lengthEdit, EditText widthEdit, EditText heightEdit, EditText draftEdit, EditText literEdit) {
        // Fixed to mode 2 so onClick takes the boat branch and casts the draft and engine fields
        // back to EditText.
        this.mode = 2;
        this.owner = owner;
        this.angleEdit = lengthEdit;
        this.speedEdit = widthEdit;
        this.fileEdit = heightEdit;
        this.useCheck = draftEdit;
        this.genCheck = literEdit;
    }
}
