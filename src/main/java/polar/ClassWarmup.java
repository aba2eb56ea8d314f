/*
 * Constructing a ClassWarmup creates Knots, Velocity, Reading and Angle values and two one-slot
 * DoubleBuffers, and keeps none of them; the class has no fields or other methods.
 */
package polar;

import java.nio.DoubleBuffer;

import app.units.Angle;
import app.units.Knots;
import app.units.Reading;
import app.units.Velocity;

public final class ClassWarmup
{

	// Creates one of each value object and discards them
	public ClassWarmup()

	{
		Knots wind = new Knots(0.);
		Velocity v = new Velocity(0., 0.);
		Reading reading = new Reading(wind, v);

		Knots tws = new Knots(0.);
		Angle twa = new Angle(0.);

		tws = new Knots(0.);
		twa = new Angle(0.);

		Knots bs = new Knots(0.);
		Angle bd = new Angle(0.);

		DoubleBuffer buf = DoubleBuffer.allocate(1);
		DoubleBuffer b = DoubleBuffer.allocate(1);
		Angle ang = new Angle(0.);
		ang.valid = false;
	}
}
