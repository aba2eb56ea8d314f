/*
 * When the preference is clicked, it builds an AlertDialog around an inflated altitude layout and
 * fills its edit field with the stored "altpressurestart" value. It then hands the field to three
 * listeners: a GPS button handler (ClickListener, code 19), an OK handler
 * (AltPressureConfirmListener) and a cancel handler (DialogActionListener, code 15). Those
 * listeners, not this class, act on what the user enters.
 */
package app.settings;

import android.app.AlertDialog;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.ui.ClickListener;
import app.ui.DialogActionListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/** Provides manual entry of the pressure start altitude. */
public final class AltitudeEntryDialogListener implements Preference.OnPreferenceClickListener {
    public final GpsSettingsFragment host;

    /**
     * @param host fragment whose activity is the dialog's parent
     */
    public AltitudeEntryDialogListener(GpsSettingsFragment host) {
        this.host = host;
    }

    /** Shows the altitude entry dialog prefilled with the stored start altitude. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        View inflate = LayoutInflater.from(AFTrack.getAppContext()).inflate(R.layout.dialog_altitude_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        // Casting to Object makes the CharSequence join by string concatenation, so the title
        // reads as the pressure-start text followed by " (m)".
        builder.setTitle(((Object) host.getActivity().getResources().getText(R.string.gps_pressure_start)) + " (m)");
        builder.setView(inflate);
        builder.create();
        final EditText editText = (EditText) inflate.findViewById(R.id.name1_edit);
        // getInstance(false, true) allows digits and a decimal point but no sign, so only
        // non-negative values such as 412.5 can be typed.
        editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
        ((Button) inflate.findViewById(R.id.buttonGPS)).setOnClickListener(new ClickListener(19, this, editText));
        // When the key has never been stored, the field starts at "0".
        String string = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString("altpressurestart", "0");
        // Position of the first space, or -1 if there is none: "412 m" gives 3, while "412" gives
        // -1. trim() removes only outer whitespace, so the field still shows "412 m".
        int indexOf = string.indexOf(" ");
        editText.setText(string.trim());
        builder.setPositiveButton(R.string.ok, new AltPressureConfirmListener(this, editText, indexOf, 1));
        builder.setNegativeButton(R.string.cancel, new DialogActionListener(15, this));
        builder.show();
        return true;
    }
}
