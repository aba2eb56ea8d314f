/*
 * Preference change handler whose behaviour depends on mode. Mode 0 switches the HTTP profile and
 * relaunches settings, mode 1 reacts to a layout choice, and any other mode clamps a numeric text
 * entry. The activity passed in must be HTTPPrefs for mode 0 and MapPrefs for mode 1, or the casts
 * throw.
 */
package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.files.FileUtils;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.prefs.HTTPPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

public final class PrefChangeListener implements Preference.OnPreferenceChangeListener
{
    public final int mode;
    public final PreferenceActivity activity;

    public PrefChangeListener(PreferenceActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        switch(this.mode)
        {
            case 0:
            {
                // The new profile is saved before the activity finishes, and SettingsTabActivity
                // is started with "set" = 11 and request code 114.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HTTPPrefs.instance).edit();
                editor.putString("httpprofile", (String)newValue);
                editor.apply();
                HTTPPrefs httpprefs = (HTTPPrefs)this.activity;
                httpprefs.finish();
                Bundle bundle = new Bundle();
                bundle.putInt("set", 11);
                Intent intent = new Intent(httpprefs.getBaseContext(), SettingsTabActivity.class);
                intent.putExtras(bundle);
                httpprefs.startActivityForResult(intent, 114);
                return true;
            }

            case 1:
            {
                final String newV = newValue.toString();
                // Value "1" opens DirDialog to pick a single xml file, starting in
                // "layoutimportdir" or the data dir; any other value resets the saved selection to
                // "default".
                if(newV.equals("1"))
                {
                    MapPrefs mapPrefs = (MapPrefs)this.activity;
                    Intent intent = new Intent(mapPrefs, DirDialog.class);
                    intent.putExtra("FORMAT_FILTER", "xml".split(" "));
                    intent.putExtra("START_PATH",
                            androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                            .getString("layoutimportdir", AppPaths.dataDir));
                    intent.putExtra("CAN_SELECT_DIR", false);
                    intent.putExtra("CAN_SELECT_FILE", true);
                    mapPrefs.startActivityForResult(intent, 104);
                }
                else
                {
                    FileUtils.storeSelection(AFTrack.getAppContext(), "default");
                }

                return true;
            }
        }

        // newValue must be a String here; other types make the cast throw.
        final String inputNum = (String)newValue;
        int newNum = 0;
        try
        {
            newNum = Integer.parseInt(inputNum);
        }
        catch(Exception ex) {}

        // Out-of-range or unparsable input becomes 0: "7" stays 7, while "-13", "20" and "abc"
        // become 0.
        if(newNum < -12) newNum = 0;
        if(newNum > 12) newNum = 0;

        EditTextPreference textPref = (EditTextPreference)preference;
        textPref.setText(Integer.toString(newNum));
        // Returning false stops the framework from storing newValue; setText above has already
        // stored the clamped value.
        return false;
    }
}
