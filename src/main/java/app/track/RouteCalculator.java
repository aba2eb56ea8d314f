/*
 * Computes the distance to the current route waypoint, either straight or as two tacking legs
 * whose tack point lies at the polar angle off the wind, and publishes it through static fields.
 * updateCourse is the entry point: it reads the waypoint from RouteManager, picks between anchor,
 * direct and tacking modes, and for tacking calls computeTackRoute once per tack and keeps one
 * tack point chosen by heading. loadSettings fills the static preferences and polar table that the
 * angle lookups and mode checks read, and the constructor reruns it. positionMarker, rotateVector
 * and the angle helpers do the vector and degree arithmetic.
 */
package app.track;

import android.graphics.PointF;

import androidx.preference.PreferenceManager;

import app.elevation.MapAttributeParser;
import app.log.GeoFormat;
import app.log.GeoPoint4;
import app.units.WindRange;
import app.files.FileUtils;

import de.dortetia.aftrack.AFTrack;

import java.util.ArrayList;
import java.util.Dictionary;

import polar.AngleOptimum;
import polar.ClassWarmup;
import polar.PolarData;

public final class RouteCalculator 
{
	/**
	 * Read in updateCourse: when set, oppositeLayPoint keeps the other tack's point if its total
	 * length differs enough.
	 */
	public static boolean showOppositeLayLine;
	/**
	 * Tack point chosen by updateCourse, or in anchor mode the last waypoint position; null when
	 * the route is direct.
	 */
	public static TrackPoint lastPosition = null;
	/**
	 * Sum of firstLegDistance and secondLegDistance after each updateCourse; secondLegDistance is
	 * 0 for a direct route.
	 */
	public static double routeDistance = 0; 
	public static double firstLegDistance = 0;
	public static double secondLegDistance = 0;
	public static TrackPoint oppositeLayPoint = null;
	
	static
	{
		double[][] table = new double[16][2];
		new ArrayList<Object>();
	}
	
	/**
	 * All settings are static, so each new instance replaces windManager and reloads every
	 * preference for the whole class.
	 */
	public RouteCalculator()
	{
		super();
		windManager = new ClassWarmup();
		loadSettings();
	}
	
	/**
	 * Maps any degree value into [0, 360) while keeping fractions: -30 gives count 0 and ret -30,
	 * then 330; 725.5 gives count 2 and 5.5; -360 gives count -1 and 0.
	 */
	public static double normalize(double deg)
	{
		int count = (int)deg / 360; 
		double ret = deg - count * 360d;
		if(ret < 0)
		{
			ret += 360d;
		}
		return ret;
	}

	
	/**
	 * Derives a vector from the tracker's two speeds and two angles and hands it to
	 * tracker.setClimb; nothing happens while tracker.active is set or while secondarySpeed is
	 * below GpsTracker.speedThreshold.
	 */
	public static void positionMarker(GpsTracker tracker)
	{
		if(tracker.active)
			return;
		double sog = tracker.secondarySpeed; //STW
		
		if(sog < GpsTracker.speedThreshold)
			return;
		
		double measured = tracker.rate; //CTW
		double wind = tracker.getBearing2();
		double rate = tracker.speed;
		
		// The cast truncates toward zero, so a difference of 10.7 becomes 10 and -0.4 becomes 0,
		// which sends it into the plain subtraction branch.
		int diff = (int)angleDifference(measured, wind);
		WindRange calc = new WindRange(0, 0);
		if(rate == 0)
		{
			calc = new WindRange(measured, sog);
		}
		else
		{
			if(diff == 0)
			{
				calc = new WindRange(measured, sog - rate);
			}
			else //we have an angle
			{
				// Otherwise the speed at the relative angle diff is combined with -sog along 0,
				// and the resulting direction, relative to measured, is turned back into an
				// absolute angle.
				WindRange result = new WindRange((float)diff, rate);
				result = rotateVector(-sog, result);
				calc = new WindRange(normalize(measured + result.direction),result.speed);
			}
		}
		
		tracker.setClimb(calc.direction, calc.speed);		
	}
	
