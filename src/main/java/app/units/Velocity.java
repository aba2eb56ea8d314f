/*
 * Builds its superclass from the constant 1, a Knots speed and an Angle in degrees; the static
 * block creates one discarded instance when the class loads.
 */
package app.units;

import android.support.v4.media.p_2;

public class Velocity extends p_2 {

	static {
		new Velocity(0, 0);
	}

	public Velocity(double degrees, double speed) {
		super(1, new Knots(speed), new Angle(degrees));
	}
	

}
