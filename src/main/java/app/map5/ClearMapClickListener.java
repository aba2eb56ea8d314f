/*
 * Saves the points collected by a CalibrationOverlay as the point list of one map, then closes the
 * calibration panel and resets map state and zoom.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.track.DatabaseAccess;

import java.util.ArrayList;

public final class ClearMapClickListener implements View.OnClickListener {
    public final CalibrationOverlay owner;
    public final long mapId;
    public final MapFragmentBase mapFragment;

    public ClearMapClickListener(CalibrationOverlay owner, long mapId, MapFragmentBase mapFragment) {
        this.owner = owner;
        this.mapId = mapId;
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onClick(View view) {
        // The owner's list object itself becomes the map's segments, so later changes to that list
        // show in the map as well.
        ArrayList arrayList = owner.points;
        MapInfo findMap = MapManager.findMap(mapId);
        // If no map has this id, the database is left unchanged but the panel is still closed
        // below.
        if (findMap != null) {
            findMap.offsetY = 0;
            findMap.tileWidth = 0;
            findMap.segments = arrayList;
            findMap.dataLevel = arrayList.size();
            findMap.dataLevel = arrayList.size();
            ((DatabaseAccess) MapManager.database.delegate).delete2(MapPoint.CONTENT_URI, "map_id=" + mapId);
            for (int i = 0; i < findMap.dataLevel; i++) {
                MapManager.database.insertMapPoint((MapPoint) findMap.segments.get(i));
            }
            if (arrayList.size() >= 2) {
                findMap.active = true;
            } else {
                findMap.active = false;
            }
            MapManager.saveMap(findMap);
        }
        owner.mapImage = null;
        owner.buttonPanel.setVisibility(View.INVISIBLE);
        AFTrack.mapState = 0;
        AFTrack.setMapZoom(0);
        this.mapFragment.updateButtonVisibility();
    }
}
