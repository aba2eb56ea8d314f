/*
 * A plain View whose onDraw hands the canvas to an OverlayBase supplied through setMapContainer.
 */
package de.dortetia.aftrack.display.views;

import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.map5.OverlayBase;

/**
 * View encapsulation for map container.
 */
public final class MapContainerView extends View {
    public OverlayBase mapContainer;

    public MapContainerView(FragmentActivity activity) {
        super(activity);
    }

    public void setMapContainer(OverlayBase mapContainer) {
        this.mapContainer = mapContainer;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setMapContainer is called, only the default View drawing runs.
        if (mapContainer != null) {
            mapContainer.drawOverlay(canvas, this);
        }
    }
}
