package app.track;

public final class NamedValue implements Comparable {
    public final String name;
    public final double value;

    public NamedValue(String str, double d) {
        this.name = str;
        this.value = d;
    }

    @Override
    public final int compareTo(Object obj) {
        NamedValue namedValue = (NamedValue) obj;
        double d = this.value;
        double d2 = namedValue.value;
        if (d > d2) {
            return 1;
        }
        return d < d2 ? -1 : this.name.compareTo(namedValue.name);
    }
}
