/*
 * Holds a direction and speed and, on toString, prints them below the current wall-clock time:
 * direction with one decimal and a degree-M suffix, speed with one decimal in knots.
 */
package app.nav;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class NavSnapshot {

	public final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public boolean flag;
	public double direction = 0.;
	public double speed = 0.;

	public String toString() {
		return "Time " + dateFormat.format(new Date(System.currentTimeMillis())) + "\n"
				+ "Direction " + String.format("%3.1f\u00b0M", direction) + "\n"
				+ "Speed " + String.format("%3.1f", speed) + " kts\n";
	}
}
