/*
 * Accepts GNSS navigation messages and status changes and ignores both, giving the location
 * manager a callback it can register and later unregister.
 */
package app.gps;

import android.location.GnssNavigationMessage;

public final class EmptyNavMessageCallback extends GnssNavigationMessage.Callback {

    @Override
    public final void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
    }

    @Override
    public final void onStatusChanged(int status) {
    }
}
