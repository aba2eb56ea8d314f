/*
 * Turns the result of an asynchronous reverse-geocoding lookup into one display string and hands
 * it on. The string is the first address's first address line; if that line is null it is the
 * locality and country joined by a comma, and if no address came back it is an empty string. Mode
 * 0 posts the string to a Handler inside a Message bundle under the key result. Any other mode
 * passes it to a GeocodeTask through deliverResult.
 */
package app.tile;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public final class GeocodeResultListener implements Geocoder.GeocodeListener {
    /**
     * Chooses the branch in onGeocode and fixes what target must be: a Handler for 0 and a
     * GeocodeTask for any other value, because each branch casts it.
     */
    public final int mode;
    public final Object target;

    public GeocodeResultListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onGeocode(List addresses) {
        String result;
        switch (this.mode) {
            case 0:
                result = "";
                if (addresses.size() > 0) {
                    if (((Address) addresses.get(0)).getAddressLine(0) != null) {
                        result = ((Address) addresses.get(0)).getAddressLine(0);
                    } else {
                        result = ((Address) addresses.get(0)).getLocality() + ", " + ((Address) addresses.get(0)).getCountryName();
                    }
                }

                if ((Handler) this.target != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", result);
                    Message message = Message.obtain((Handler) this.target, 0, 0);
                    message.setData(bundle);
                    ((Handler) this.target).sendMessage(message);
                }
                break;
            default:
                result = "";
                if (addresses.size() > 0) {
                    if (((Address) addresses.get(0)).getAddressLine(0) != null) {
                        result = ((Address) addresses.get(0)).getAddressLine(0);
                    } else {
                        result = ((Address) addresses.get(0)).getLocality() + ", " + ((Address) addresses.get(0)).getCountryName();
                    }
                }

                GeocodeTask.deliverResult((GeocodeTask) this.target, result);
        }

    }
}
