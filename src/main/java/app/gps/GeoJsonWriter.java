/*
 * Feeds NMEA sentences from the platform GPS into NmeaParser, which updates the shared tracker,
 * and notifies the host service when a sentence parses. The first sentence received flags the
 * container and stores in preferences that on-board NMEA exists. If NMEA use is off, the listener
 * removes itself. A parse exception turns NMEA use off and saves that setting, so the next
 * sentence triggers the removal.
 */
package app.gps;

import android.location.GpsStatus;

import app.log.Log2;
import app.track.GpsTracker;
import de.dortetia.aftrack.gps.GPSService;
import de.dortetia.aftrack.prefs.GPSPrefs;

public final class GeoJsonWriter implements GpsStatus.NmeaListener
{
    public final InternalGpsContainer container;

    public GeoJsonWriter(InternalGpsContainer container)
    {
        this.container = container;
    }

    @Override
    public final void onNmeaReceived(long timestamp, String nmeaSentence)
    {
        // While preferNmea stays true, the preference write is skipped, so it runs once rather
        // than on every sentence.
        if (!container.preferNmea)
        {
            container.preferNmea = true;
            GPSPrefs.enableNmeaOnBoard(((GPSService) container.host).getApplicationContext());
        }
        GpsTracker tracker = (GpsTracker) container.fixState;
        if (!container.useNmea)
        {
            container.removeNmeaListener();
            container.nmeaSentenceListener = null;
            return;
        }
        try
        {
            if (container.useNmea)
            {
                // Only a true result notifies the service and tags the tracker's provider as NMEA;
                // a false result leaves both as they were.
                if (NmeaParser.parseNmea(nmeaSentence, tracker, false))
                {
                    ((GPSService) container.host).onLocationUpdate(null);
                    tracker.provider = "NMEA";
                }
            }
        }
        catch (Exception e)
        {
            Log2.i("InternalGPSContainer", "NMEA listener: " + nmeaSentence + " " + e);
            container.useNmea = false;
            GPSPrefs.disableNmeaOnlyUse(((GPSService) container.host).getApplicationContext());
        }
    }
}
