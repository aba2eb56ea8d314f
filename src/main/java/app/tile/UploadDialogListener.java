/*
 * Handles the confirm click of an upload dialog. It reads the typed user name and password and
 * starts an UploadTask on a new thread named OSM-Upload when both are non-empty and the file path
 * ends in .gpx. It then stores each non-empty credential in SharedPreferences after passing it
 * through TileMath.encode. The mode given at construction goes to UploadTask unchanged, and both
 * branches follow the same steps.
 */
package app.tile;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import util.TileMath;

public final class UploadDialogListener implements DialogInterface.OnClickListener {
    public final EditText usernameField;
    public final int mode;
    public final SharedPreferences preferences;
    public final EditText passwordField;
    public final String filePath;

    public UploadDialogListener(EditText usernameField, EditText passwordField, String filePath, SharedPreferences preferences, int mode) {
        this.mode = mode;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.filePath = filePath;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                if (username != null) {
                    // The suffix test is case-sensitive, so a path such as track.GPX starts no
                    // upload, and nothing is shown to the user when a condition fails.
                    if (username.length() != 0 && password != null && password.length() != 0 && filePath != null && filePath.endsWith(".gpx")) {
                        (new Thread(new UploadTask(filePath, username, password, filePath, 0), "OSM-Upload")).start();
                    }
                }

                // Saving runs whether or not an upload started. An empty field leaves the value
                // stored under user_name or user_pwd as it was instead of clearing it, and apply
                // writes asynchronously.
                if (username.length() > 0) {
                    preferences.edit().putString("user_name", TileMath.encode(username)).apply();
                }

                if (password.length() > 0) {
                    preferences.edit().putString("user_pwd", TileMath.encode(password)).apply();
                }

                return;
            }
            default: {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                if (username != null && username.length() != 0 && password != null && password.length() != 0 && filePath != null && filePath.endsWith(".gpx")) {
                    (new Thread(new UploadTask(filePath, username, password, filePath, 1), "OSM-Upload")).start();
                }

                if (username.length() > 0) {
                    preferences.edit().putString("user_name", TileMath.encode(username)).apply();
                }

                if (password.length() > 0) {
                    preferences.edit().putString("user_pwd", TileMath.encode(password)).apply();
                }
            }
        }
    }
}
