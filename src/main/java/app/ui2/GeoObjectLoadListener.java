/*
 * Completion callback that, once the geo object behind an OsmNote has loaded, asks the map
 * fragment to show the current chart for that note.
 */
package app.ui2;

import com.brinotor.android.nms.NMSGeoObject;

import app.track.OsmNote;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class GeoObjectLoadListener
    implements NMSGeoObject.OnCompleteListener
{
    public final OsmNote item;
    public final MapFragmentBase mapFragment;

    @Override
    public void onComplete()
    {
        int viewMode = MapFragmentBase.viewMode;
        mapFragment.showCurrentChart(item);
    }

    public GeoObjectLoadListener(MapFragmentBase mapFragment, OsmNote item)
    {
        this.mapFragment = mapFragment;
        this.item = item;
    }
}
