/*
 * Runs on the UI thread. Mode 0 puts the item into LocationRegistry.fixesByLocation keyed by its
 * label and value; any other mode replaces only an existing entry keyed by label and 0.0. Both
 * modes then call AFTrack.sensorFilter().
 */
package app.gps;

import app.track.AbstractItem;
import app.track.NamedValue;
import de.dortetia.aftrack.AFTrack;

/**
 * Puts (mode 0) or replaces an item in the registry on the UI thread.
 */
public final class LocationUpdateTask  implements Runnable {
    public final int mode;
    public final AbstractItem coding;

    public LocationUpdateTask(AbstractItem coding, int mode) {
        this.mode = mode;
        this.coding = coding;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LocationRegistry.fixesByLocation.put(
                        new NamedValue(coding.label, coding.value), coding);
                AFTrack.sensorFilter();
                break;
            default:
                // replace changes the map only if a key matching NamedValue(label, 0.0) is already
                // present; otherwise nothing is stored.
                LocationRegistry.fixesByLocation.replace(
                        new NamedValue(coding.label, 0.0), coding);
                AFTrack.sensorFilter();
                break;
        }
    }
}
