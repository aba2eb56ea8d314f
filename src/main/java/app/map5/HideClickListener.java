package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.files.FileUtils;

/**
 * Fast (kind 0) and short (kind 1) choice of the route drawing panel: stores the routing mode the
 * router gets (1 fastest, 0 shortest) and hides the choice again.
 */
public final class HideClickListener implements View.OnClickListener {
    public final View choices;
    public final int kind;

    public HideClickListener(View choices, int kind) {
        this.choices = choices;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        FileUtils.setIntPref(AFTrack.getAppContext(), "routing_mode", this.kind == 0 ? 1 : 0);
        this.choices.setVisibility(View.INVISIBLE);
    }
}
