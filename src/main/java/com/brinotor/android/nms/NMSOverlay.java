package com.brinotor.android.nms;

public abstract class NMSOverlay {
    protected NMSMapView map;

    /**Title for base class
     *
     */
    protected String title;

    /**ZIndex for base class
     *
     */
    protected int zIndex;

    public NMSOverlay() {
    }

    /**
     * @return map object.
     */
    public NMSMapView getMap() {
        return map;
    }

    /**
     * @return marker title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Used to retrieve the rendering order.
     *
     * @return The rendering order relative to other overlays.
     */
    public int getZIndex() {
        return zIndex;
    }

    /**
     * Links the overlay with a map, removing it from the previous one.
     *
     * @param mapView
     */
    public void setMap(NMSMapView mapView) {
        // The overlay leaves the old map before it joins the new one, so it is never added to two
        // maps. Passing null only detaches it.
        if (map != null) {
            map.removeOverlay(this);
        }
        // The map is assigned before addOverlay runs, so getMap already returns the new view
        // during that call.
        map = mapView;
        if (mapView != null) {
            mapView.addOverlay(this);
        }
    }

    public abstract void setTitle(String title);

    /**
     * @param index
     */
    public abstract void setZIndex(int index);
}
