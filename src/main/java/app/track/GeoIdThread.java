/*
 * Computes an altitude offset for one position on a background thread from the bundled asset
 * wgs84.bin. The constructor only stores the target tracker and coordinates. run works out four
 * byte offsets, reads a 16-bit value at each in ascending file order, fills in corners whose
 * offsets coincided, blends the four values, and writes the result into the tracker's
 * altitudeOffset. That field is written once at the end of run, and gets 0 when reading fails.
 */
package app.track;

import android.content.res.AssetManager;

import de.dortetia.aftrack.AFTrack;

import java.io.DataInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public final class GeoIdThread extends Thread {
    public final GpsTracker context;
    public final double lat;
    public final double lon;

    public GeoIdThread(GpsTracker p_context, double p_lat, double p_lon) {
        super("GeoId-Thread");
        this.context = p_context;
        this.lat = p_lat;
        this.lon = p_lon;
    }

    @Override
	public final void run() {
        double swHeight = 0.0D, seHeight = 0.0D, nwHeight = 0.0D, neHeight = 0.0D, geoidOffset = seHeight;
        try {
            // Keyed by byte offset so iteration runs in ascending order and the stream only ever
            // skips forward; equal offsets collapse into one entry, and the later put wins.
            TreeMap<Integer, String> v_zvalues = new TreeMap<Integer, String>();
            int v_counter = 0;
            int v_fpos = 0;
            // byte offsets of the four grid values surrounding the position
            v_zvalues.put((((32490 - (int) this.lat * 361)
                    + (int) (this.lon > 0 ? this.lon : 360 + this.lon)) * 2), "sw");
            // Rounds lat away from zero to the next whole degree (10.5 gives 11, 10.0 gives 10).
            // For lat 10.5, lon 20.3 this is ((32490 - 3971) + 20) * 2 = 57078, against 57800 for
            // sw.
            v_zvalues.put((((32490 - (int) (this.lat > 0 ? this.lat + .9999 : this.lat - .9999) * 361)
                    + (int) (this.lon > 0 ? this.lon : 360 + this.lon)) * 2), "nw");
            v_zvalues.put((((32490 - (int) this.lat * 361)
                    + (int) ((this.lon > 0 ? this.lon : 360 + this.lon) + .9999)) * 2), "se");
            v_zvalues.put((((32490 - (int) (this.lat > 0 ? this.lat + .9999 : this.lat - .9999) * 361)
                    + (int) ((this.lon > 0 ? this.lon : 360 + this.lon) + .9999)) * 2), "ne");
            DataInputStream v_in = new DataInputStream((AFTrack.getAppContext()).getAssets().open("wgs84.bin",
                    AssetManager.ACCESS_RANDOM));
            Iterator<Entry<Integer, String>> v_iterator = ((Set<Entry<Integer, String>>) v_zvalues.entrySet())
                    .iterator();
            while (v_iterator.hasNext()) {
                Map.Entry<Integer, String> v_entry = v_iterator.next();
                // Bytes still to skip: target offset minus bytes already consumed. In the example,
                // nw at 57078 skips 57078, then ne at 57080 skips 0.
                v_counter = (v_entry.getKey()).intValue() - v_fpos + 0;
                v_in.skipBytes(v_counter);
                if (v_entry.getValue().equals("sw")) {
                    swHeight = v_in.readShort();
                } else if (v_entry.getValue().equals("se")) {
                    seHeight = v_in.readShort();
                } else if (v_entry.getValue().equals("nw")) {
                    nwHeight = v_in.readShort();
                } else if (v_entry.getValue().equals("ne")) {
                    neHeight = v_in.readShort();
                }
                // Accounts for the two bytes readShort consumed.
                v_fpos += v_counter + 2;
            }
            // a corner whose offset coincided with another one takes that corner's value
            if (!v_zvalues.containsValue("nw")) {
                // nw is filled before sw because sw's fallback reads nwHeight. With lat 10.0, nw
                // overwrote sw and ne overwrote se, so sw takes nw and se takes ne.
                nwHeight = neHeight;
            }
            if (!v_zvalues.containsValue("sw")) {
                swHeight = v_zvalues.containsValue("se") ? seHeight : nwHeight;
            }
            if (!v_zvalues.containsValue("se")) {
                seHeight = neHeight;
            }
            v_in.close();
            // Fraction of the longitude wrapped into 0..360: lon -20.3 gives -20.3 + 1 + 20 = 0.7,
            // the same as the fraction of 339.7.
            double x = this.lon < 0
                    ? this.lon + 1.0D - (int) this.lon : this.lon - (int) (this.lon >= 0 ? this.lon : 360 + this.lon);
            double y = Math.abs(this.lat - (int) this.lat);
            double xx = x * x;
            double yy = y * y;
            double xm = 1 - x;
            double ym = 1 - y;
            double xmm = xm * xm;
            double ymm = ym * ym;
            // At x = y = 0 every weight except swHeight's is zero, and at x = y = 1 only neHeight
            // remains, so the blend passes exactly through the corner samples.
            double fx0 = 3 - 2 * xm;
            double fy0 = 3 - 2 * ym;
            double fx1 = 3 - 2 * x;
            double fy1 = 3 - 2 * y;
            // blends the four grid values with cubic weights
            geoidOffset = ((swHeight * fx0 * fy0 * xmm * ymm) + (seHeight * fx1 * fy0 * xx * ymm) + (neHeight * fx1
                    * fy1 * xx * yy) + (nwHeight * fx0 * fy1 * xmm * yy)) / 100.f;
        } catch (Exception e1) {
            // the offset stays 0 when the grid cannot be read
        }
        // Runs after the catch too, so a failed read still sets the offset, to 0.
        this.context.altitudeOffset = geoidOffset;
    }
}
