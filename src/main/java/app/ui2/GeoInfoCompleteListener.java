/*
 * Completion callback for a geo object lookup. It builds a small HTML snippet from the object's
 * details and shows it in the map fragment's HTML dialog.
 */
package app.ui2;

import com.brinotor.android.nms.NMSGeoObject;

import app.track.OsmNote;
import de.dortetia.aftrack.display.MapFragmentBase;

import java.util.Map;

public final class GeoInfoCompleteListener
    implements NMSGeoObject.OnCompleteListener
{

    public final MapFragmentBase mapFragment;
    public final OsmNote item;

    public void onComplete()
    {
        String html="";
        String ret = "no info";
        String name="";
        
        // Only the Name and Description entries are used, and other keys are skipped.
        for(Map.Entry entry : item.geoObject.getDetails().entrySet())
        {
            int viewMode = MapFragmentBase.viewMode;
            if(((String)entry.getKey()).equals("Name"))
            {
            	name="<h3>" + entry.getValue() + "</h3>\n";
                continue;
            }
            if(((String)entry.getKey()).equals("Description"))
            	ret = "<p>" + entry.getValue() + "</p>\n";
        }
        // Nothing is shown unless a Name entry exists. Without a Description entry the body reads
        // "no info".
        if(!name.isEmpty()){
        	html=name+ret;
     		mapFragment.showHtmlDialog(null, html);
    	
        }
    }

    public GeoInfoCompleteListener(MapFragmentBase mapFragment, OsmNote item)
    {
        this.mapFragment = mapFragment;
        this.item = item;
    }
}
