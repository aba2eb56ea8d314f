/*
 * A one-shot global layout callback that holds a RelativeLayout and an AFTrack instance and
 * unregisters itself on its first layout pass.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import de.dortetia.aftrack.AFTrack;

public final class TrackLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AFTrack track;
    public final RelativeLayout layout;

    public TrackLayoutListener(AFTrack track, RelativeLayout layout) {
        this.track = track;
        this.layout = layout;
    }

    @Override
    public final void onGlobalLayout() {
        // Removal comes first, so later layout passes of the tree do not call this again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        layout.getWidth();
        layout.getHeight();
        this.track.mapContainer.getWidth();
    }
}
