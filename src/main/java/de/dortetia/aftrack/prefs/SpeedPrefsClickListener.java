/*
 * Starts the SpeedPrefs activity when its preference is clicked, launching through the fragment
 * given at construction.
 */
package de.dortetia.aftrack.prefs;

import android.content.Intent;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;

public final class SpeedPrefsClickListener implements Preference.OnPreferenceClickListener {
    public final RoutingSettings.RoutingFragment fragment;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // AFTrack.getAppContext() must supply the Context for this Intent constructor.
        Intent speedPrefs_I = new Intent(AFTrack.getAppContext(), SpeedPrefs.class);
        fragment.startActivity(speedPrefs_I);
        // Returning true marks the click as handled, so the preference takes no further default
        // action.
        return true;
    }

    public SpeedPrefsClickListener(final RoutingSettings.RoutingFragment fragment) {
        this.fragment = fragment;
    }
}