	public static PolarData polarTable;
	public static ClassWarmup windManager;
	public static float boatBestAngle;
	public static float boatBestJibeAngle;
	public static int polarPrecision;
	public static boolean usePolarData;
	public static boolean polarEnabled;
	public static boolean useRouteCalc;
	public static boolean polarGenerating;
	
	//combines the vector with a second one of the given speed along direction 0
	public static WindRange rotateVector(double speed, WindRange vector)
	{
		// Working in units of speed, the vector becomes (v/speed + cos a, sin a); beta is its
		// angle, speed * sin a / sin beta its length, and the direction a - beta rounded to whole
		// degrees. For speed 1 and vector (90, 1): x = 1, y = 1, beta = 45, length 1.414,
		// direction 45.
		WindRange result = new WindRange(0, 0);
		if(speed != 0)
		{
			if(vector.direction != 0)
			{
				double alpha = Math.toRadians(vector.direction);
				double ySpeed = Math.sin(alpha);
				double groundSpeed = (vector.speed / speed) + Math.cos(alpha);
				boolean rotated = false;
				// When the along-axis part is exactly 0 the direction is set to 0 and the result
				// keeps the incoming speed.
				if(groundSpeed != 0)
				{
					// atan only returns -90..90 degrees, so when the along-axis part is negative
					// sin beta takes the opposite sign to y and the length comes out negative;
					// speed 1 and vector (180, 0.5) give direction 180 with speed about -0.5.
					double beta = Math.atan(ySpeed / groundSpeed);
					float gs = (float)(speed * (ySpeed / Math.sin(beta)));
					result.normalizeDirection((float)(int)Math.round(Math.toDegrees(alpha - beta)));
					speed = gs;
					rotated = true;
				}
				if(!rotated)
				{
					result.normalizeDirection(0);
				}
			}
			else
			{
				// A vector already along 0 just adds its speed to the given one.
				result.normalizeDirection(0);
				result.setSpeed(vector.speed + speed);
				return result;
			}
		}
		else
		{
			// With zero speed the vector is returned as it is.
			result.normalizeDirection(vector.direction);
			speed = vector.speed;	
		}
		result.setSpeed(speed);
		return result;
	}
	
	/**
	 * Signed turn from angle1 to angle2, in (-180, 180] when angle2 - angle1 lies in [-360, 540]:
	 * (350, 10) gives -340, then 20; (10, 350) gives 340, then -20.
	 */
	public static double angleDifference(double angle1, double angle2)
	{
		double ret = angle2 - angle1;
		if(ret < 0)
			ret += 360;
		if(ret > 180)
			ret -= 360;
		return ret;
	}
	
	public static TrackPoint copyPoint(TrackPoint point)
	{
		TrackPoint ret = new TrackPoint();
		ret.copyFrom(point);
		// windSpeed -1 marks an unknown wind; the copy then takes satelliteCount as its wind speed
		// and dilution as its wind direction from the map settings.
		if(point.windSpeed == -1)
		{
			ret.windSpeed = AFTrack.getMapSettings().satelliteCount;
			ret.windDirection = AFTrack.getMapSettings().dilution;
		}
		return ret;
	}
	
	/**
	 * Returns an angle, not a speed: the downwind angle of the polar entry nearest boatSpeed. The
	 * table is only consulted when boatBestJibeAngle is above 0, and boatBestJibeAngle is the
	 * fallback when the table is empty or its entry holds -1.
	 */
	public static float getPolarSpeed(float boatSpeed)
	{
		float angle = boatBestJibeAngle;
		if(angle > 0)
		{
			if(polarTable != null)
			{
				double speed = boatSpeed;
				Dictionary angles = polarTable.optimums;
				if(angles.size() > 0)
				{
					angle = ((AngleOptimum)angles.get(polarTable.nearestSpeed(speed))).downwindAngle;
				}
				else
				{
					angle = -1f;
				}
				if(angle == -1f)
				{
					angle = boatBestJibeAngle;
				}
			}
		}
		return angle;
	}
	
