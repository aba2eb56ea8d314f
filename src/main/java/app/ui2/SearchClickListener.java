/*
 * Handles the two search buttons of an address dialog, both working on a shared Waypoint. Kind 0
 * geocodes the typed address and writes the first match's latitude and longitude into the waypoint
 * and the address view; any other kind reverse-geocodes the waypoint's position.
 */
package app.ui2;

import android.location.Address;
import android.os.Looper;
import android.view.View;

import app.handlers.TaskHandler;
import app.files.FileUtils;
import app.track.Waypoint;
import util.StringUtils;
import util.TileMath;

import java.util.List;

public final class SearchClickListener implements View.OnClickListener {

    public final int kind;

    public final Waypoint target;

    public SearchClickListener(int kind, Waypoint target) {
        this.kind = kind;
        this.target =target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                List<Address> addresses = TileMath.geocode(1, FileUtils.addressInput.getText().toString());
                String latLon = null;
                // With no match latLon stays null and nothing is changed.
                if (!addresses.isEmpty()) {
                    Address addr = addresses.get(0);
                    // Joins the coordinates with ";" so the split below yields two parts, e.g.
                    // "52.5;13.4" gives "52.5" and "13.4".
                    latLon = StringUtils.builderOf(""+addr.getLatitude(), ";").append(addr.getLongitude()).toString();
                }
                if (latLon != null) {
                    String[] parts = latLon.split(";");
                    double latVal = 0;
                    double lonVal = 0;
                    try {
                        latVal = Float.valueOf(parts[0]);
                        lonVal = Float.valueOf(parts[1]);

                        // Both parses finish before either setter runs, so a NumberFormatException
                        // leaves the waypoint unchanged.
                        target.setLatitude(latVal) ;

                        target.setLongitude(lonVal);

                        FileUtils.addressView.setText(parts[0]+"\n"+parts[1]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            break;
            default: {
                // a Handler using the main Looper (so it runs in the UI thread)
                FileUtils.geoHandler = new TaskHandler(this, Looper.getMainLooper(), 8);
                String addr = TileMath.reverseGeocode(target.latitude, target.longitude, FileUtils.addressInput.getText().toString(), FileUtils.geoHandler);
                FileUtils.addressInput.setText(addr);
            }
        }
    }
}
