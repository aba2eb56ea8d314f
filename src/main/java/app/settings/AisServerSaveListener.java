/*
 * Saves the host, port and transport choice from a server dialog, then closes the owning
 * AISServerPrefs activity with RESULT_OK. One flag picks the target: in AIS mode the values go to
 * the supplied SharedPreferences under AIS keys, otherwise to the default preferences under gpsd
 * keys through EditorApplyHelper. Each of the three values is written by its own editor, and the
 * activity finishes only after all three writes are issued.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import de.dortetia.aftrack.prefs.AISServerPrefs;

public final class AisServerSaveListener implements View.OnClickListener {
    public final AISServerPrefs prefs;
    public final EditText hostEdit;
    public final boolean isAisMode;
    public final SharedPreferences sharedPrefs;
    public final EditText portEdit;
    public final RadioButton udpButton;
    public final RadioButton tcpButton;

    public AisServerSaveListener(
            AISServerPrefs prefs,
            EditText hostEdit,
            boolean isAisMode,
            SharedPreferences sharedPrefs,
            EditText portEdit,
            RadioButton udpButton,
            RadioButton tcpButton) {
        this.prefs = prefs;
        this.hostEdit = hostEdit;
        this.isAisMode = isAisMode;
        this.sharedPrefs = sharedPrefs;
        this.portEdit = portEdit;
        this.udpButton = udpButton;
        this.tcpButton = tcpButton;
    }

    @Override
    public void onClick(View view) {
        String hs = hostEdit.getText().toString();
        if (isAisMode) {
            sharedPrefs.edit().putString("aishost", hs).apply();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs
                            .getApplicationContext())
                        .edit();
            editor.putString("gpsd_host", hs);
            EditorApplyHelper.applyOrCommit(editor);
        }
        // This fallback port is used when the text cannot be parsed. It only matters in AIS mode,
        // because the other branch stores the raw field text, so an entry such as abc is saved as
        // it is under gpsd_port.
        int port = 30175;
        try {
            port = Integer.parseInt(portEdit.getText().toString());
        } catch (NumberFormatException e) {
        }
        if (isAisMode) {
            sharedPrefs.edit().putInt("aisport", port).apply();
        } else {
            String portText = portEdit.getText().toString();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs
                            .getApplicationContext())
                        .edit();
            editor.putString("gpsd_port", portText);
            EditorApplyHelper.applyOrCommit(editor);
        }
        boolean useUdp = udpButton.isChecked();
        if (isAisMode) {
            sharedPrefs.edit().putBoolean("useudp", useUdp).apply();
        } else {
            // 0 = none, 1 = UDP, 2 = TCP
            int s = useUdp ? 1 : 0;
            // A checked TCP button overrides the UDP value. The stored code is 2 whenever TCP is
            // selected, 1 for UDP alone and 0 when neither is checked.
            if (tcpButton.isChecked()) s = 2;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs
                            .getApplicationContext())
                        .edit();
            editor.putInt("gpsd_use_connection", s);
            EditorApplyHelper.applyOrCommit(editor);
        }
        // The incoming intent is handed back as the result, so the caller's onActivityResult sees
        // RESULT_OK.
        prefs.setResult(Activity.RESULT_OK, prefs.getIntent());
        prefs.finish();
    }
}