	/**
	 * Upwind counterpart of getPolarSpeed without the positive-angle check: boatBestAngle is
	 * returned when there is no table, the table is empty or the nearest entry holds -1.
	 */
	public static float getPolarAngle(float boatSpeed)
	{
		float angle = boatBestAngle;
		if(polarTable != null)
		{
			double speed = boatSpeed;
			Dictionary angles = polarTable.optimums;
			if(angles.size() > 0)
			{
				angle = ((AngleOptimum)angles.get(polarTable.nearestSpeed(speed))).upwindAngle;
			}
			else
			{
				angle = -1f;
			}
			if(angle == -1f)
			{
				angle = boatBestAngle;
			}
		}
		return angle;
	}

	public static void loadSettings()
	{
		useRouteCalc = FileUtils.isRouteCalcEnabled(AFTrack.getAppContext());
		
		// Defaults are 50 for the best angle and 0 for the jibe angle, and 0 makes getPolarSpeed
		// skip the polar table.
		boatBestAngle = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getFloat("boatbestangle", 50f);
		boatBestJibeAngle = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getFloat("boatbestjibeangle", 0f);
		FileUtils.loadPolarSettings(AFTrack.getAppContext());
		
		showOppositeLayLine = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("showoppositelayline", false);
		usePolarData = MapAttributeParser.getBooleanPreference("usepolardata", false); //do we try to read polar data?
		polarEnabled = MapAttributeParser.getBooleanPreference("genpolardata", false); //do we write down new polars?
		polarGenerating = false;
		polarPrecision = FileUtils.getPolarPrecision(AFTrack.getAppContext());
		// An empty PolarData is assigned before the LoaderThread with code 2 is started; while
		// optimums is empty, both polar lookups fall back to the preference angles.
		if(usePolarData)
		{
			polarTable = new PolarData();
			new LoaderThread("RouteWindManager-Thread", 2).start();
		}
		else
		{
			polarTable = null;
		}
	}

	public static TrackPoint computeLaylineIntersectionFrom(ExtendedLocation start, TrackPoint end, double angle, double[] dist)
	{
		TrackPoint start2 = new TrackPoint();
		start2.setFromLocation(start);
		return computeLaylineIntersection(start2, end, angle, dist);
	}
	
