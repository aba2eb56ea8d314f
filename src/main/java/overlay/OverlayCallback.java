package overlay;

import android.hardware.SensorEvent;

/**
 * Callbacks the main activity (AFTrack) takes for its map overlays: redraw after the fragments
 * resume, and new sensor values.
 */
public interface OverlayCallback {
	void onResumeFragments();

	void onSensorChanged(SensorEvent event);
}
