/*
 * Save button handler for a GpsGate settings form. On click it reads each text field and the
 * checkbox, writes them into the given SharedPreferences, then closes the owning GpsGatePrefs
 * activity with RESULT_OK. Port and interval are parsed as integers with fixed fallbacks, and user
 * name and password pass through TileMath.encode before they are stored. Each value is written by
 * its own commit, so every write has finished before finish runs.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.dortetia.aftrack.prefs.GpsGatePrefs;
import util.TileMath;

public final class GpsGateSaveClickListener implements View.OnClickListener
{
    /**
     * Activity that owns the form; it receives the result and is finished after saving.
     */
    public final GpsGatePrefs prefs;
    public final EditText hostField;
    public final SharedPreferences preferences;
    public final EditText portField;
    public final EditText userNameField;
    public final EditText passwordField;
    public final EditText buddyField;
    public final EditText intervalField;
    public final CheckBox getAllBox;

    public GpsGateSaveClickListener(GpsGatePrefs prefs,
                                    EditText hostField,
                                    SharedPreferences preferences,
                                    EditText portField,
                                    EditText userNameField,
                                    EditText passwordField,
                                    EditText buddyField,
                                    EditText intervalField,
                                    CheckBox getAllBox)
    {
        this.prefs = prefs;
        this.hostField = hostField;
        this.preferences = preferences;
        this.portField = portField;
        this.userNameField = userNameField;
        this.passwordField = passwordField;
        this.buddyField = buddyField;
        this.intervalField = intervalField;
        this.getAllBox = getAllBox;
    }

    @Override
    public void onClick(View view) {
        String host = hostField.getText().toString();
        // Host is stored as typed, so an empty field overwrites any previous host with an empty
        // string.
        preferences.edit()
                .putString("host", host)
                .commit();

        int port;
        try {
            port = Integer.parseInt(portField.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text such as "abc" stores 30175; a parsable number, even a
            // negative one, is kept as is.
            port=30175;
        }
        preferences.edit()
                .putInt("port", port)
                .commit();

        String user_name = userNameField.getText().toString();
        // An empty name field leaves the previously stored name untouched instead of clearing it.
        if (user_name.length()>0) {
            preferences.edit()
                    .putString("user_name", TileMath.encode(user_name))
                    .commit();
        }

        String passwd = passwordField.getText().toString();
        // Same rule as the name: an empty password field keeps the stored password.
        if (passwd.length()>0) {
            preferences.edit()
                    .putString("user_pwd", TileMath.encode(passwd))
                    .commit();
        }

        String buddy = buddyField.getText().toString();
        preferences.edit()
                .putString("buddy", buddy)
                .commit();

        int interval;
        try {
            interval = Integer.parseInt(intervalField.getText().toString());
        } catch (NumberFormatException e) {
            // Unparsable interval text falls back to 15; for example "" and "1.5" both store 15.
            interval=15;
        }
        preferences.edit()
                .putInt("interval", interval)
                .commit();

        preferences.edit()
                .putBoolean("get_all", getAllBox.isChecked())
                .commit();

        // Hands the activity's own launching intent back with RESULT_OK, so the caller sees a
        // successful save.
        prefs.setResult(Activity.RESULT_OK, prefs.getIntent());
        prefs.finish();
    }
}
