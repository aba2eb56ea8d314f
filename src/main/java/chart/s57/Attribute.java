package chart.s57;

/**
 * One attribute value of a feature: Long for enumerated and integer attributes, Double for float
 * attributes, String for lists ("2,6") and text.
 */
public final class Attribute {
	public Object value;

	public Attribute(Object value) {
		this.value = value;
	}
}
