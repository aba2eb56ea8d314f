/*
 * Base holder pairing a text label with a numeric value, both defaulted.
 */
package app.track;

public abstract class AbstractItem {
    public String label = "";
    public double value = 0.0D;
}
