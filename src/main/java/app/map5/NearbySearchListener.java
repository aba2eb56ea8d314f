/*
 * Handles the end of a geo-object search and shows one result on the map fragment. Results are
 * cached in MapManager.listeners as OsmNote entries, each holding a position, its source object
 * and a timestamp. When a tide or current search ends while cached entries of the same kind are
 * under about an hour old, the cached entry nearest the map centre is shown instead of the new
 * results. Otherwise the cache is refilled from the new list and its first entry is shown, or a
 * "no data" toast appears when the list is empty.
 */
package app.map5;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSGeoObject;
import com.brinotor.android.nms.NMSGeoObjectCurrent;
import com.brinotor.android.nms.NMSGeoObjectTide;
import com.brinotor.android.nms.BrinotorMobileServices;

import de.dortetia.aftrack.AFTrack;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoPoint;
import app.log.Log2;
import app.track.MapManager;
import app.track.OsmNote;

public final class NearbySearchListener implements BrinotorMobileServices.OnSearchWithStatusListListener
{
    public final MapOverlayView owner;

    public NearbySearchListener(MapOverlayView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onSearchWithStatus(NMSEnum.NMSGeoObjectSearchStatus nmsGeoObjectSearchStatus, List list)
    {
        // Earlier statuses are ignored; only the end status does any work.
        if (nmsGeoObjectSearchStatus.compareTo(NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd) == 0)
        {
            CopyOnWriteArrayList notes = MapManager.listeners;
            // With no cache yet, a fresh list is made and the reuse check is skipped, so the new
            // results fill it.
            if (notes == null)
                notes = new CopyOnWriteArrayList();
            else
            if (((List) (list)).size() > 0)
            {
                int j = -1;
                Object obj = list.get(0);
                int i = j;
                // The kind comes from the first result only: 1 for tides, 2 for currents, and -1
                // for anything else, which never reuses the cache.
                if ((obj instanceof NMSGeoObjectTide))
                    i = 1;
                if ((obj instanceof NMSGeoObjectCurrent))
                    i = 2;
                if (notes.size() > 0)
                {
                    // cached results of the same kind are reused while they are recent
                    obj = (OsmNote)notes.get(0);
                    // Reuse needs the first cached entry to be of the same kind and under 3600024
                    // ms old, which is just over one hour.
                    if (i == 1 && (((OsmNote) (obj)).geoObject instanceof NMSGeoObjectTide) || i == 2 && (((OsmNote) (obj)).geoObject instanceof NMSGeoObjectCurrent))
                        if (System.currentTimeMillis() - ((OsmNote) (obj)).timestamp < 3600024L)
                        {
                            int k = Integer.MAX_VALUE;
                            j = -1;
                            // This finds the smallest distance to the centre; the strict < keeps
                            // the earliest entry on ties.
                            for (i = 0; i < notes.size();)
                            {
                                OsmNote osmnote = (OsmNote)notes.get(i);
                                int l = owner.centerPoint.distanceTo(new GeoPoint(osmnote.latitude, osmnote.longitude));
                                int i1 = j;
                                if (l < k)
                                {
                                    i1 = i;
                                    k = l;
                                }
                                i++;
                                j = i1;
                            }

                            if (j != -1)
                            {
                                owner.fragment.onGeoObjectClicked((OsmNote)notes.get(j));
                                return;
                            }
                        }
                }
            }
            // The existing list object is cleared in place, refilled, and then stored back into
            // MapManager.listeners.
            notes.clear();
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                NMSGeoObject geoObject = (NMSGeoObject)iterator.next();
                OsmNote note = new OsmNote();
                note.latitude = geoObject.getPosition().getLatitude();
                note.longitude = geoObject.getPosition().getLongitude();
                note.geoObject = geoObject;
                note.timestamp = System.currentTimeMillis();
                notes.add(note);
            }

            MapManager.listeners = notes;
            if (notes.size() > 0)
            {
                owner.fragment.onGeoObjectClicked((OsmNote)notes.get(0));
                return;
            } else
            {
                Log2.showToast(AFTrack.getAppContext(), "no data");
                return;
            }
        } else
        {
            return;
        }
    }
}
