package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.prefs.AISPrefs;

/** Opens AIS preferences. */
public final class AisOpenListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment fragment;

    /**
     * @param fragment settings fragment used to launch AISPrefs
     */
    public AisOpenListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    /** Starts AISPrefs as a separate preferences activity. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // AISPrefs opens as its own activity over the settings screen, with no extras passed.
        Intent sIntent = new Intent(fragment.getActivity(), AISPrefs.class);
        fragment.startActivity(sIntent);
        return true;
    }
}
