/*
 * Runs a single zoom step of a MapView off the calling thread when started: mode 0 zooms out, and
 * every other mode zooms in.
 */
package de.dortetia.aftrack.display.views;

public final class MapRedrawThread extends Thread {
    public final int mode;
    public final MapView mapView;

    public MapRedrawThread(MapView mapView, int mode) {
        super();
        this.mode = mode;
        this.mapView = mapView;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                this.mapView.zoomOut();
                break;
            default:
                this.mapView.zoomIn();
        }
    }
}
