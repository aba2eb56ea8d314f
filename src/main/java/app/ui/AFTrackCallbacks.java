package app.ui;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.ui2.Callback;
import app.ui2.SelectionCallback;

/**
 * Forwards selection and permission callbacks to {@link AFTrack}.
 */
public final class AFTrackCallbacks
        implements Callback, SelectionCallback {

    public final AFTrack track;

    public AFTrackCallbacks(AFTrack track) {
        this.track = track;
    }

    @Override
    public final void onSelected(int which) {
        // Only selection 1 reloads the map view from preferences; other values do nothing.
        if (which == 1) {
            MapFragmentBase.mapView.updateFromPrefs();
        }
    }

    @Override
    public final void invoke() {
        track.requestMissingPermissions();
    }
}
