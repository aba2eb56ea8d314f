/*
 * Adds a second label, a speed and an altitude to an item's label and formats them on one line,
 * showing speed only when above zero.
 */
package app.track;

public final class Position extends AbstractItem {
    public String label2 = "--";
    public double speed = 0.0;
    public double altitude = 0.0;

    @Override
    public final String toString() {
        if (speed > 0.0) {
            return String.format("%s, %s, %d kts, %d ft",
                    new Object[]{label, label2, (int) speed, (int) altitude});
        } else {
            return String.format("%s, %s, %d ft",
                    new Object[]{label, label2, (int) altitude});
        }
    }
}
