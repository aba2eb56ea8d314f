/*
 * Opens a color dialog when the preference is clicked, seeded with the stored "runroutecolor2"
 * value, and hands the choice to a ColorPickedListener, which writes it back under the same key.
 */
package de.dortetia.aftrack.prefs;

import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import btools.router.s_2;

import de.dortetia.aftrack.lite.R;

public final class RouteColorClickListener implements Preference.OnPreferenceClickListener {
    public final RoutingSettings.RoutingFragment fragment;

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        Fragment owner = this.fragment;
        // default route color is opaque blue
        int initialColor = PreferenceManager.getDefaultSharedPreferences(owner.getActivity()).getInt("runroutecolor2", Color.BLUE);
        // The fragment must be attached when clicked, because getActivity() supplies both the
        // preferences and the dialog's context.
        new s_2(2).buildDialog(owner.getActivity(), initialColor, R.string.routecolor_list_title, new ColorPickedListener(this)).show();
        // Returning true tells the preference framework that the click is handled.
        return true;
    }

    public RouteColorClickListener(final RoutingSettings.RoutingFragment fragment) {
        this.fragment = fragment;
    }
}
