package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.prefs.TrackPicturePrefs;

/** Opens the track-picture preferences screen. */
public final class TrackPictureOpenListener implements Preference.OnPreferenceClickListener {
    public final ImportExportPrefsFragment fragment;

    /**
     * @param fragment settings fragment used to launch the picture preferences
     */
    public TrackPictureOpenListener(ImportExportPrefsFragment fragment) {
        this.fragment = fragment;
    }

    /** Opens TrackPicturePrefs as a separate preferences activity. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // TrackPicturePrefs opens as its own activity over the settings screen, with no extras and
        // no result expected.
        Intent sIntent = new Intent(fragment.getActivity(), TrackPicturePrefs.class);
        fragment.startActivity(sIntent);
        return true;
    }
}
