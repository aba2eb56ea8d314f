/*
 * Accepts GNSS measurement events and status changes and ignores both, giving the location manager
 * a callback it can register and later unregister.
 */
package app.gps;

import android.location.GnssMeasurementsEvent;

public final class EmptyMeasurementsCallback extends GnssMeasurementsEvent.Callback {

    @Override
    public final void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
    }

    @Override
    public final void onStatusChanged(int status) {
    }
}
