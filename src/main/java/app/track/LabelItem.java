/*
 * Plain holder pairing a kind number with a text label.
 */
package app.track;

public final class LabelItem {
    public int kind;
    public String text;
}
