package app.gps;

import android.content.Context;

import app.track.ExtendedLocation;

/**
 * Host that feeds locations to a {@link TrackLogger}.
 */
public interface TrackingHost {
    /**
     * Used for the preferences that configure TrackLogger.
     */
    Context getApplicationContext();
    int getProviderType();
    boolean isRecording();
    ExtendedLocation getSession();
}
