package app.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

/** Updates a list preference summary and signals that a map reload is needed. */
public final class MapReloadSummaryListener implements Preference.OnPreferenceChangeListener {
    public final MapPreferencesFragment host;
    public final ListPreference listPreference;

    /**
     * @param host fragment providing the activity result
     * @param listPreference preference whose changed entry label should be shown
     */
    public MapReloadSummaryListener(MapPreferencesFragment host, ListPreference listPreference) {
        this.host = host;
        this.listPreference = listPreference;
    }


    /** Notifies the parent that a reload is required and shows the selected entry as summary. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // This must come before getEntry() below so that the summary shows the new label.
        listPreference.setValue(newValue.toString());
        Intent intent = new Intent();
        intent.putExtra("mapreload", true);
        // -1 is Activity.RESULT_OK; the caller sees mapreload=true once this activity finishes.
        host.getActivity().setResult(Activity.RESULT_OK, intent);
        // The tile-size summary text is reused as the prefix, giving "<prefix>: <entry>".
        preference.setSummary(AFTrack.getAppContext().getText(R.string.mapsforgetilesize_summary) + ": " + listPreference.getEntry().toString());
        return true;
    }
}
