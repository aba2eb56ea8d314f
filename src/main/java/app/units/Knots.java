/*
 * Speed measure tagged with the unit "KTS"; clone builds a new instance with the same value.
 */
package app.units;

public final class Knots extends Measure {

	public Knots(double value) {
		super("KTS", value);
	}
	
	public final Object clone() {
		return new Knots(this.value);
	}
	

}
