/*
 * Record of one flight entry with its codes, altitude, heading, note and screen point, plus the
 * content URI for this data.
 */
package app.track;

import android.graphics.Point;
import android.net.Uri;

public final class FlightRecord {

    public static final Uri dataUri = Uri.parse("content://org.example.trackapp.lite/nvdata");
    /**
     * kind is 2 when built by the detailed constructor and 1 when built by the empty one.
     */
    public final int kind;
    public int altitude, heading;
    public String icao, flight, callsign, note;
    public long rowId;
    public Point position;

    public FlightRecord(String icao, String callsign, int altitude, int heading, String note) {
        this.position= new Point();
        // rowId starts at -1 until a row id is assigned.
        this.rowId= -1;
        this.icao = icao;
        this.flight = "";
        this.callsign = callsign;
        this.altitude = altitude;
        this.heading = heading;
        this.note = note;
        this.kind= 2;
    }

    public FlightRecord() {
        this.position= new Point();
        this.rowId= -1;
        this.kind= 1;
    }
}
