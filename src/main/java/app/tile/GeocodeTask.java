/*
 * Looks up an address description for a latitude/longitude pair as an AsyncTask. On API 33 and
 * later it starts the listener-based Geocoder lookup and returns an empty string at once. The
 * looked-up text then reaches onPostExecute later, through GeocodeResultListener in mode 1 and
 * deliverResult. On older levels it blocks on getFromLocation and returns the formatted text
 * itself.
 */
package app.tile;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;

import de.dortetia.aftrack.AFTrack;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeocodeTask extends AsyncTask {
    public static void deliverResult(GeocodeTask task, String address) {
        task.onPostExecute(address);
    }

    @Override
    public final void onPreExecute() {  }

    @Override
    public final Object doInBackground(Object[] params) {
        // Params must be Double values, with latitude first and longitude second.
        Double[] coordinates = (Double[]) params;
        Geocoder geocoder = new Geocoder(AFTrack.getAppContext(), Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            GeocoderCompat.getFromLocationAsync(geocoder, coordinates[0], coordinates[1], new GeocodeResultListener(1, this));
        } else {
            try {
                List addresses = geocoder.getFromLocation(coordinates[0].doubleValue(), coordinates[1].doubleValue(), 1);
                if (addresses.size() > 0) {
                    if (((Address) addresses.get(0)).getAddressLine(0) != null) {
                        return ((Address) addresses.get(0)).getAddressLine(0);
                    }
                    return ((Address) addresses.get(0)).getLocality() + ", " + ((Address) addresses.get(0)).getCountryName();
                }
                return "";
            } catch (IOException e) {
                // Lookup failures are printed and end in the empty string returned below.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
