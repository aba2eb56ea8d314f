/*
 * Holds the latest decoded AIS data for one target together with its drawing state, and renders it
 * as HTML info text. toString picks a header and body by msgType, then adds bearing and distance
 * from the own position, a CPA line, and the report time with its age. Rendering has a side
 * effect: it calls AisShipStore.computeCpa with this object and the map settings.
 */
package app.track;

import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;

import app.log.GeoFormat;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;
import java.util.Date;

import util.StringUtils;

public final class ShipInfo {
	public int msgType;				/* AIS message type */
	public int dataType;
	public String mmsi = "";
	public long timestamp;

	public String shipName = "";
	public String callsign = "";
	public String imo = "";			/* International Maritime Organization Number */
	public String destination = "";
	public double latitude;
	public double longitude;
	public double altitude;			/* meters */
	public double speed;			/* knots */
	public double heading = 511;	/* degrees, above 360 = not available */
	public double course;			/* degrees */
	public int specialManeuver = -128;
	public int navStatus;			/* 0..15 */
	public int toBow;				/* meters, antenna to bow */
	public int toStern;			/* meters, antenna to stern */
	public int toPort;				/* meters, antenna to port side */
	public int toStarboard;		/* meters, antenna to starboard side */
	public int length;				/* meters */
	public int width;				/* meters */
	public int draught;				/* decimeters */
	public int shipType;
	public String text = "";
	public String weatherInfo = "";
	public double rateOfTurn;		/* weather reports: wind direction, degrees */
	public double trueHeading;		/* weather reports: wind speed, knots */
	public long eta;				/* Estimated Time of Arrival */
	/**
	 * These defaults keep the CPA line hidden until a positive tcpa is present.
	 */
	public double cpa = 100;		/* Closest point of approach, nm */
	public double tcpa = -100;		/* Time to CPA, hours */

	public int sequence;

	public final Location location = new Location("AIS");
	public Point screenPoint = new Point();
	public boolean selected;
	public final Path trail = new Path();
	
	public int sourceId;
	public final ArrayList history = new ArrayList();
	public int vindex;				/* next history point the overlay adds to trail */
	public double minDistance = 9999;
	/**
	 * Semi-transparent blue in Android ARGB form.
	 */
	public int trailColor = 0x880000ff;
	public int routeFlag;
	public boolean offPosition;
	public boolean virtualAid;

