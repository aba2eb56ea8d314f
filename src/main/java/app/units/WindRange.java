/*
 * Holds two doubles that act either as a min/max range or as a direction and a speed in knots,
 * with model recording which constructor was used. The no-argument form starts with direction +∞
 * and speed −∞, so the first include sets both. The two-argument form normalizes the direction and
 * turns a negative speed into a reversed direction.
 */
package app.units;

public final class WindRange {

	public final static int MODEL_FULL = 1;
	public final static int MODEL_POLY = 2;
	public double direction = Double.POSITIVE_INFINITY;
	public double speed = Double.NEGATIVE_INFINITY;
	public final int model;

	public WindRange() {
		this.model = MODEL_FULL;
		this.reset();
	}

	public WindRange(double dir, double spd) {
		this.model = MODEL_POLY;
		this.direction = 0;
		this.speed = 0;
		normalizeDirection(dir);
		setSpeed(spd);
	}

	public final void reset() {
		this.direction = Double.POSITIVE_INFINITY;
		this.speed = Double.NEGATIVE_INFINITY;
	}

	public final void setDirectionAndSpeed(double dirMin, double dirMax) {
		// An inverted finite pair resets both fields, while a pair with an infinite bound is
		// stored as given.
		if ((dirMin > dirMax) && !Double.isInfinite(dirMax) && !Double.isInfinite(dirMin)) {
			this.reset();
		} else {
			this.direction = dirMin;
			this.speed = dirMax;
		}
	}

	public final void normalizeDirection(double dir) {
		// wrap into the range [0, 360)
		int multiples = (((int)dir) / 360) * 360;
		dir -= multiples;
		if (dir < 0) {
			dir += 360;
		}
		this.direction = dir;
	}

	public final void setSpeed(double spd) {
		// if speed is below zero, reverse direction by 180°
		if (spd < 0) {
			normalizeDirection(direction - 180);
			this.speed = 0 - spd; // abs value
		} else {
			this.speed = spd;
		}
		
	}

	public final void include(double dir) {
		// Widens the range so that it covers dir, with direction as the low end and speed as the
		// high end.
		if (dir < this.direction) {
			this.direction = dir;
		}
		if (dir > this.speed) {
			this.speed = dir;
		}
	}

	public final String toString() {
		switch (this.model) {
			case MODEL_FULL:
				// The range form prints Object's default text, with no values.
				return super.toString();
			case MODEL_POLY:
				return String.format("dir %3.1f°  speed %3.1f kn", direction, speed);
			default:
				return super.toString();
		}

	}
	
}
