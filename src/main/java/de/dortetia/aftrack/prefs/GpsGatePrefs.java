/*
 * Dialog for the GpsGate connection settings, read from the "gpsgate_prefs" file that the AIS
 * server dialog also uses under other keys. It fills the host, port, user name, password, buddy
 * and interval fields and the all-buddies checkbox from stored values, passing the stored name and
 * password through TileMath.decode first. The OK button gives every field and the preferences to
 * GpsGateSaveClickListener, and Cancel goes to ClickHandler with code 6.
 */
package de.dortetia.aftrack.prefs;

import util.TileMath;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.settings.GpsGateSaveClickListener;
import app.map5.ClickHandler;
import app.elevation.MapAttributeParser;

public class GpsGatePrefs extends Activity {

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

        setContentView(R.layout.dialog_gpsgate);

        setTitle(R.string.gpsgate_prefs);
        final EditText editTextHost = (EditText) findViewById(R.id.host_edit);
        final EditText editTextPort = (EditText) findViewById(R.id.port_edit);
        final EditText editTextName = (EditText) findViewById(R.id.name_edit);
        final EditText editTextPwd = (EditText) findViewById(R.id.pwd_edit);
        final EditText editBuddy = (EditText) findViewById(R.id.getuser_edit);
        final EditText editInterval = (EditText) findViewById(R.id.interval_edit);
        final CheckBox allbuddies=(CheckBox) findViewById(R.id.allbuddies);
        final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("gpsgate_prefs", 0);
        allbuddies.setChecked(prefs.getBoolean("get_all", false));
        editTextHost.setText(prefs.getString("host", ""));
        // Port and interval are stored as ints and shown as text; missing values show as 30175 and
        // 15.
        editTextPort.setText(Integer.toString(prefs.getInt("port", 30175)));
        // Stored strings are decoded before display, so whatever saves them has to store them in
        // the form TileMath.decode reads.
        editTextName.setText(TileMath.decode(prefs.getString("user_name", "")));
        editTextPwd.setText(TileMath.decode(prefs.getString("user_pwd", "")));
        editBuddy.setText(prefs.getString("buddy", ""));
        editInterval.setText(Integer.toString(prefs.getInt("interval", 15)));
        LinearLayout bar = (LinearLayout) findViewById(R.id.dialogbutton);
        Button button = new Button(this);
        button.setText(R.string.ok);

        button.setOnClickListener(new GpsGateSaveClickListener(this, editTextHost, prefs, editTextPort, editTextName, editTextPwd, editBuddy, editInterval, allbuddies));

        bar.addView(button);

        button = new Button(this);
        button.setText(R.string.cancel);
        button.setOnClickListener(new ClickHandler(this, 6));
        bar.addView(button);
    }
}
