/*
 * Pairs a Knots speed with a Velocity direction, while the Velocity superclass itself is built
 * with zero direction and zero speed.
 */
package app.units;

public final class Reading extends Velocity {

	public final Knots speed;
	public final Velocity velocity;

	public Reading(Knots speed, Velocity dir) {
		super(0, 0);
		this.speed = speed;
		this.velocity = dir;		
	}
	

}
