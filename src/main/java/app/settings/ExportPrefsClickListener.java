/*
 * On a preference click, asks GPSPrefs to export the preferences through the application context,
 * then shows a long toast in the fragment's activity; returning true marks the click as handled.
 */
package app.settings;

import android.widget.Toast;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class ExportPrefsClickListener implements Preference.OnPreferenceClickListener {

    public final ImportExportPrefsFragment fragment;

    public ExportPrefsClickListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        GPSPrefs.exportPrefs(AFTrack.getAppContext());
        Toast.makeText(fragment.getActivity(), "Export Prefs", Toast.LENGTH_LONG).show();
        return true;
    }
}
