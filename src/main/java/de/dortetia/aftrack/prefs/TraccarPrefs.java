/*
 * Shows a dialog-style form for Traccar server settings. It reads host, port, user name and
 * password from the private "traccar_prefs" file, decoding the name and password with
 * TileMath.decode before filling the fields. It then adds OK, connect and cancel buttons in code.
 * OK hands the fields and the same SharedPreferences to SettingsClickListener, connect hands the
 * fields to SubmitClickListener, and cancel uses ClickHandler.
 */
package de.dortetia.aftrack.prefs;

import util.TileMath;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.ui2.SettingsClickListener;
import app.ui2.SubmitClickListener;
import app.map5.ClickHandler;
import app.elevation.MapAttributeParser;

public class TraccarPrefs extends Activity {
   
    
	// Wraps the base context with the app language when it differs.
	@Override
	public final void attachBaseContext(Context newBase) {
		String newLang=AFTrack_App.getAppLanguage();
		// The language is compared with the system configuration, not with the incoming context.
		String rootLang=Resources.getSystem().getConfiguration().locale.getLanguage();
		if (!newLang.equals(rootLang))
			newBase=MapAttributeParser.getLocaleResources(newLang,newBase);
		super.attachBaseContext(newBase);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout and set it as the view for the current Activity
		setContentView(R.layout.dialog_traccar);
		setTitle(R.string.gpsgate_prefs);
		// Get each text field that the user will edit
		final EditText traccarhost = (EditText) findViewById(R.id.host_edit);
		final EditText traccarport = (EditText) findViewById(R.id.port_edit);
		final EditText traccarname = (EditText) findViewById(R.id.name_edit);
		final EditText traccarpwd = (EditText) findViewById(R.id.pwd_edit);
		final EditText traccargetuser = (EditText) findViewById(R.id.getuser_edit);
		final EditText traccarinterval = (EditText) findViewById(R.id.interval_edit);
		final CheckBox traccarallBuddies = (CheckBox) findViewById(R.id.allbuddies);
		final String SETTINGS_FILE="traccar_prefs";
		// Used when no port has been saved.
		final int DEFAULT_PORT=8082;
		final Context c = this.getApplicationContext();
		// Reading from the application context's named file keeps these settings apart from the
		// default preferences.
		final SharedPreferences settings = c.getSharedPreferences(SETTINGS_FILE,Context.MODE_PRIVATE);
		// now read settings from preferences:
		String knownTraccarHost = settings.getString("host", "");
		int knownTraccarPort = settings.getInt("port", DEFAULT_PORT);
		String knownTraccarName = settings.getString("user_name", "");
		String knownTraccarPwd = settings.getString("user_pwd", "");
		traccarhost.setText(knownTraccarHost);
		// The port is stored as an int and shown as its decimal text.
		traccarport.setText(Integer.toString(knownTraccarPort));
		// The stored name and password are decoded for display, so they must be saved in the form
		// TileMath.decode reads.
		traccarname.setText(TileMath.decode(knownTraccarName));
		traccarpwd.setText(TileMath.decode(knownTraccarPwd));
		
		
		
		// Buttons are appended to this container in the order OK, connect, cancel.
		final ViewGroup dialog_ll=(LinearLayout) findViewById(R.id.dialogbutton); 
		Button button_ok = new Button(this);
		button_ok.setText(R.string.ok);
		button_ok.setOnClickListener(new SettingsClickListener(this, traccarhost, settings, traccarport, traccarname, traccarpwd, 2));
		dialog_ll.addView(button_ok);

		Button connect_traccar = new Button(this);
		connect_traccar.setText(R.string.connect);
		connect_traccar.setOnClickListener(new SubmitClickListener(this, traccarhost, traccarport, traccarname, traccarpwd));
		dialog_ll.addView(connect_traccar);

		Button cancel =  new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new ClickHandler(this, 7));
		dialog_ll.addView(cancel);


	}
}
