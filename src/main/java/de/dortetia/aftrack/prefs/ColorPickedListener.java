/*
 * Saves the color chosen in the dialog opened by RouteColorClickListener as the int preference
 * "runroutecolor2", which is the key that listener reads to seed the dialog.
 */
package de.dortetia.aftrack.prefs;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.settings.EditorApplyHelper;

import app.ui2.ResultCallback;

public final class ColorPickedListener implements ResultCallback {
    public final RouteColorClickListener owner;

    /**
     * Dismissing writes nothing, so the stored color is kept.
     */
    @Override
    public final void onDismissed() {
    }

    @Override
    public final void onValue(int chosen) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(owner.fragment.getActivity()).edit();
        ed.putInt("runroutecolor2", chosen);
        EditorApplyHelper.applyOrCommit(ed);
    }

    public ColorPickedListener(final RouteColorClickListener owner) {
        this.owner = owner;
    }
}
