/*
 * Handles spinner selections in two roles chosen by mode. In mode 0 it copies the picked dropdown
 * text into an EditText. In any other mode it applies a route-node command to the RouteOverlay's
 * selected node: delete, center-lock and move, set node mode, or reverse the route. Most commands
 * reset the command spinner to entry 0. Each non-zero-mode selection ends by calling release() on
 * the overlay and invalidating the map view.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.log.GeoPoint2;
import app.log.GeoPoint;
import app.map5.RouteOverlay;
import app.map5.RouteTrack;
import app.track.TrackPoint;

import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.Collections;

/**
 * SpinnerSelectionListener
 *
 * Item selection listener for spinners.
 * Mode 0 copies a dropdown entry into a text field; any other mode handles
 * route-node operations (delete, move, toggle node mode, reverse route).
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    /**
     * 0 selects the text-copy role; any other value selects the route-node command role.
     */
    public final int mode;
    /**
     * Cast to RouteOverlay in the route-node role.
     */
    public final Object target;
    /**
     * An ArrayAdapter of strings in mode 0, and the MapFragmentBase used for centering in the
     * route-node role.
     */
    public final Object container;
    /**
     * The EditText that receives text in mode 0. Otherwise the LinearLayout panel hidden by
     * onNothingSelected.
     */
    public final View view;

    /**
     * The first argument is stored as target and the second as container, so the parameter names
     * are swapped relative to the fields.
     */
    public SpinnerSelectionListener(Object container, Object val, View view, int mode) {
        this.mode = mode;
        this.target = container;
        this.container = val;
        this.view = view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        switch (mode) {

        // ── Set text from dropdown selection, skipping separator entries ──
        case 0:
            ArrayAdapter adapter = (ArrayAdapter) container;
            // Entries containing "---" act as separators and leave the text unchanged. The item
            // must be a String or the cast throws.
            if (!((String) adapter.getItem(position)).contains("---"))
                ((EditText) view).setText((CharSequence) adapter.getItem(position));
            return;
        }

        // Position 1 deletes the selected node only when the route has more than two segments. It
        // removes the same index from segments, points and nodes so the three lists stay aligned.
        if (position == 1) {
            if (((RouteOverlay) target).routeLayer.segments.size() > 2) {
                RouteOverlay overlay = (RouteOverlay) target;
                RouteTrack track = overlay.routeLayer;
                int index = overlay.selectedIndex;
                track.segments.remove(index);
                track.points.remove(index);
                track.nodes.remove(index);
                // When the first node is deleted, lastPoint is taken from the new first segment.
                if (index == 0)
                    track.lastPoint = (Point) track.segments.get(0);

                // After deleting the last node the index would point past the end. For example,
                // with 4 segments and index 3 deleted, the size becomes 3 and the index moves back
                // to 2.
                if (((RouteOverlay) target).selectedIndex == ((RouteOverlay) target).routeLayer.segments.size())
                    ((RouteOverlay) target).selectedIndex--;
            }
            ((RouteOverlay) target).add_wpt_action.setSelection(0);
        } else if (position == 2) {
            // Position 2 toggles a center lock. The first press centers the map on the selected
            // node and darkens the item. The second press writes the map center into that node,
            // clears segments and drawnCount, and zeroes the projection offset.
            if (!((RouteOverlay) target).centerLocked) {
                ((RouteOverlay) target).centerLocked = true;
                selectedView.setBackgroundColor(Color.BLACK);

                ((MapFragmentBase) container).centerOnPoint(new GeoPoint((GeoPoint2) ((RouteOverlay) target).routeLayer.points.get(((RouteOverlay) target).selectedIndex)));
            } else {
                ((RouteOverlay) target).centerLocked = false;
                selectedView.setBackgroundColor(Color.TRANSPARENT);

                ((RouteOverlay) target).routeLayer.updatePoint(((RouteOverlay) target).selectedIndex, MapFragmentBase.getMapCenter());
                ((RouteOverlay) target).routeLayer.segments.clear();
                ((RouteOverlay) target).drawnCount = 0;
                ((RouteOverlay) target).projection.setOffset(0, 0);
                ((RouteOverlay) target).add_wpt_action.setSelection(0);
            }
        } else if (position == 3 && ((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode != 0) {
            ((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode = 0;
            ((GeoPoint2) ((RouteOverlay) target).routeLayer.points.get(((RouteOverlay) target).selectedIndex)).mode = 0;
            ((RouteOverlay) target).add_wpt_action.setSelection(0);
        } else if (position == 3 || position == 4) {
            // Position 3 reaches here only when the node's mode is already 0, and sets it to 1.
            // Position 4 flips a node to 2, or from 2 back to 1, so modes 0 and 1 both become 2.
            if (position == 4) {
                // The first and last nodes never receive mode 2; position 4 leaves them unchanged.
                if (((RouteOverlay) target).selectedIndex != 0 && ((RouteOverlay) target).selectedIndex != ((RouteOverlay) target).routeLayer.nodes.size() - 1) {
                    if (((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode != 2) {
                        ((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode = 2;
                        ((GeoPoint2) ((RouteOverlay) target).routeLayer.points.get(((RouteOverlay) target).selectedIndex)).mode = 2;
                    } else {
                        ((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode = 1;
                        ((GeoPoint2) ((RouteOverlay) target).routeLayer.points.get(((RouteOverlay) target).selectedIndex)).mode = 1;
                    }
                }
            } else {
                ((TrackPoint) ((RouteOverlay) target).routeLayer.nodes.get(((RouteOverlay) target).selectedIndex)).pointMode = 1;
                ((GeoPoint2) ((RouteOverlay) target).routeLayer.points.get(((RouteOverlay) target).selectedIndex)).mode = 1;
            }
            ((RouteOverlay) target).add_wpt_action.setSelection(0);
        } else if (position == 5) {
            // Points and nodes are reversed together under the route layer's lock so they keep
            // matching indices. drawnCount is reset to 0 afterwards.
            synchronized (((RouteOverlay) target).routeLayer) {
                Collections.reverse(((RouteOverlay) target).routeLayer.points);
                Collections.reverse(((RouteOverlay) target).routeLayer.nodes);

                ((RouteOverlay) target).drawnCount = 0;
            }

            ((RouteOverlay) target).add_wpt_action.setSelection(0);
        }

        ((RouteOverlay) target).release();

        // Redraws only when a map view exists.
        if (MapFragmentBase.mapView != null)
            MapFragmentBase.mapView.invalidate();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Mode 0 ignores an empty selection. Other modes hide the route-node panel with INVISIBLE,
        // which keeps its layout space.
        switch (mode) {

        case 0:
            return;

        // ── Hide the route-node panel ─────────────────────────────────────
        }

        ((LinearLayout) view).setVisibility(View.INVISIBLE);
    }
}
