/*
 * One dialog edits two different connection settings, chosen by the boolean intent extra "AIS".
 * When it is true, the dialog shows the AIS server host, port and UDP flag from the
 * "gpsgate_prefs" file and hides the SignalK option. Otherwise it shows the gpsd host, port and
 * connection mode from the default shared preferences. The OK button hands the widgets, the mode
 * flag and the gpsgate_prefs file to AisServerSaveListener, and Cancel goes to ClickHandler with
 * code 4.
 */
package de.dortetia.aftrack.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.Locale;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.map5.ClickHandler;
import app.settings.AisServerSaveListener;
import app.elevation.MapAttributeParser;

public class AISServerPrefs extends Activity {
    @Override
    public void attachBaseContext(Context newBase) {
        final String appLanguage = AFTrack_App.getAppLanguage();
        final String locale = Locale.getDefault().getLanguage();
        if (appLanguage.equals(locale))
            super.attachBaseContext(newBase);
        else
            super.attachBaseContext(MapAttributeParser.getLocaleResources(appLanguage, newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_aisserver);

        Intent displayintent = getIntent();
        boolean aisserver=displayintent.getBooleanExtra("AIS", false);
        setTitle(aisserver?R.string.aisserver_prefs:R.string.gps_gpsd);
        final EditText editTextHost = (EditText) findViewById(R.id.host_edit);
        final EditText editTextPort = (EditText) findViewById(R.id.port_edit);
        final RadioButton radioTCP = (RadioButton) findViewById(R.id.radioTCP);
        final RadioButton radioUDP = (RadioButton) findViewById(R.id.radioUDP);
        final RadioButton radioSignalK = (RadioButton) findViewById(R.id.radioSignalK);
        final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("gpsgate_prefs", 0);
        // Fallback port, read only in the gpsd branch; the AIS branch takes its own default from
        // getInt.
        int port=2947;
        if(aisserver)
        {
            editTextHost.setText(prefs.getString("aishost", ""));
            editTextPort.setText(Integer.toString(prefs.getInt("aisport", 2947)));
            // Both buttons read the same "useudp" flag, so exactly one of TCP and UDP starts
            // checked.
            radioTCP.setChecked(!prefs.getBoolean("useudp", false));
            radioUDP.setChecked((prefs.getBoolean("useudp", false)));
            radioSignalK.setVisibility(View.GONE);
        }
        else
        {
            editTextHost.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gpsd_host", ""));
            // gpsd stores the port as a string, unlike the AIS int; text that doesn't parse, such
            // as "abc", falls back to 2947.
            String sport=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gpsd_port", "2947");
            try {
                port = Integer.parseInt(sport);
            } catch (NumberFormatException nfe) {
                port=2947;
            }
            /*gpsd_use_connection values 0:TCP 1:UDP 2:SignalK*/
            editTextPort.setText(Integer.toString(port));
            // Connection mode is 0 for TCP, 1 for UDP and 2 for SignalK; a stored value outside 0
            // to 2 leaves all three buttons unchecked.
            radioTCP.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("gpsd_use_connection", 0) == 0);
            radioUDP.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("gpsd_use_connection", 0) == 1);
            radioSignalK.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("gpsd_use_connection", 0) == 2);
        }
        LinearLayout bar = (LinearLayout) findViewById(R.id.dialogbutton);
        Button button = new Button(this);
        button.setText(R.string.ok);

        // The listener receives only the UDP and SignalK buttons, not the TCP one.
        button.setOnClickListener(new AisServerSaveListener(this, editTextHost, aisserver, prefs, editTextPort, radioUDP, radioSignalK));

        bar.addView(button);

        button = new Button(this);
        button.setText(R.string.cancel);
        button.setOnClickListener(new ClickHandler(this, 4));
        bar.addView(button);
    }
}
