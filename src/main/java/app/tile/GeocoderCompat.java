/*
 * Static forwarders to two newer framework calls. One is a reverse-geocoding lookup for at most
 * one address that reports through a GeocodeResultListener. The other registers a back callback at
 * overlay priority.
 */
package app.tile;

import android.location.Geocoder;
import android.window.OnBackInvokedDispatcher;

public abstract class GeocoderCompat {
    public static void getFromLocationAsync(Geocoder geocoder, double latitude, double longitude, GeocodeResultListener listener) {
        geocoder.getFromLocation(latitude, longitude, 1, listener);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, androidx.appcompat.app.RunnableBackCallback callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
