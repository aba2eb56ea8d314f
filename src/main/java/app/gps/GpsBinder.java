/*
 * Binder that holds the GPS service, so a bound client can reach that service directly.
 */
package app.gps;

import android.os.Binder;

import de.dortetia.aftrack.gps.GPSService;

public final class GpsBinder extends Binder {

    public final GPSService service;

    public GpsBinder(GPSService service) {
        this.service = service;
    }
}
