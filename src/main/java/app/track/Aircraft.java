/*
 * Holds the latest reported state of one aircraft and renders it as an HTML fragment whose flight
 * entry is a link built from the flight string.
 */
package app.track;

import android.graphics.Point;

public final class Aircraft{
    public String icao, flight;
    public int altitude, speed, heading;
    public double latitude, longitude;
    public Point position;
    /**
     * CleanupTask mode 0 drops the aircraft once more than 60000 ms have passed since this
     * millisecond time.
     */
    public long lastSeen;

    /**
     * icao stays null and lastSeen stays 0 until set, so an aircraft never stamped is pruned on
     * the next cleanup pass.
     */
    public Aircraft() {
        this.flight = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.altitude = 0;
        this.speed = 0;
        this.heading = 0;
        this.position = new Point();
    }

    @Override
    public String toString() {
        return "Air craft <br/>ICAO " + icao + "<br/>" +
                "Flight <a href='https://planefinder.net/flight/" + flight + "'>" + flight + "</a><br/>" +
                "Heading " + heading + "\u00B0<br/>" +
                "Speed " + speed + " kts<br/>" +
                "Altitude " + altitude + " ft<br/>";
    }
}
