/*
 * Edits the vertex at the selected index of an AreaEditOverlay's path. Action 0 inserts a
 * midpoint, action 1 deletes the vertex, and any other code toggles a move mode. In move mode, the
 * first press centres the map on the vertex, and the second press moves the vertex to the map
 * centre. Cases that change the path clear the screen-point cache, and each case ends by
 * invalidating the map view and calling controller.release() to refresh the size text.
 */
package app.map5;

import android.graphics.Color;
import android.view.View;

import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;

import app.log.GeoPoint;
import app.log.GeoPoint2;
import app.track.TrackPoint;

public final class RouteEditClickListener implements View.OnClickListener
{
    public final int action;
    public final AreaEditOverlay controller;
    public final MapFragmentBase mapFragment;
    
    public RouteEditClickListener(AreaEditOverlay controller, MapFragmentBase mapFragment,  int action)
    {
        this.action = action;
        this.controller = controller;
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onClick(View view)
    {
            switch (this.action)
            {
            case 0:
                {
                    controller.moveMode = false;
                    controller.moveButton.setBackgroundColor(Color.TRANSPARENT);
                    Object currentPoint = controller.path.geoPoints.get(controller.selectedIndex);
                    Object referencePoint;
                    // The neighbour is the next vertex when the first one is selected, and the
                    // previous vertex otherwise. This case assumes the path has at least two
                    // vertices.
                    if (controller.selectedIndex == 0)
                            referencePoint = controller.path.geoPoints.get(controller.selectedIndex + 1);
                    else {
                            referencePoint = controller.path.geoPoints.get(controller.selectedIndex - 1);
                    }
                    // Inserting shifts indices, so the cached screen points are dropped and
                    // reprojected on the next draw.
                    controller.drawnCount = 0;
                    controller.path.screenPoints.clear();

                    // insert a new point halfway to the neighbour
                    double lat1 = ((TrackPoint)currentPoint).latitude;
                    double lat2 = ((TrackPoint)referencePoint).latitude;
                    // The midpoint is the plain average in degrees. For example, latitudes 10 and
                    // 12 give 11.
                    double midLat = lat1 + (lat2 - lat1) / 2.0D;

                    double lon1 = ((TrackPoint)currentPoint).longitude;
                    double lon2 = ((TrackPoint)referencePoint).longitude;
                    double midLon = lon1 + (lon2 - lon1) / 2.0D;


                    // The point is inserted between vertex 0 and vertex 1 when the first vertex is
                    // selected. Otherwise it goes in at selectedIndex, before the selected vertex,
                    // so selectedIndex then refers to the new midpoint.
                    controller.path.addPoint(controller.selectedIndex == 0 ? 1 : controller.selectedIndex, new GeoPoint(midLat, midLon));

                    MapView mapView = MapFragmentBase.mapView;
                    if (mapView != null)
                    {
                            mapView.invalidate();
                    }

                    controller.release();
                    break;
                }
            case 1:
                {
                    // Removal is refused while two or fewer screen points are cached.
                    if (controller.path.screenPoints.size() <= 2)
                        break;
                    controller.moveMode = false;
                    controller.moveButton.setBackgroundColor(Color.TRANSPARENT);
                    controller.path.removePoint(controller.selectedIndex);

                    // When the deleted vertex was the last one, the selection moves back by one.
                    // For example, with five cached points and index 4 selected, the selection
                    // becomes 3.
                    if (controller.selectedIndex == controller.path.screenPoints.size())
                    {
                        controller.selectedIndex -= 1;
                    }
                    MapView mapView = MapFragmentBase.mapView;
                    if (mapView != null)
                    {
                            mapView.invalidate();
                    }

                    controller.release();
                    break;
                }
                default:
                {
                if (controller.moveMode)
                {   
                    
                    controller.moveMode = false;
                    view.setBackgroundColor(Color.TRANSPARENT);

                    RouteBuffer path = controller.path;
                    int selectedIndex = controller.selectedIndex;
                    MapFragmentBase mapFragment = this.mapFragment;
                    mapFragment.getClass();

                    // The vertex is moved to the current map centre, where the user has panned it.
                    // The cache is then cleared and the projection offset is reset, so everything
                    // is drawn again from the new positions.
                    path.movePoint(selectedIndex, MapFragmentBase.getMapCenter());

                    controller.path.screenPoints.clear();
                    controller.drawnCount = 0;
                    controller.projection.setOffset(0, 0);

                    MapView mapView = MapFragmentBase.mapView;

                    if (mapView != null)
                    {
                        mapView.invalidate();
                    }
                }
                else
                {
                    // The black background marks move mode. Centring the map on the vertex means
                    // that panning the map chooses its new position.
                    controller.moveMode = true;
                    view.setBackgroundColor(Color.BLACK);

                    GeoPoint geoPoint = new GeoPoint((GeoPoint2)controller.path.points.get(controller.selectedIndex));
                    this.mapFragment.centerOnPoint(geoPoint);

                    MapView mapView = MapFragmentBase.mapView;
                    if (mapView != null)
                    {
                            mapView.invalidate();
                    }

                }

                controller.release();
                    break;
                }
            }
    }
}
