/*
 * Pairs a name with a number and sorts ascending by value, using name order when the values tie.
 */
package app.track;

public final class NamedValue implements Comparable {
    public final String name;
    public final double value;

    public NamedValue(String name, double value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final int compareTo(Object obj) {
        NamedValue namedValue = (NamedValue) obj;
        if (this.value > namedValue.value) {
            return 1;
        }
        // NaN values fail both tests, so they also sort by name.
        return this.value < namedValue.value ? -1 : this.name.compareTo(namedValue.name);
    }
}
