/*
 * Base for numeric quantities with a unit label: the value is held as a double, exposed through
 * the Number conversions, compared and ordered by value alone, and printed with two decimals and
 * the unit.
 */
package app.units;

import java.util.Locale;

public abstract class Measure extends Number implements Comparable {

	public boolean valid = true;

	public String unit;
	public double value;

	/**
	 * setValue runs before unit is assigned, so a subclass override executes during construction
	 * and sees unit as null.
	 */
	public Measure(String unit, double value) {
		this.setValue(value);
		this.unit = unit;
	}

	public double getValue() {
		return this.value;
	}

	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * A non-Measure argument compares as 0, and the unit is ignored, so 1.0 KTS and 1.0 degree
	 * compare as equal.
	 */
	public final int compareTo(Object other) {
		int ret = 0;
		
		if (other instanceof Measure) {
			Measure m = (Measure)other;
			if (this.value != m.value) {
				ret = this.value > m.value ? 1 : -1;
			}
		}
		
		return ret;
	}

	public final double doubleValue() {
		return this.value;
	}

	/**
	 * Neither unit nor valid takes part in equality.
	 */
	public final boolean equals(Object other) {
		boolean ret = false;
		
		if (other instanceof Measure) {
			Measure m = (Measure)other;
			ret = (this.value == m.value);
		}
		
		return ret;
	}

	public int hashCode() {
		// 0.0 and -0.0 are equal under equals, so they must share a hash
		return this.value == 0.0 ? 0 : Double.valueOf(this.value).hashCode();
	}

	public final float floatValue() {
		return Double.valueOf(this.value).floatValue();
	}

	public final int intValue() {
		return Double.valueOf(this.value).intValue();
	}

	public final long longValue() {
		return Double.valueOf(this.value).longValue();
	}

	/**
	 * For example, value 3.14159 with unit "KTS" prints "3.14 KTS".
	 */
	public final String toString() {
		return String.format(Locale.US, "%.02f %s", getValue(), unit);
	}
	

}
