/*
 * Radio group listener that saves the chosen routing mode as the int preference "routing_mode": 0
 * for the routingshort button and 1 for routingfast.
 */
package app.settings;

import android.widget.RadioGroup;

import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.RoutingPrefs;

import app.files.FileUtils;

/**
 * Routing mode clicklistener
 */
public final class RoutingModeListener implements RadioGroup.OnCheckedChangeListener {
    public final RoutingPrefs prefs;

    public RoutingModeListener(RoutingPrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checked) {
        // Any other checked id, including -1 when the selection is cleared, leaves the stored mode
        // unchanged.
        if (checked == R.id.routingshort) {
            FileUtils.setIntPref(prefs.getApplicationContext(), "routing_mode", 0);
        } else if (checked == R.id.routingfast) {
            FileUtils.setIntPref(prefs.getApplicationContext(), "routing_mode", 1);
        }
    }
}