	/**
	 * Format an info string (HTML) for display
	 */
	@Override
	public String toString() {
		StringBuilder infoString = new StringBuilder();

		//--- Header ---

		switch (msgType) {
		case 4:		// AIS Base Station Report
			infoString.append("Base Station   -- ");
			infoString.append(AisShipStore.mmsiCountry(mmsi)).append("<br/>");
			break;

		case 8:		// Binary Message
			infoString.append("MMSI ").append(mmsi);
			infoString.append("<br/>Weather   -- ");
			String name = AisShipStore.mmsiCountry(mmsi);
			infoString.append(name).append("<br/>");
			infoString.append(weatherInfo).append("<br/>");
			break;

		case 14:	// Safety-Related Broadcast Message
			infoString.append("Safety Message ").append(mmsi);
			infoString.append("  -- ").append(AisShipStore.mmsiCountry(mmsi));
			infoString.append("<br/>Text: ").append(htmlText(text)).append("<br/>");
			break;

		case 21:	// Aids to Navigation Report
			infoString.append("MMSI ").append(mmsi);
			infoString.append("<br/>Aid of Nav.   -- ");
			infoString.append(AisShipStore.mmsiCountry(mmsi)).append("<br/>");
			infoString.append(AisShipStore.shipTypeName(shipType)).append("<br/>");

			if (offPosition) {
				infoString.append("Caution: off position<br/>");
			}

			if (virtualAid) {
				infoString.append("Caution: Virtual element<br/>");
			}
			break;

		// Type 9 shows course, speed and altitude instead of vessel details.
		case 9:
			infoString.append("MMSI ").append(mmsi);
			infoString.append("  -- ").append(AisShipStore.mmsiCountry(mmsi));
			infoString.append("<br/>Course ").append(course).append("\u00b0<br/>");
			infoString.append("Speed ").append(speed).append(" kts<br/>");
			infoString.append("Altitude ").append(altitude).append(" m<br/>");
			break;

		default:
			if (shipName.length() > 0) {
				infoString.append(htmlText(shipName)).append("<br/>");
			}
			infoString.append("MMSI ").append(mmsi);
			infoString.append("  -- ").append(AisShipStore.mmsiCountry(mmsi));

			//--- Body ---

			infoString.append("<br/>");

			// MMSIs starting with 972 show only their text, without callsign, IMO, dimensions,
			// destination or heading.
			if (mmsi.startsWith("972")) {
				if (text.length() > 0) {
					infoString.append("Text: ").append(htmlText(text)).append("<br/>");
				}
			} else {
				if (text.length() > 0) {
					infoString.append("Text: ").append(htmlText(text)).append("<br/>");
				}
				infoString.append("Callsign ").append(htmlText(callsign));
				infoString.append("  (").append(AisShipStore.navStatusName(shipType)).append(")<br/>");
				infoString.append("IMO ").append(htmlText(imo)).append("<br/>");
				infoString.append("Dim. ").append(length).append(" m x ");
				// draught is stored in decimeters, so a value of 85 is shown as 8.5 m.
				infoString.append(width).append(" m x ").append(draught / 10.0f).append(" m<br/>");
				infoString.append("Destination ").append(htmlText(destination)).append("<br/>");
				if (routeFlag == 2) {
					infoString.append("Special Maneuver<br/>");
				}
				if (heading <= 360) {
					infoString.append("Heading ").append(heading).append("\u00b0<br/>");
				}
			}
			if (weatherInfo.length() > 0) {
				infoString.append(weatherInfo).append("<br/>");
			}
			infoString.append("Course ").append(course).append("\u00b0<br/>");
			infoString.append("Speed ").append(speed).append(" kts<br/>");
			if (eta > 0) {
				infoString.append("ETA ").append(AisShipStore.TIME_FORMAT.format(new Date(eta))).append("<br/>");
			}

			String status;
			infoString.append("Status ");

			// Status codes 9 to 13 and any value outside 0 to 15 fall through to unknown.
			switch (navStatus) {
			case 0:		status = "Under way using engine"; break;
			case 1:		status = "At anchor"; break;
			case 2:		status = "Not under command"; break;
			case 3:		status = "Restricted manoeuverability"; break;
			case 4:		status = "Constrained by her draught"; break;
			case 5:		status = "Moored"; break;
			case 6:		status = "Aground"; break;
			case 7:		status = "Engaged in Fishing"; break;
			case 8:		status = "Under way sailing"; break;
			case 14:	status = "AIS-SART"; break;
			case 15:	status = "Not defined"; break;

			default:	status = "unknown"; break;
			}

			infoString.append(status).append("<br/>");
			break;
		}

		{
			Location loc = new Location("AIS");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);

			// Bearing and Distance
			float bearing = AFTrack.getMapSettings().bearingTo(loc);
			double distance = AFTrack.getMapSettings().distanceTo(loc);
			distance = StringUtils.scaleValue(distance, distance, distance, distance, 1000);

			// Bearing and distance are still computed for type 14 but are not shown.
			if (msgType != 14) {	// skip for safety messages
				// Target
				String[] posStrings = GeoFormat.formatLocation(loc, AFTrack.satelliteCount);
				infoString.append(posStrings[0]).append("<br/>");
				infoString.append(posStrings[1]).append("<br/>");
				infoString.append("Distance: ").append(GeoFormat.formatDistanceWithUnit(distance, 0));
				infoString.append("<br/>Bearing: ").append(GeoFormat.formatBearingDegrees(bearing));
				infoString.append("<br/>");
			}
		}

		//--- Own position/speed specific stuff ---

		if (msgType != 4 && msgType != 14) {	// no base stations, no safety msgs
			// computeCpa receives this object before cpa and tcpa are read below; base stations
			// and safety messages skip both.
			AisShipStore.computeCpa(this, AFTrack.getMapSettings());
	
			if (tcpa > 0) {
				// Hours are split into h:mm, so a tcpa of 1.5 prints as 1:30, because 1.5 x 60 =
				// 90 and 90 % 60 = 30; cpa is shown with one decimal.
				infoString.append(String.format("CPA %3.1f nm - TCPA %d:%02d ", cpa, (int)tcpa, (int)((tcpa*60.0) % 60)));
				infoString.append("<br/>");
			}
		}

		//--- Footer ---

		infoString.append("Time ").append(GeoFormat.formatTime(timestamp));
		// The second value is the age of the report, current time minus timestamp, formatted by
		// formatClock.
		infoString.append(" - ").append(GeoFormat.formatClock(1, (System.currentTimeMillis() - timestamp)));

		return infoString.toString();
	}

	private static String htmlText(String s) {
		// A null string stays null and is appended as the text null; other text is HTML-escaped so
		// characters such as < and & display literally.
		return (s == null) ? null : TextUtils.htmlEncode(s);
	}
}
