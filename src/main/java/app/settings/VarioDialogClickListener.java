/*
 * On click, builds the vario audio dialog from the stored GPS settings. It shows a checkbox for
 * whether audio is on and two seek bars for the lift and sink thresholds. Each seek bar has a
 * ReverseSpeedSeekListener that updates its label. OK passes the checkbox and both seek bars to
 * MultiDialogListener with mode 5.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import app.ui.MultiDialogListener;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class VarioDialogClickListener implements Preference.OnPreferenceClickListener {

    public final GpsSettingsFragment fragment;

    public VarioDialogClickListener(GpsSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        LayoutInflater inflater = LayoutInflater.from(AFTrack.getAppContext());
        View varioOptionsDialog = inflater.inflate(R.layout.dialog_vario, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getActivity().getResources().getText(R.string.gps_varioaudio));
        builder.setView(varioOptionsDialog);
        builder.create();
        CheckBox checkBox = varioOptionsDialog.findViewById(R.id.checkUse);
        checkBox.setChecked(GPSPrefs.isVarioAudio(AFTrack.getAppContext()));
        TextView textLift = varioOptionsDialog.findViewById(R.id.textLift);
        SeekBar seekLift = varioOptionsDialog.findViewById(R.id.seekBarLift);
        // The listener is attached before setProgress, so setting the initial position can already
        // update the label.
        seekLift.setOnSeekBarChangeListener(new ReverseSpeedSeekListener(textLift, 0));
        // Lift is scaled to tenths and shifted down by one, so a stored lift of 0.5 gives 5 - 1 =
        // 4.
        seekLift.setProgress((int) ((GPSPrefs.getVarioLift(AFTrack.getAppContext()) * 10) - 1));
        TextView textSink = varioOptionsDialog.findViewById(R.id.textSink);
        SeekBar seekSink = varioOptionsDialog.findViewById(R.id.seekBarSink);
        seekSink.setOnSeekBarChangeListener(new ReverseSpeedSeekListener(textSink, 1));
        // Sink is negated before scaling, so a sink of -2.0 gives 20 - 1 = 19; the int cast
        // truncates any fraction.
        seekSink.setProgress((int) ((-(GPSPrefs.getVarioSink(AFTrack.getAppContext())) * 10) - 1));
        builder.setPositiveButton(R.string.ok, new MultiDialogListener(this, checkBox,
                seekLift, seekSink, 5));
        builder.show();
        return true;
    }

}
