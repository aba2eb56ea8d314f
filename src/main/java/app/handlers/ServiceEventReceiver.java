package app.handlers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.log.GeoFormat;
import app.track.ExtendedLocation;
import app.track.TrackPoint;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.gps.GpsdReceiver;
import de.dortetia.aftrack.gps.GpsdService;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;

/**
 * The receiver a service or screen registers for its broadcasts, made as
 * new ServiceEventReceiver(id, owner): 1 AisAlarmService, 2 AnchorAlarmService, 3
 * CorridorRoutingAlarmService and 4 WindAlarmService get the Stop (and Reset) buttons of their
 * alarm notifications, 5 WindCloudActivity the wind updates, 6 GpsdReceiver, 7 GpsdService and 11
 * GpsGateService the connectivity changes. (TraccarService makes one with 13 but never registers
 * it.)
 */
public final class ServiceEventReceiver extends BroadcastReceiver {
    public final int id;
    public final Object owner;

    public ServiceEventReceiver(int id, Object owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (id) {
            case 1:
            case 2:
            case 4:
                // Stop: the alarm service ends and removes its notification. The alarm rings again
                // only after its cause has cleared once.
                ((Service) owner).stopSelf();
                return;
            case 3:
                if ("CorridorRoutingAlarmService.Alarm.reset".equals(intent.getAction())) {
                    // Reset: the corridor starts again at the current position
                    ExtendedLocation position = AFTrack.getMapSettings();
                    if (position != null) {
                        TrackPoint start = new TrackPoint();
                        start.setFromLocation(position);
                        AFTrack.gotoStart = start;
                    }
                } else {
                    // Stop: no more corridor alarms for this goto
                    AFTrack.corridorActive = false;
                }
                ((Service) owner).stopSelf();
                return;
            case 5: {
                // shows the current true wind
                WindCloudActivity activity = (WindCloudActivity) owner;
                ExtendedLocation position = AFTrack.getMapSettings();
                if (position == null || position.satelliteCount < 0 || activity.speedText == null) return;
                int direction = (int) position.dilution;
                activity.speedText.setText(String.format("%.0f kts", GeoFormat.msToKnots(position.satelliteCount)));
                activity.dirText.setText(direction + "\u00B0");
                activity.progressBar.setProgress(direction);
                return;
            }
            case 6:
            case 7:
            case 11: {
                // the network is back: a connection that was lost is made again
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info == null || !info.isConnected()) return;
                if (id == 6) {
                    ((GpsdReceiver) owner).reconnectIfIdle();
                } else if (id == 7) {
                    ((GpsdService) owner).reconnect();
                } else {
                    ((GpsGateService) owner).reconnect();
                }
                return;
            }
            default:
                return;
        }
    }
}
