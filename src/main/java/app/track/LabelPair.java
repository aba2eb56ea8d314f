/*
 * A mutable pair of strings: a primary and a secondary label.
 */
package app.track;

public final class LabelPair
{
	public String primary;
	public String secondary;
}
