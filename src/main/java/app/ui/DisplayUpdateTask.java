/*
 * Runs one display or messaging job each time it is executed, chosen by the mode fixed at
 * construction: 0 redraws the map, the dock and the current secondary fragment, 1 sends queued
 * reports as text messages, 2 to 4 repaint the route views, the go-to screen and the sailing go-to
 * screen, and any other value fills the satellite panel. It keeps no state between runs. Every
 * value is read from static fields of AFTrack, WaypointManager, RouteCalculator, RouteManager and
 * the GPS tracker, and is written into static view fields of the fragments. Those views must
 * already exist and, like all Android views, must be touched on the UI thread.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.display.GoToFragment;
import de.dortetia.aftrack.display.views.BigView;
import de.dortetia.aftrack.lite.R;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import app.log.GeoFormat;
import app.log.RollingAverage;

import app.sms.TextMessageAnswerer;

import app.track.DatabaseAccess;
import app.track.GpsTracker;
import app.track.Record;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.SmsReceiver;
import app.track.TrackManager;
import app.track.Waypoint;
import app.track.WaypointManager;

import app.ui2.RouteFragment;
import app.ui2.GotoSailingFragment;
import app.ui2.SatelliteFragment;

public final class DisplayUpdateTask implements Runnable
{
	/**
	 * Any value outside 0 to 4 takes the default branch, so an unknown mode updates the satellite
	 * panel rather than doing nothing.
	 */
	public final int mode;

	public DisplayUpdateTask( final int mode )
	{
		super();
		this.mode = mode;
	}

	@Override
	public final void run()
	{
		switch( mode )
		{
		case 0:
		{
			AFTrack.mapFragment.refresh();
			DockFragment.showDock();

			// Only the fragment type held in AFTrack.secondaryFragment is refreshed; a null or
			// unlisted fragment fails every instanceof test and gets no secondary refresh.
			final Fragment f = AFTrack.secondaryFragment;
			if( f instanceof SatelliteFragment )
			{
				SatelliteFragment.refreshUi();
			}
			else if( f instanceof RouteFragment )
			{
				RouteFragment.refreshViews();
			}
			else if( f instanceof GoToFragment )
			{
				GoToFragment.refresh();
			}
			else if( f instanceof GotoSailingFragment )
			{
				GotoSailingFragment.refreshViews();
			}
			break;
		}

		case 1:
			// Sends queued reports one by one and removes each one that was sent
			while( true )
			{
				// Each pass takes one stored report, and null means none is left and ends the run.
				final Record record = util.TileMath.session.lastReport();
				if( record == null )
					return;

				// A result of -1 stops the loop and leaves the record stored for a later run; any
				// other result counts as sent, and its row is deleted by rowId.
				final int res = TextMessageAnswerer.send( record.description, true );
				if( res == -1 )
					return;

				( (DatabaseAccess)util.TileMath.session.delegate ).delete2( SmsReceiver.reportsUri, "_id=" + record.rowId );
			}

		// The loop above can only exit through return, so case 1 never falls through into this
		// case.
		case 2:
		{
			// Either view field may be null, and invalidating a null view would throw, so each one
			// is checked.
			final BigView v1 = RouteFragment.topView;
			if( v1 != null )
				v1.invalidate();
			final BigView v2 = RouteFragment.bottomView;
			if( v2 != null )
				v2.invalidate();
			break;
		}

		case 3:
		{
			// With a current waypoint the fields show live values; without one every field gets a
			// fixed placeholder.
			final Waypoint wptNN = WaypointManager.currentWaypoint;
			if( wptNN != null )
			{
				GoToFragment.nameView.setText( wptNN.name );
				// This is the straight-line distance from the map position to the waypoint,
				// divided by 1e3 before formatting; in mapState 2 the field is overwritten below
				// with the route distance.
				final double distance = TrackManager.distanceBetween( AFTrack.getMapSettings(), wptNN.toRoutePoint() ) / 1e3;
				GoToFragment.distanceView.setText( GeoFormat.formatDistanceWithUnit( distance, GoToFragment.distanceUnit ) );
				GoToFragment.headingView.setText( GeoFormat.formatBearing( AFTrack.getMapSettings().getBearing() ) );
				final double bearing = TrackManager.bearingBetween( AFTrack.getMapSettings(), wptNN.toRoutePoint() );
				GoToFragment.bearingView.setText( GeoFormat.formatBearing( bearing ) );

				GoToFragment.altitudeView.setText( GeoFormat.formatAltitudeWithUnit( AFTrack.getGpsTracker().getGpsAltitude(),
						GoToFragment.altitudeUnit ) );
				// Positive when the waypoint lies above the current GPS altitude, e.g. a waypoint
				// at 120 and a GPS altitude of 80 give 40.
				final double altitudeDiff = wptNN.altitude - AFTrack.getGpsTracker().getGpsAltitude();
				GoToFragment.altitudeDiffView.setText( GeoFormat.formatAltitudeWithUnit( altitudeDiff, GoToFragment.altitudeUnit ) );

				// Time to go, route distance and speed are computed only when AFTrack.mapState is
				// 2; otherwise these fields show dashes and the start button gets its start image.
				if( AFTrack.mapState == 2 )
				{
					final float avgSpeed = (float)AFTrack.getGpsTracker().getBestSpeed();
					// Metres over 1e3 give km, over the speed in km/h give hours, and times 3.6e6
					// give milliseconds: 25000 m at 10 km/h is 2.5 h, or 9000000 ms.
					final long timeTillGo = (long)( RouteCalculator.routeDistance / 1e3 / GeoFormat.knotsToKmh( avgSpeed ) * 3.6e6 );
					final GregorianCalendar calendar = new GregorianCalendar();
					// The calendar holds a duration, not a date, so a zero-offset zone keeps the
					// hour and minute fields free of any local offset: 9000000 ms reads as hour 2,
					// minute 30, shown as 2:30.
					final SimpleTimeZone stz = new SimpleTimeZone( 0, "UTC" );
					calendar.setTimeZone( stz );
					calendar.setTimeInMillis( timeTillGo );
					int hours = calendar.get( GregorianCalendar.HOUR_OF_DAY );
					final int days = calendar.get( GregorianCalendar.DAY_OF_MONTH ) - 1;
					// Past one day the whole days are folded into the hours: 108000000 ms (30 h)
					// reads as day 2, hour 6, so days is 1 and hours becomes 6 + 24 = 30.
					if( timeTillGo > 86400000L )
						hours += days * 24;
					final double averageSpeed = WaypointManager.getAverageSpeed();
					String timeToGo = "\u221e"; // Infinity for 0 km/h
					// The infinity sign depends on the speed timeTillGo was computed from.
					if( avgSpeed > 0.0 )
						timeToGo = String.format( "%d:%02d", Integer.valueOf( hours ), Integer
								.valueOf( calendar.get( GregorianCalendar.MINUTE ) ) );

					final double routeDistance = RouteCalculator.routeDistance;
					// This replaces the straight-line distance set above, so in mapState 2 the
					// distance field shows the remaining route distance.
					GoToFragment.distanceView.setText( GeoFormat.formatDistanceWithUnit( routeDistance / 1e3, GoToFragment.distanceUnit ) );
					GoToFragment.ttgView.setText( timeToGo );

					// The straight-line distance moves to its own field instead.
					final double linearDistance = WaypointManager.distanceToCurrentWaypoint();
					GoToFragment.linearDistanceView.setText( GeoFormat.formatDistanceWithUnit( linearDistance, GoToFragment.distanceUnit ) );
					GoToFragment.speedView.setText( GeoFormat.formatSpeedWithUnit( averageSpeed, GoToFragment.speedUnit ) );
				}
				else
				{
					GoToFragment.ttgView.setText( "0:00" );
					GoToFragment.ttgView.setText( "-" );
					GoToFragment.linearDistanceView.setText( "-" );
					GoToFragment.speedView.setText( "-" );

					GoToFragment.startGotoButton.setImageResource( R.drawable.btn_startgoto );
				}

				// Only the visible one of the compass and CDI views is updated; it gets waypoint
				// mode 2 in mapState 2 and 1 otherwise, while the no-waypoint branch sets 0 on
				// both views.
				if( GoToFragment.compassView.getVisibility() == View.VISIBLE )
				{
					GoToFragment.compassView.setBearing( (float)TrackManager.bearingBetween( AFTrack.getMapSettings(),
							wptNN.toRoutePoint() ) );
					GoToFragment.compassView.setWaypointMode( AFTrack.mapState == 2? 2 : 1 );
					GoToFragment.compassView.invalidate();
				}
				else
				{
					GoToFragment.cdiView.setBearing( (float)TrackManager.bearingBetween( AFTrack.getMapSettings(),
							wptNN.toRoutePoint() ) );
					GoToFragment.cdiView.setWaypointMode( AFTrack.mapState == 2? 2 : 1 );
					GoToFragment.cdiView.invalidate();
				}
			}
			else
			{
				GoToFragment.nameView.setText( R.string.none );
				GoToFragment.distanceView.setText( "0" );
				GoToFragment.headingView.setText( "0" );

				GoToFragment.bearingView.setText( "0" );
				GoToFragment.altitudeView.setText( "0" );
				GoToFragment.altitudeDiffView.setText( "0" );

				GoToFragment.ttgView.setText( "0:00" );
				GoToFragment.ttgView.setText( "-" );
				GoToFragment.linearDistanceView.setText( "-" );
				GoToFragment.speedView.setText( "-" );

				GoToFragment.compassView.setWaypointMode( 0 );
				GoToFragment.cdiView.setWaypointMode( 0 );
			}
			String trackName = AFTrack.currentTrackName;
			break;
		}

		case 4:
		{
			// The captions depend on this test: outside mapState 2, with no route destination to
			// follow, the lay-line fields are relabelled for wind and SOG values; otherwise they
			// carry lay-line and VMC captions. The same test is repeated below to choose the
			// matching values.
			if( AFTrack.mapState != 2 && ( !AFTrack.followPosition || WaypointManager.lastWaypoint == null ) )
			{
				GotoSailingFragment.lay1DistLabel.setLabelText( "AWA" );
				GotoSailingFragment.lay1TtgLabel.setLabelText( "TWD" );
				GotoSailingFragment.lay2DistLabel.setLabelText( "AWS" );
				GotoSailingFragment.lay2TtgLabel.setLabelText( "TWS" );
				GotoSailingFragment.xteLabel.setLabelText( "SOG" );
			}
			else
			{
				GotoSailingFragment.lay1DistLabel.setLabelText( R.string.wpt_lay1_label );
				GotoSailingFragment.lay1TtgLabel.setLabelText( R.string.wpt_lay1_ttg_label );
				GotoSailingFragment.lay2DistLabel.setLabelText( R.string.wpt_lay2_label );
				GotoSailingFragment.lay2TtgLabel.setLabelText( R.string.wpt_lay2_ttg_label );
				GotoSailingFragment.xteLabel.setLabelText( "VMC" );
			}

			// Placeholders are used only when there is neither a current waypoint nor, while
			// following, a last waypoint; the lay fields then show the tracker's projected and
			// target bearings and speeds.
			if( WaypointManager.currentWaypoint == null && ( !AFTrack.followPosition || WaypointManager.lastWaypoint == null ) )
			{
				GotoSailingFragment.nameView.setText( R.string.none );
				GotoSailingFragment.distanceLabel.setText( "0" );
				GotoSailingFragment.headingLabel.setText( "0" );

				GotoSailingFragment.lay1TtgLabel.setText( "0" );
				GotoSailingFragment.lay1DistLabel.setText( "0" );
				GotoSailingFragment.lay2DistLabel.setText( "0" );

				GotoSailingFragment.ttgLabel.setText( "0:00" );
				GotoSailingFragment.ttgLabel.setText( "-" );
				GotoSailingFragment.xteLabel.setText( "-" );
				GotoSailingFragment.lay2TtgLabel.setText( "-" );

				GotoSailingFragment.vmgLabel.setText( GeoFormat.formatSpeedWithUnit(
						GeoFormat.knotsToMs( AFTrack.getGpsTracker().getLateralSpeed() ), GotoSailingFragment.declinationMode ) );
				GotoSailingFragment.lay1DistLabel.setText( (int)AFTrack.getGpsTracker().projectedBearing + "\u00b0" );
				GotoSailingFragment.lay1TtgLabel.setText( (int)AFTrack.getGpsTracker().targetBearing + "\u00b0" );
				GotoSailingFragment.lay2DistLabel.setText( GeoFormat.formatSpeedWithUnit( AFTrack.getGpsTracker().projectedSpeed,
						GotoSailingFragment.mapMode ) );
				GotoSailingFragment.lay2TtgLabel.setText( GeoFormat.formatSpeedWithUnit( AFTrack.getGpsTracker().targetSpeed,
						GotoSailingFragment.mapMode ) );

				GotoSailingFragment.compassView.setWaypointMode( 0 );
				GotoSailingFragment.cdiView.setWaypointMode( 0 );
			}
			else
			{
				// While a route is active its last waypoint is the destination
				Waypoint dest = WaypointManager.currentWaypoint;
				// The else branch guarantees that dest is not null: if currentWaypoint is null,
				// the test above means followPosition is set and lastWaypoint is present, so this
				// line replaces it.
				if( AFTrack.followPosition )
				{
					final Waypoint last = WaypointManager.lastWaypoint;
					if( last != null )
						dest = last;
				}
				GotoSailingFragment.nameView.setText( dest.name );

				final double distance = TrackManager.distanceBetween( AFTrack.getMapSettings(), dest.toRoutePoint() ) / 1e3;
				double distanceToGo = distance;
				// While following, the remaining distance adds RouteManager.cumulativeDistance:
				// 2.5 km to the waypoint plus 10000 shows 12.5.
				if( AFTrack.followPosition )
					distanceToGo += RouteManager.cumulativeDistance / 1e3;
				GotoSailingFragment.distanceLabel.setText( GeoFormat.formatDistanceWithUnit( distanceToGo,
						GotoSailingFragment.gpsMode ) );

				GotoSailingFragment.headingLabel.setText( GeoFormat.formatBearing( AFTrack.getGpsTracker().getBearing2() ) );
				GotoSailingFragment.ctwLabel.setText( GeoFormat.formatBearing( AFTrack.getGpsTracker().rate ) );

				// This is the same test as for the captions above, so the values set here match
				// the wind and SOG captions.
				if( AFTrack.mapState != 2 && ( !AFTrack.followPosition || WaypointManager.lastWaypoint == null ) )
				{
					GotoSailingFragment.ttgLabel.setText( "0:00" );
					GotoSailingFragment.ttgLabel.setText( "-" );

					GotoSailingFragment.xteLabel.setText( GeoFormat.formatSpeedWithUnit(
							GeoFormat.knotsToMs( AFTrack.getGpsTracker().speed ), GotoSailingFragment.declinationMode ) );
					GotoSailingFragment.vmgLabel.setText( GeoFormat.formatSpeedWithUnit(
							GeoFormat.knotsToMs( AFTrack.getGpsTracker().getLateralSpeed() ), GotoSailingFragment.declinationMode ) );

					GotoSailingFragment.lay1DistLabel.setText( (int)AFTrack.getGpsTracker().projectedBearing + "\u00b0" );
					GotoSailingFragment.lay1TtgLabel.setText( (int)AFTrack.getGpsTracker().targetBearing + "\u00b0" );
					GotoSailingFragment.lay2DistLabel.setText( GeoFormat.formatBeaufortWithUnit( AFTrack.getGpsTracker().projectedSpeed,
							GotoSailingFragment.mapMode ) );
					GotoSailingFragment.lay2TtgLabel.setText( GeoFormat.formatBeaufortWithUnit( AFTrack.getGpsTracker().targetSpeed,
							GotoSailingFragment.mapMode ) );

					GotoSailingFragment.startGotoButton.setImageResource( R.drawable.btn_startgoto );
				}
				else
				{
					// legDistances[0] takes RouteCalculator.firstLegDistance and legDistances[1] takes secondLegDistance, both read
					// after updateCourse. Both are later shown as leg distances after dividing by
					// 1e3.
					final double[] legDistances = new double[ 2 ];
					RouteCalculator.updateCourse();
					legDistances[ 0 ] = RouteCalculator.firstLegDistance;
					legDistances[ 1 ] = RouteCalculator.secondLegDistance;
					final GpsTracker tracker = AFTrack.getGpsTracker();
					final float averageSpeed;
					// With a second leg the tracker's best speed is used; for a single leg the
					// speed is picked from a fallback chain.
					if( legDistances[ 1 ] > 0.0 )
						averageSpeed = (float)tracker.getBestSpeed();
					else
					{
						final double apparentAngle = AFTrack.getGpsTracker().projectedBearing;
						double speed;
						// Polar speed first, then the estimated, default and averaged speeds
						if( !RouteCalculator.usePolarData || RouteManager.getRouteModel() == null
								|| !( ( speed = RouteManager.getModelValue( GeoFormat.msToKnots( tracker.targetSpeed ),
										apparentAngle ) ) > 0.0 ) )
						{
							// Reached when polar data is off, there is no route model, or the
							// model gives no positive value; with polar data on and no manual
							// speed, the tracker's default speed is taken.
							if( !AFTrack.manualSpeed && RouteCalculator.usePolarData )
								speed = tracker.defaultSpeed;
							else
							{
								// Otherwise RouteManager.mapScale is preferred, then the rolling
								// average, then the current speed, each only if it is above
								// GpsTracker.speedThreshold; if none is, mapScale is used anyway.
								// The negated tests also treat NaN as below the threshold.
								speed = RouteManager.mapScale;
								if( !( speed > GpsTracker.speedThreshold ) )
								{
									final RollingAverage speedAverage = tracker.speedHistory;
									if( speedAverage.getAverage() > GpsTracker.speedThreshold )
										speed = speedAverage.getAverage();
									else
									{
										speed = tracker.speed;
										if( !( speed > GpsTracker.speedThreshold ) )
											speed = RouteManager.mapScale;
									}
								}
							}
						}
						averageSpeed = (float)speed;
					}
					// Each leg is converted to milliseconds as on the go-to screen, and the
					// displayed total adds both legs, e.g. 9000000 and 1800000 ms give 10800000,
					// shown as 3:00.
					final long timeTillGo = (long)( legDistances[ 0 ] / 1e3 / GeoFormat.knotsToKmh( averageSpeed ) * 3.6e6 );
					final long timeToGo2 = (long)( legDistances[ 1 ] / 1e3 / GeoFormat.knotsToKmh( averageSpeed ) * 3.6e6 );
					final long timeToGo = timeTillGo + timeToGo2;

					final GregorianCalendar calendar = new GregorianCalendar();
					final SimpleTimeZone stz = new SimpleTimeZone( 0, "UTC" );
					calendar.setTimeZone( stz );
					calendar.setTimeInMillis( timeToGo );
					int hours = calendar.get( GregorianCalendar.HOUR_OF_DAY );
					final int days = calendar.get( GregorianCalendar.DAY_OF_MONTH ) - 1;
					if( timeToGo > 86400000L )
						hours += days * 24;
					final double bearing = AFTrack.getMapSettings().getBearing();
					final double bearingBetween = TrackManager.bearingBetween( AFTrack.getMapSettings(), dest.toRoutePoint() );
					// The cosine of the angle between the map bearing and the bearing to dest
					// scales the speed: a map bearing of 30 and a target of 90 give cos 60° = 0.5,
					// so a speed of 6 becomes 3; abs keeps the result non-negative when the target
					// lies behind.
					final double horizontalVector = Math.cos( ( bearingBetween - bearing ) * Math.PI / 180.0 );
					final double horizontalSpeed = Math.abs( horizontalVector * averageSpeed );
					String timeToGoStr = "\u221e"; // Infinity for speed equals zero km/h
					// All three time strings use this same horizontal-speed test rather than the
					// speed the times were computed from.
					if( horizontalSpeed > 0.0 )
						timeToGoStr = String.format( "%d:%02d", Integer.valueOf( hours ), Integer.valueOf( calendar
								.get( GregorianCalendar.MINUTE ) ) );
					if( AFTrack.followPosition )
					{
						boolean requested = RouteManager.jsonRequested;
					}
					GotoSailingFragment.ttgLabel.setText( timeToGoStr );
					GotoSailingFragment.xteLabel.setText( GeoFormat.formatSpeedWithUnit(
							GeoFormat.knotsToMs( horizontalSpeed ), GotoSailingFragment.declinationMode ) );
					GotoSailingFragment.vmgLabel.setText( GeoFormat.formatSpeedWithUnit(
							GeoFormat.knotsToMs( AFTrack.getGpsTracker().getLateralSpeed() ), GotoSailingFragment.declinationMode ) );
					// The calendar is reused: setTimeInMillis replaces the total, so its fields
					// now describe the first leg alone.
					calendar.setTimeZone( stz );
					calendar.setTimeInMillis( timeTillGo );
					int hours2 = calendar.get( GregorianCalendar.HOUR_OF_DAY );
					final int days2 = calendar.get( GregorianCalendar.DAY_OF_MONTH ) - 1;
					if( timeTillGo > 86400000L )
						hours2 += days2 * 24;
					timeToGoStr = "\u221e";
					if( horizontalSpeed > 0.0 )
						timeToGoStr = String.format( "%d:%02d", Integer.valueOf( hours2 ), Integer.valueOf( calendar
								.get( GregorianCalendar.MINUTE ) ) );
					GotoSailingFragment.lay1TtgLabel.setText( timeToGoStr );
					GotoSailingFragment.lay1DistLabel.setText( GeoFormat.formatDistanceWithUnit( legDistances[ 0 ] / 1e3,
							GotoSailingFragment.gpsMode ) );

					// Second-leg time and distance are shown only for a positive second leg while
					// the tracker is not paused; otherwise both fields show dashes.
					if( legDistances[ 1 ] > 0.0 && !AFTrack.getGpsTracker().isPaused() )
					{
						calendar.setTimeZone( stz );
						calendar.setTimeInMillis( timeToGo2 );
						int hours3 = calendar.get( GregorianCalendar.HOUR_OF_DAY );
						final int days3 = calendar.get( GregorianCalendar.DAY_OF_MONTH ) - 1;
						if( timeToGo2 > 86400000L )
							hours3 += days3 * 24;
						timeToGoStr = "\u221e";
						if( horizontalSpeed > 0.0 )
							timeToGoStr = String.format( "%d:%02d", Integer.valueOf( hours3 ), Integer.valueOf( calendar
									.get( GregorianCalendar.MINUTE ) ) );
						GotoSailingFragment.lay2TtgLabel.setText( timeToGoStr );
						GotoSailingFragment.lay2DistLabel.setText( GeoFormat.formatDistanceWithUnit( legDistances[ 1 ] / 1e3,
								GotoSailingFragment.gpsMode ) );
					}
					else
					{
						GotoSailingFragment.lay2DistLabel.setText( "-" );
						GotoSailingFragment.lay2TtgLabel.setText( "-" );
					}
				}

				// As on the go-to screen, only the visible direction view is updated.
				if( GotoSailingFragment.compassView.getVisibility() == View.VISIBLE )
				{
					GotoSailingFragment.compassView.setBearing( (float)TrackManager.bearingBetween( AFTrack.getMapSettings(),
							dest.toRoutePoint() ) );
					GotoSailingFragment.compassView.setWaypointMode( AFTrack.mapState == 2? 2 : 1 );
					GotoSailingFragment.compassView.invalidate();
				}
				else
				{
					GotoSailingFragment.cdiView.setBearing( (float)TrackManager.bearingBetween( AFTrack.getMapSettings(),
							dest.toRoutePoint() ) );
					GotoSailingFragment.cdiView.setWaypointMode( AFTrack.mapState == 2? 2 : 1 );
					GotoSailingFragment.cdiView.invalidate();
				}
			}
			break;
		}

		default:
		{
			// Horizontal accuracy always appears; from Android O on, the vertical accuracy is
			// appended after a space and a slash when the location has one, and otherwise the
			// string keeps a trailing space.
			final TextView accuracyText = SatelliteFragment.accuracyText;
			final String accuracyStr = GeoFormat.formatAltitudeUnit( (float)AFTrack.getGpsTracker().location.getAccuracy(), SatelliteFragment.gpsFormat );
			final String appendedVerticalAccuracyStr;
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
				appendedVerticalAccuracyStr = new StringBuilder( accuracyStr ).append( ' ' ).append( AFTrack.getGpsTracker().location.hasVerticalAccuracy() ? "/ " + GeoFormat.formatAltitudeUnit( (float)AFTrack.getGpsTracker().location.getVerticalAccuracyMeters(), SatelliteFragment.gpsFormat ) : "" ).toString();
			else
				appendedVerticalAccuracyStr = accuracyStr;
			accuracyText.setText( appendedVerticalAccuracyStr );

			// The last-fix time changes only while fixQuality is positive, so it keeps the
			// previous fix time when the fix is lost.
			if( AFTrack.getGpsTracker().fixQuality > 0 )
				SatelliteFragment.lastFixText.setText( GeoFormat.formatClock( 0, AFTrack.getGpsTracker().location.getTime() ) );

			// Shown as used over in-view satellites, then two spaces, then the provider.
			SatelliteFragment.satsText.setText( new StringBuffer().append( AFTrack.getGpsTracker().satellites ).append( '/' )
					.append( AFTrack.getGpsTracker().satellitesInView ).append( "  " ).append( AFTrack.getGpsTracker().provider ).toString() );
			SatelliteFragment.correctionText.setText( GeoFormat.formatAltitudeWithUnit( AFTrack.getGpsTracker().altitudeOffset, SatelliteFragment.gpsFormat ) );

			// The pressure row is made visible and filled from lastDistance only while
			// AFTrack.isAlarmMuted is set; nothing here hides it again.
			if( AFTrack.isAlarmMuted )
			{
				SatelliteFragment.pressureText.setText( new StringBuffer().append( GeoFormat.oneDecimalFormat
						.format( AFTrack.getGpsTracker().lastDistance ) ).append( " hPa" ).toString() );
				SatelliteFragment.pressureText.setVisibility( View.VISIBLE );
				SatelliteFragment.pressLabelText.setVisibility( View.VISIBLE );
			}
			SatelliteFragment.compassView.invalidate();
			SatelliteFragment.valueView.invalidate();

			// Shows the magnitude with one decimal and a hemisphere letter: -2.34 gives 2.3° W,
			// and zero counts as E.
			SatelliteFragment.declinationText.setText( String.format( "%3.1f\u00b0 %s", Double
					.valueOf( Math.abs( AFTrack.getGpsTracker().getDeclination() ) ), AFTrack.getGpsTracker().getDeclination() >= 0.0? "E"
					: "W" ) );
			break;
		}
		}
	}
}
