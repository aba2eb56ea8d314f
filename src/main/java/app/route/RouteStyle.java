package app.route;

/**
 * Distance-ring unit chosen in the open distance-ring dialog: 0 metres, 1 feet. The radio
 * listener changes it while the dialog is open and the seek-bar labels read it.
 */
public final class RouteStyle {
    public int unit;

    public RouteStyle(int unit) {
        this.unit = unit;
    }
}
