/*
 * Holds a map fragment, a note and a text until a geo object reports completion, then shows the
 * tide chart for that note with that text.
 */
package app.ui2;

import com.brinotor.android.nms.NMSGeoObject;

import de.dortetia.aftrack.display.MapFragmentBase;
import app.track.OsmNote;

public final class GeoCompleteListener implements NMSGeoObject.OnCompleteListener
{

	public final MapFragmentBase mapFragment;
	public final OsmNote target;
	public final String text;

	public GeoCompleteListener(MapFragmentBase mapFrg, OsmNote target2, String txt) {
		this.mapFragment = mapFrg;
		this.target = target2;
		this.text = txt;
	}

	@Override
	public void onComplete() {
		mapFragment.showTideChart(target, text);
	}
}