	//crosses the laylines of both tacks from start and end; dist gets the length of both legs
	public static TrackPoint computeLaylineIntersection(TrackPoint start, TrackPoint end, double angle, double[] dist)
	{
		double bearing = TrackManager.bearingBetweenPoints(start, end);
		if(bearing < 0)
			bearing += 360;
		TrackPoint wind = copyPoint(start);
		int windDiff = (int)Math.abs(Math.round(angleDifference(bearing, wind.windDirection)));
		// Tacking is only worked out while route calculation is on, tracking is not paused, the
		// wind is known and the destination lies less than |angle| off the wind; otherwise dist
		// holds the direct distance, dist[1] is 0 and null is returned.
		if(useRouteCalc && !AFTrack.getGpsTracker().isPaused() && wind.windSpeed > -1 && windDiff < Math.abs(angle))
		{
			double boatSpeed = AFTrack.getGpsTracker().getBestSpeed();
			double windDirection = wind.windDirection;
			double horizClimb = AFTrack.getGpsTracker().horizontalComponent;
			double upClimb = AFTrack.getGpsTracker().climbRate;
			// Signed angle for near-upwind targets, its supplement otherwise: angle 45 gives 45,
			// angle -45 gives normalize 315 and then -45, and with windDiff 90 or more angle 45
			// gives 135.
			double tackAngle = Math.round(windDiff < 90 ? angleDifference(0, normalize(angle)) : angleDifference(normalize(angle), 180));
			double leftWind = windDirection - tackAngle;
			double leftCourse = normalize(angleDifference(bearing, normalize(leftWind)));
			double rightWind = windDirection + tackAngle;
			double rightCourse = normalize(angleDifference(bearing, normalize(rightWind)));
			// With wind 0 and tackAngle 45, leftWind -45 becomes heading 315 and rightWind 45
			// stays 45.
			double leftHeading = normalize(angleDifference(0, leftWind));
			double rightHeading = normalize(angleDifference(0, rightWind));
			if(upClimb > 0)
			{
				normalize(leftCourse - rotateVector(boatSpeed, new WindRange(angleDifference(leftCourse, horizClimb), upClimb)).direction);
				normalize(rightCourse - rotateVector(boatSpeed, new WindRange(angleDifference(rightCourse, horizClimb), upClimb)).direction);
				// Each heading is corrected by the direction of the drift combined with the boat
				// speed, then kept as a signed angle in (-180, 180].
				leftHeading = angleDifference(0, normalize(leftHeading - rotateVector(boatSpeed, new WindRange(angleDifference(leftHeading, horizClimb), upClimb)).direction));
				rightHeading = angleDifference(0, normalize(rightHeading - rotateVector(boatSpeed, new WindRange(angleDifference(rightHeading, horizClimb), upClimb)).direction));
				rotateVector(boatSpeed, new WindRange(angleDifference(normalize(rightCourse), horizClimb), -upClimb));
				rotateVector(boatSpeed, new WindRange(angleDifference(normalize(leftCourse), horizClimb), -upClimb));
			}
			double directBearing = normalize(TrackManager.bearingBetweenPoints(start, end));
			double directDistance = TrackManager.distanceBetweenPoints(start, end);
			double leftAngle = angleDifference(directBearing, leftHeading);
			double rightAngle = angleDifference(directBearing, rightHeading);
			Math.abs(Math.sin(Math.toRadians(leftAngle)) * directDistance / Math.sin(Math.toRadians(180 - leftAngle + rightAngle)));
			Math.abs(Math.sin(Math.toRadians(rightAngle)) * directDistance / Math.sin(Math.toRadians(180 - rightAngle + leftAngle)));
			double startCourse = normalize(leftHeading);
			// The second leg is followed from the end point backwards, so its course is the right
			// heading turned by 180; a heading of 45 gives 225.
			double endCourse = normalize(rightHeading + 180);
			
			//intersection of two great circles, each given by a point and a course
			double lat1 = Math.toRadians(start.latitude);
			double lon1 = Math.toRadians(start.longitude);
			double lat2 = Math.toRadians(end.latitude);
			double lon2 = Math.toRadians(end.longitude);
			double course13 = Math.toRadians(startCourse);
			double course23 = Math.toRadians(endCourse);
			double dLon = lon2 - lon1;
			double halfDLat = (lat2 - lat1) / 2;
			double halfDLon = dLon / 2;
			// Haversine angular distance between start and end in radians; 0 means both points
			// coincide and no crossing is sought.
			double angularDist = Math.asin(Math.sqrt(Math.sin(halfDLon) * (Math.sin(halfDLon) * (Math.cos(lat2) * Math.cos(lat1))) + Math.sin(halfDLat) * Math.sin(halfDLat))) * 2;
			GeoPoint4 intersection = null;
			if(angularDist != 0)
			{
				double course12 = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat2) - Math.cos(angularDist) * Math.sin(lat1)) / (Math.cos(lat1) * Math.sin(angularDist)))));
				// Rounding can push the acos argument just past 1 or -1, so it is clamped.
				if(Double.isNaN(course12))
				{
					course12 = 0;
				}
				double course21 = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat1) - Math.cos(angularDist) * Math.sin(lat2)) / (Math.cos(lat2) * Math.sin(angularDist)))));
				if(Double.isNaN(course21))
				{
					course21 = 0;
				}
				// course12 and course21 are unsigned, so the sign of sin(dLon) decides whether
				// each is reflected to 2 pi minus its value.
				double bearing12 = !(Math.sin(dLon) > 0) ? 2 * Math.PI - course12 : course12;
				double bearing21 = Math.sin(dLon) > 0 ? 2 * Math.PI - course21 : course21;
				// Both differences are wrapped into [-pi, pi): for 3.5 rad, adding pi and taking
				// the modulo gives 0.3584, then -2.7832.
				double angle1 = ((course13 - bearing12 + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
				double angle2 = ((bearing21 - course23 + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
				// Both sines zero means both courses run along the line between the points, and
				// opposite signs mean they point to different sides; neither case yields a point.
				if(Math.sin(angle1) != 0 || Math.sin(angle2) != 0)
				{
					if(!(Math.sin(angle2) * Math.sin(angle1) < 0))
					{
						double abs1 = Math.abs(angle1);
						double abs2 = Math.abs(angle2);
						double angle3 = Math.acos(Math.cos(angularDist) * (Math.sin(abs2) * Math.sin(abs1)) + Math.cos(abs2) * -Math.cos(abs1));
						// dist13 is the angular distance from start to the crossing along
						// course13, and lat3 and lon3 follow from travelling it.
						double dist13 = Math.atan2(Math.sin(abs2) * (Math.sin(abs1) * Math.sin(angularDist)), Math.cos(angle3) * Math.cos(abs1) + Math.cos(abs2));
						double lat3 = Math.asin(Math.cos(course13) * (Math.sin(dist13) * Math.cos(lat1)) + Math.cos(dist13) * Math.sin(lat1));
						double lon3 = Math.atan2(Math.cos(lat1) * (Math.sin(dist13) * Math.sin(course13)), Math.cos(dist13) - Math.sin(lat3) * Math.sin(lat1)) + lon1;
						// Longitude is wrapped into [-180, 180): 190 gives 730 % 360 - 180 = -170.
						intersection = new GeoPoint4(Math.toDegrees(lat3), (Math.toDegrees(lon3) + 540) % 360 - 180);
					}
				}
			}
			if(intersection != null)
			{
				TrackPoint crossing = new TrackPoint();
				crossing.latitude = intersection.latitude;
				crossing.longitude = intersection.longitude;
				double toCrossing = TrackManager.distanceBetweenPoints(start, crossing);
				double fromCrossing = TrackManager.distanceBetweenPoints(end, crossing);
				// dist[0] is the leg from start to the crossing, dist[1] the leg from the crossing
				// into end.
				dist[0] = toCrossing;
				dist[1] = fromCrossing;
				return crossing;
			}
			dist[0] = TrackManager.distanceBetweenPoints(start, end);
			dist[1] = 0;
		}
		else
		{
			dist[0] = TrackManager.distanceBetweenPoints(start, end);
			dist[1] = 0;
		}
		return null;
	}

	/**
	 * Without a waypoint every distance field and tack point keeps its last value.
	 */
	public static void updateCourse() 
	{
		if(RouteManager.currentWaypoint == null)
			return;
		
		TrackPoint point = RouteManager.currentWaypoint.getTrack();
		// With the anchor set, routeDistance and firstLegDistance hold the distance from the previous
		// waypoint position.
		if(AFTrack.anchorSet)
		{
			// The first call in anchor mode only records the point; lastPosition may still hold a
			// tack point from an earlier call, and the distance is then measured from it.
			if(lastPosition != null)
			{
				routeDistance = TrackManager.distanceBetweenPoints(lastPosition, point);
				firstLegDistance = routeDistance;
				secondLegDistance = 0;
			}
			lastPosition = point;
		}
		else if(!useRouteCalc || AFTrack.getGpsTracker().isPaused())
		{
			routeDistance = TrackManager.distanceBetween(AFTrack.getMapSettings(), point);
			lastPosition = null;
			firstLegDistance = routeDistance;
			secondLegDistance = 0;
		}
		else
		{
			double[] dist = new double[2];
			// The tack angle comes from the polar table at the map settings' satelliteCount,
			// passed through GeoFormat.msToKnots.
			double angle = getPolarAngle((float)GeoFormat.msToKnots(AFTrack.getMapSettings().satelliteCount));
			
			// dist is reused, so each tack's legs are copied out before the mirrored call with
			// -angle overwrites them; the gate in computeTackRoute uses |angle|, so the sign does
			// not change whether a point is returned.
			TrackPoint mid = computeTackRoute(AFTrack.getMapSettings(), point, angle, dist);
			double dist1 = dist[0];
			double dist2 = dist[1];
			TrackPoint mid2 = computeTackRoute(AFTrack.getMapSettings(), point, -1 * angle, dist);
			double dist1T = dist[0];
			double dist2T = dist[1];
			
			if(mid != null)
			{
				double bearing1 = TrackManager.bearingBetweenPoints(mid, point);
				// The first tack is taken when the bearing from its tack point to the waypoint is
				// more than 45 degrees off the current bearing, otherwise the mirrored one.
				if(Math.abs(angleDifference(bearing1, AFTrack.getMapSettings().getBearing())) > 45)
				{
					lastPosition = mid;
					firstLegDistance = dist1;
					secondLegDistance = dist2;
					routeDistance = firstLegDistance + secondLegDistance;
					//draw opposite route
					if(showOppositeLayLine && (int)Math.abs((dist1 + dist2) - (dist1T + dist2T)) > 100)
					{
						oppositeLayPoint = mid2;
						return;
					}
				}
				else
				{
					lastPosition = mid2;
					firstLegDistance = dist1T;
					secondLegDistance = dist2T;
					routeDistance = firstLegDistance + secondLegDistance;
					//draw opposite route
					if(showOppositeLayLine && (int)Math.abs((dist1T + dist2T) - (dist1 + dist2)) > 100)
					{
						oppositeLayPoint = mid;
						return;
					}
				}
				oppositeLayPoint = null;
				return;
			}
			else
			{
				// Without a tack point the route is direct, and dist1 holds the straight distance
				// from computeTackRoute's fallback.
				lastPosition = null;
				routeDistance = firstLegDistance = dist1;
			}
			secondLegDistance = 0;
		}
	}
	
	//finds the point where the boat tacks onto the other course, shifted by the drift if there is one
	public static TrackPoint computeTackRoute(ExtendedLocation start, TrackPoint end, double angle, double[] dist) 
	{
		TrackPoint start2 = new TrackPoint();
		start2.setFromLocation(start);
		
		double bearing = TrackManager.bearingBetweenPoints(start2, end);
		if(bearing < 0)
			bearing += 360;
		TrackPoint wind = copyPoint(start2);
		
		// Same gate as computeLaylineIntersection; when it or the wind check below fails, dist
		// gets the direct distance and null is returned.
		if(useRouteCalc && !(AFTrack.getGpsTracker().isPaused()) && wind.windSpeed > -1)
		{
			if(Math.abs(angleDifference(bearing, wind.windDirection)) < Math.abs(angle))
			{
				double distance = TrackManager.distanceBetweenPoints(start2, end);
				double boatSpeed = GeoFormat.msToKnots(start2.speed);				
				double windAngle = wind.windDirection;
				double rotateAngle = angleDifference(bearing, windAngle);
				
				double horizClimb = AFTrack.getGpsTracker().horizontalComponent;
				double upClimb = AFTrack.getGpsTracker().climbRate;
				
				double steerAngle;
								
				// steerAngle ends up angle degrees off the wind: bearing 10 and wind 0 give
				// rotateAngle -10 and steer 45, while wind 20 gives rotateAngle 10, rightAngle -35
				// and steer 335.
				if(Math.abs(angle) > Math.abs(rotateAngle))
				{					
					double rightAngle = angle - Math.abs(rotateAngle);
					if(rotateAngle > 0)
					{
						rightAngle *= -1;
					}
					steerAngle = bearing + rightAngle; //draw route on either right or left side
				}
				else
				{
					steerAngle = bearing;
				}
				steerAngle = normalize(steerAngle);
				
				double changeAngle;
				// changeAngle is the size of rotateAngle: rotateAngle -10 gives
				// angleDifference(wind, bearing) = 10.
				if(rotateAngle > 0)
				{
					changeAngle = angleDifference(bearing, windAngle);
				}
				else
				{
					changeAngle = angleDifference(windAngle, bearing);
				}

				Math.abs(bearing - steerAngle);
				double miscalculation = angleDifference(bearing, steerAngle);
				double alpha = Math.toRadians(miscalculation);
				double beta = Math.toRadians(angle * 2);
				Math.sin(alpha);
				Math.sin(beta);
				Math.sin(Math.PI - beta - alpha);
				Math.sin(beta);
				
				//law of sines for both legs of the triangle between start, end and the tack point
				double a = Math.sin(Math.toRadians(angle + miscalculation)) / Math.sin(Math.PI - Math.toRadians(angle) * 2) * distance;
				double b = Math.sin(Math.toRadians(angle - miscalculation)) / Math.sin(Math.PI - Math.toRadians(angle) * 2) * distance;
				Math.abs(a);
				Math.abs(b);
				// The tack point's angle is 180 - 2*angle, so both legs share the divisor
				// sin(2*angle): angle 45, changeAngle 10 and distance 1000 give legs of 819 and
				// 574, 1393 in all.
				double sideA = Math.sin(Math.toRadians(angle + changeAngle)) / Math.sin(Math.PI - Math.toRadians(angle) * 2) * distance;
				double sideB = Math.sin(Math.toRadians(angle - changeAngle)) / Math.sin(Math.PI - Math.toRadians(angle) * 2) * distance;
				double a2 = Math.abs(sideA);
				double b2 = Math.abs(sideB);
				
				dist[0] = a2;
				dist[1] = b2;
				
				PointF out = new PointF();
				double lat = start2.latitude;
				double lon = start2.longitude;
				// The first leg in kilometres; destinationPoint takes metres.
				double km = a2 / 1000;
				// The tack point lies a2 from start along steerAngle; the returned PointF carries
				// longitude in x and latitude in y.
				PointF target = FileUtils.destinationPoint(lat, lon, steerAngle, km * 1000.0, out);
				TrackPoint adjusted = new TrackPoint();
				adjusted.latitude = target.y;
				adjusted.longitude = target.x;
				AFTrack.getGpsTracker();
				// Drift needs upClimb above the speed threshold and a positive boatSpeed, which
				// keeps the division defined; the point moves along horizClimb by leg length times
				// upClimb over boatSpeed, e.g. 1000 * 0.5 / 5 = 100, and both legs are remeasured
				// from it.
				if(upClimb > GpsTracker.speedThreshold && boatSpeed > 0)
				{
					double drift = km * 1000.0 * upClimb / boatSpeed;
					PointF shifted = FileUtils.destinationPoint(adjusted.latitude, adjusted.longitude, horizClimb, drift, target);
					adjusted.latitude = shifted.y;
					adjusted.longitude = shifted.x;
					dist[0] = TrackManager.distanceBetweenPoints(adjusted, start2);
					dist[1] = TrackManager.distanceBetweenPoints(adjusted, end);
				}
				return adjusted;
			}
		}
		dist[0] = TrackManager.distanceBetweenPoints(start2, end);
		dist[1] = 0;
		return null;
	}
}
