/*
 * Receives the GPS service binding, publishes the service in a static field and points the
 * Bluetooth, NMEA file and gpsd readers at one new UI handler. On connect it clears the starting
 * flag and reports, as handler messages, a reader that fails to start or a disabled system GPS
 * provider. It then applies the stored foreground sample rate and marks the track as bound. On
 * disconnect it only clears the static service and the bound flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.UiHandler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.gps.GpsdService;

import app.gps.BluetoothGpsConnection;
import app.gps.GpsBinder;
import app.gps.NmeaFileLoader;

public final class GpsServiceConnection implements ServiceConnection
{
    /**
     * Track whose starting and bound flags this connection updates; it is also passed as both
     * arguments of the UI handler.
     */
    public final AFTrack track;
    
    public GpsServiceConnection(final AFTrack track)
    {
        this.track = track;
    }

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// The cast assumes the binder is the service's own GpsBinder; any other binder throws
		// ClassCastException.
		final GPSService gpsService = ((GpsBinder) service).service;
		this.track.gpsServiceStarting = false;
		AFTrack.gpsService = gpsService;
	        
        // One handler instance is shared by the service and all three readers, so all their
        // messages reach the same place.
        final UiHandler callbackHandler = new UiHandler(this.track, this.track);
        GPSService.uiHandler = callbackHandler;
        // readers report a failed start to the UI handler
        if (gpsService.btReader != null) {
            BluetoothGpsConnection.handler = callbackHandler;
            // A false result from start2 means the Bluetooth reader did not start, and message
            // 1005 is then posted.
            if (!gpsService.btReader.start2()) {
                Message.obtain(BluetoothGpsConnection.handler, 1005).sendToTarget();
            }
        }
        if (gpsService.fileReader != null) {
            NmeaFileLoader.handler = callbackHandler;
            // The started check keeps a running file reader from being started twice; only a
            // failed new start posts 1004.
            if (!gpsService.fileReader.started && !gpsService.fileReader.start()) {
                final Handler handler = NmeaFileLoader.handler;
                if (handler != null) {
                    Message.obtain(handler, 1004).sendToTarget();
                }
            }
        }
        GpsdService.handler = callbackHandler;
        // modes 1 and 2 rely on the system GPS provider
        if (gpsService.gpsMode == 1 || gpsService.gpsMode == 2) {
            // The location manager is fetched once and kept on the service, so later connects
            // reuse it.
            if (gpsService.locationManager == null) {
                gpsService.locationManager = (LocationManager)gpsService.getSystemService("location");
            }
            if (!gpsService.locationManager.isProviderEnabled("gps") && GPSService.uiHandler != null) {
                Message.obtain(GPSService.uiHandler, 1003).sendToTarget();
            }
        }
        else if (GPSService.uiHandler != null) {
            // Any other mode posts 1000 at once, without checking a provider.
            Message.obtain(GPSService.uiHandler, 1000).sendToTarget();
        }
        // Uses the foreground minimum time and distance that PrefsLoader stores, not the
        // background ones.
        AFTrack.gpsService.setSampleRate(MainTabActivity.gpsMinTime, MainTabActivity.gpsMinDistance);
        this.track.serviceBound = true;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		AFTrack.gpsService = null;
		// The static handler fields keep their last value after a disconnect.
		this.track.serviceBound = false;
	}

	@Override
	public final String toString() {
		return "gpsService";
	}
}
