/*
 * Angle in degrees whose setter wraps negative inputs into [0, 360) and marks inputs at or below
 * -720 as invalid with value 0.
 */
package app.units;

public final class Angle extends Measure {

	static {
		new Angle(0);
	}
	
	public Angle(double degrees) {
		super("\u00B0", 0);
		setValue(degrees);
	}
	

	public final double getValue() {
		return this.value;
	}

	/**
	 * Examples: -30 becomes 330, and -400 becomes 320 after two additions; values of 0 or more are
	 * kept as given, even above 360.
	 */
	public final void setValue(double value) {
		this.value = value;
		if (value < 0) {
			if (value > -720) {
				while (this.value < 0) {
					this.value += 360;
				}
			} else {
				this.value = 0;
				this.valid = false;
			}
		}
	}

	public final Object clone() {
		Measure clone = new Angle(this.value);
		clone.valid = this.valid;
		clone.unit = this.unit;
		return clone;
	}
	

}
