/*
 * Routes a click on a GPS preference entry to the action chosen by the option code fixed at
 * construction. Codes 0 and 3 open the same AISServerPrefs screen and differ only in the boolean
 * "AIS" extra. Code 1 shows the plugin dialog, and code 2 opens the GPS time settings. Code 4
 * builds an altitude entry dialog, and any other code builds the vario audio dialog. Each branch
 * returns true, so the click counts as handled. The dialogs pass their input views and this
 * handler to separate listener objects that act when a button is pressed.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.ClickListener;
import app.ui.DialogActionListener;
import app.ui.MultiDialogListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.AISServerPrefs;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.GPSTimePrefs;

/**
 * Handles click events for a preference
 *
 */
@SuppressWarnings("deprecation")
public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
	
	/**
	 * Selects the branch in onPreferenceClick; any value other than 0 to 4 falls through to the
	 * vario audio dialog.
	 */
	public final int option;
	/**
	 * Serves as the activity for starting screens and building dialogs, and as the source of the
	 * stored vario settings.
	 */
	public final GPSPrefs prefs;
	
	
	/**
	 * 
	 * @param context the GPS preferences screen
	 * @param option the action to perform on click
	 */
	public PreferenceClickHandler(final GPSPrefs context, final int option) {
		this.option = option;
		this.prefs = context;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {//the clicked preference is not used

		switch (option) {

		//various sub-menus
		case 0: {
			final Intent intent = new Intent(AFTrack.getAppContext(), AISServerPrefs.class);
			// False here and true in case 3 are the only difference between these two branches.
			intent.putExtra("AIS", false);
			prefs.startActivity(intent);
			return true;
		}
		case 1:
			AFTrack.showPluginDialog(prefs);
			return true;
		case 2: {
			//start preferences
			final Intent intent = new Intent(AFTrack.getAppContext(), GPSTimePrefs.class);
			prefs.startActivity(intent);
			return true;
		}
			
		case 3: {
			final Intent intent = new Intent(AFTrack.getAppContext(), AISServerPrefs.class);
			intent.putExtra("AIS", true);
			prefs.startActivity(intent);
			return true;
		}
		
		case 4: {
			//altitude from pressure at app start
			final LayoutInflater layoutInflater = LayoutInflater.from(AFTrack.getAppContext());
			final View dialogView = layoutInflater.inflate(R.layout.dialog_altitude_entry, null);
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(prefs);
			alertDialogBuilder.setTitle(prefs.getResources().getText(R.string.gps_pressure_start) + " (m)");
			
			//use the built in dialog with custom view
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.create();

			final EditText editText = (EditText) dialogView.findViewById(R.id.name1_edit);
			
			// No sign and a decimal point allowed, so the keyboard accepts only non-negative
			// decimal numbers such as 412.5.
			editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
			
			((Button) dialogView.findViewById(R.id.buttonGPS)).setOnClickListener(new ClickListener(18, this, editText));
			
			//get saved altitude
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
			// The default "0" is used when nothing has been saved yet, which gives pos = -1.
			String initialAlt = settings.getString("altpressurestart", "0");
			// The index is taken before trimming, so it refers to the stored string; for example,
			// " 120" gives pos 0.
			final int pos = initialAlt.indexOf(" ");
			initialAlt = initialAlt.trim();
			editText.setText(initialAlt);
			
			//some menu actions
			alertDialogBuilder.setPositiveButton(R.string.ok,
				new AltPressureConfirmListener(this, editText, pos, 0));
			
			// Cancelling goes through DialogActionListener with action code 14 and this handler.
			alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogActionListener(14, this));

			alertDialogBuilder.show();
			
			return true;
		}
		default: {
			//vario audio
			final LayoutInflater layoutInflater = LayoutInflater.from(AFTrack.getAppContext());
			final View dialogView = layoutInflater.inflate(R.layout.dialog_vario, null);
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(prefs);
			alertDialogBuilder.setTitle(prefs.getResources().getText(R.string.gps_varioaudio));
			
			//use the built in dialog with custom view
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.create();
			
			final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkUse);
			// The checkbox starts from the saved on/off state, so confirming without changes keeps
			// it.
			checkBox.setChecked(GPSPrefs.isVarioAudio(prefs));
			
			//lift threshold
			final TextView textLift = (TextView) dialogView.findViewById(R.id.textLift);
			final SeekBar seekLift = (SeekBar) dialogView.findViewById(R.id.seekBarLift);
			// The listener is attached before setProgress, so Android reports the initial progress
			// to it whenever that value differs from the bar's current one.
			seekLift.setOnSeekBarChangeListener(new ForwardSpeedSeekListener(textLift, 0));
			// Maps lift to progress as 10*lift - 1, truncated toward zero; a lift of 0.5 gives
			// progress 4.
			seekLift.setProgress((int) (10.f * GPSPrefs.getVarioLift(prefs) - 1.f));
			
			final TextView textSink = (TextView) dialogView.findViewById(R.id.textSink);
			final SeekBar seekSink = (SeekBar) dialogView.findViewById(R.id.seekBarSink);
			seekSink.setOnSeekBarChangeListener(new ForwardSpeedSeekListener(textSink, 1));
			// Sink is negated first, so a sink of -1.5 gives 15 - 1 = 14.
			seekSink.setProgress((int) (-10.f * GPSPrefs.getVarioSink(prefs) - 1.f));
			
			//some menu actions
			alertDialogBuilder.setPositiveButton(R.string.ok,
				new MultiDialogListener(this, checkBox, seekLift, seekSink, 4));
			
			alertDialogBuilder.show();
			return true;
		}
		}
	}
}
