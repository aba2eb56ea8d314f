/*
 * Holds one OpenStreetMap note and renders it as HTML: position, creation date, then each stored
 * html line, each followed by a line break.
 */
package app.track;

import android.graphics.Point;

import com.brinotor.android.nms.NMSGeoObject;

import java.util.ArrayList;

public final class OsmNote {
	public String date;
	public final ArrayList htmlLines = new ArrayList();
	public long timestamp;
	public double latitude;
	public double longitude;
	public Point point = new Point();
	public NMSGeoObject geoObject = null;

	/**
	 * Format a text string (HTML) for display
	 */
	@Override
	public String toString() {
		StringBuilder infoString = new StringBuilder();

		infoString.append(latitude).append(", ").append(longitude).append("<br/>\n");
		infoString.append(date).append("<br/>\n");

		// htmlLines is untyped, so entries are cast to String while iterating; a null date is
		// appended as the text null.
		for (String s : (ArrayList<String>) htmlLines) {
			infoString.append(s).append("<br/>\n");
		}

		return infoString.toString();
	}
}
