/*
 * Builds a full route from mixed-mode waypoints on a background thread. Consecutive waypoints are
 * grouped by pointMode into SessionState objects. Modes 1 and 2 are routed through BRouterHelper;
 * mode 0 is kept as straight segments, which get a "BL" label on the first point, altitude lookups
 * and direct-route time and distance. Time, distance, summaries and stats are summed across
 * groups. The concatenated track then goes to BRouterHelper.routeTrack, whose result is posted to
 * the handler. The static BRouterHelper.routeStore is set before routing, and
 * BRouterHelper.starting is cleared at the end.
 */
package app.engine;

import util.StringUtils;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.AppDatabase;

import btools.routingapp.IBRouterService;

import de.dortetia.aftrack.AFTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.RouteManager;

import app.files.FileUtils;

import app.log.GeoFormat;

import app.paths.AppPaths;

import app.overlay.SessionState;
import app.overlay.RouteConfig;
import app.overlay.RouteOverlay;

public final class RouteManagerThread extends Thread
{
    /**
     * May be null. In that case, groups with routeMode 5 or higher go through
     * BRouterHelper.computeRoute.
     */
    public final IBRouterService routerService;

    public final RouteConfig params;

    public final Handler handler;

    public final List waypoints;

    /**
     * Published into the static BRouterHelper.routeStore when run starts, so helper calls and
     * BRouterHttpThread read the same store.
     */
    public final AppDatabase routeStore;

    public RouteManagerThread( AppDatabase routeStore, ArrayList waypoints, IBRouterService routerService, RouteConfig params, Handler handler )
    {
        super( "RouteManager-Thread" );

        this.routeStore = routeStore;
        this.waypoints = waypoints;
        this.routerService = routerService;
        this.params = params;
        this.handler = handler;
    }


    @Override
    public void run()
    {
        BRouterHelper.routeStore = routeStore;

        ArrayList track = new ArrayList();
        ArrayList sessions = new ArrayList();

        SessionState session = new SessionState();
        // Requires a non-empty waypoint list; the first point's mode opens the first group.
        session.version = ((TrackPoint)waypoints.get( 0 )).pointMode;
        sessions.add( session );

        // A point whose mode differs from the current group's closes that group and also opens the
        // next, so the boundary point is shared. For example, modes [0,0,1,1] give [p0,p1,p2] then
        // [p2,p3]. A differing last point does not split: [0,1] stays one mode-0 group [p0,p1].
        for( int i = 0; i < waypoints.size(); i++ )
        {
            TrackPoint point = (TrackPoint)waypoints.get( i );
            session.history.add( point );

            if( point.pointMode != session.version && ( i + 1 ) != waypoints.size() )
            {
                session = new SessionState();
                session.version = point.pointMode;
                session.history.add( point );
                sessions.add( session );
            }
        }

        RouteStats stats = new RouteStats();

        long routeTime = 0;
        double routeDist = 0d;
        String summary = "";

        ArrayList partial;

        for( Iterator itr = sessions.iterator(); itr.hasNext(); )
        {
            session = (SessionState)itr.next();

            // route each group of waypoints according to its mode
            boolean isBRouter = session.version == 1 || session.version == 2;
            // Groups whose mode is not 0, 1 or 2 match neither branch and add nothing to the
            // track.
            boolean isStatic = session.version == 0;

            partial = session.history;

            if( isBRouter )
            {
                // The remote request is used whenever a service is bound or routeMode is below 5.
                if( this.routerService != null || params.routeMode < 5 )
                {
                    session = BRouterHelper.requestRemoteRoute( partial, params, stats, routerService );
                }
                else
                {
                    session = BRouterHelper.computeRoute( partial, params, stats );
                }

                // copy processed overlays back to trackpoints
                Iterator entries = session.attributes.entrySet().iterator();
                ArrayList data = session.history;

                while( entries.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)entries.next();
                    int i = (Integer)entry.getKey();

                    if( i >= data.size() ) continue;

                    TrackPoint point = (TrackPoint)data.get( i );
                    if( point == null ) continue;

                    RouteOverlay overlay = (RouteOverlay)entry.getValue();

                    point.label = overlay.label;
                    point.duration = overlay.endLat;
                    point.label += ";" + ( (int)overlay.endLat );
                    point.label += ";" + ( (int)overlay.scale );
                    point.label += overlay.tag;
                }

                // addAll copies the point references into track, so clearing the session's lists
                // afterwards leaves the track intact.
                track.addAll( session.history );
                routeTime += session.timestamp;
                routeDist += session.distance;

                session.attributes.clear();
                session.history.clear();

                // A separator is added only once the summary is longer than 2 characters. For
                // example, "abc" then "def" gives "abc,\ndef".
                summary = summary + ( summary.length() > 2 ? ",\n" : "" ) + session.summary;

                long dur = session.timestamp / 1000 / 60;
            }
            else if( isStatic )
            {
                // With routeMode 5 or 6, labelling and altitude lookup are skipped, but the points
                // are still appended and timed below.
                if( params.routeMode != 5 && params.routeMode != 6 )
                {
                    int numPoints = 0;

                    for( Iterator<TrackPoint> iter = partial.iterator(); iter.hasNext(); )
                    {
                        TrackPoint point = iter.next();

                        // Only the group's first point is labelled, with the distance and bearing
                        // to the group's second point.
                        if( numPoints == 0 )
                        {
                            double dist = TrackManager.distanceBetweenPoints( point, (TrackPoint)partial.get( 1 ) );
                            int lastIdx;
                            double bearing;

                            if( track.size() > 0 )
                            {
                                // turn angle relative to the end of the previous segment
                                lastIdx = track.size();
                                TrackPoint prevPoint = (TrackPoint)track.get( Math.max( 0, track.size() - 2 ) );

                                double prevBearing = GeoFormat.normalizeDegrees( TrackManager.bearingBetweenPoints( prevPoint, point ) );
                                bearing = GeoFormat.normalizeDegrees( GeoFormat.normalizeDegrees( TrackManager.bearingBetweenPoints( point, (TrackPoint)partial.get( 1 ) ) ) - prevBearing );

                                if( bearing < -180 )
                                {
                                    bearing += 360;
                                }
                                else if( bearing > 180 )
                                {
                                    bearing -= 360;
                                }
                            }
                            else
                            {
                                bearing = TrackManager.bearingBetweenPoints( point, (TrackPoint)partial.get( 1 ) );
                                lastIdx = 0;
                            }

                            point.label = "BL" + ";" + ( (int)dist ) + ";" + ( (int)bearing ) + ";" + lastIdx;
                        }

                        numPoints++;

                        // look up the altitude, ask BRouter when it is unknown
                        point.altitude = GeoUtils.getElevation( point.latitude, point.longitude );

                        if( Double.isNaN( point.altitude ) )
                        {
                            double[] lats = new double[] { point.latitude, point.latitude + 0.000000001 };
                            // The end point is offset by 1e-9 degrees so the two-point request has
                            // distinct start and end.
                            double[] lons = new double[] { point.longitude, point.longitude + 0.000000001 };

                            Bundle bundle;
                            ArrayList<Double> altitudes = new ArrayList<>();

                            bundle = new Bundle();

                            if( RouteManager.savedIndex > 47 )
                            {
                                bundle.putInt( "engineMode", 2 );
                                bundle.putString( "lonlats", point.longitude + "," + point.latitude );
                            }
                            else
                            {
                                bundle.putDoubleArray( "lats", lats );
                                bundle.putDoubleArray( "lons", lons );
                                bundle.putString( "fast", "0" );
                                bundle.putString( "v", "foot" );
                                bundle.putString( "trackFormat", "gpx" );
                                bundle.putString( "turnInstructionFormat", "osmand" );
                            }

                            File file = new File( AppPaths.dataDir + "brouterwpt.gpx" );

                            if( !file.getParentFile().exists() )
                                file.getParentFile().mkdir();

                            // Clears any file left from an earlier lookup, so the file holds only
                            // this lookup's GPX.
                            file.delete();

                            IBRouterService service = RouteManager.getRoutingService();
                            double altitude;

                            if( service == null )
                            {
                                // Without a service the altitude becomes 0. Since 0 is not NaN,
                                // the point is then marked as having an altitude.
                                altitude = 0d;
                            }
                            else
                            {
                                altitude = Double.NaN;
                                System.currentTimeMillis();

                                try
                                {
                                    String result = service.getTrackFromParams( bundle );

                                    System.currentTimeMillis();
                                    System.currentTimeMillis();

                                    if( result == null )
                                    {
                                        file.exists();
                                    }
                                    else if( result.startsWith( "<" ) )
                                    {
                                        FileUtils.writeText( file, result );
                                        for( String line : result.split( "\n" ) )
                                        {
                                            if( line.contains( "<ele>" ) )
                                            {
                                                try
                                                {
                                                    // Reads the text between "<ele>" and "</ele>" on the
                                                    // same line. A parse failure is printed and the scan
                                                    // moves to the next line.
                                                    altitude = Double.parseDouble( line.substring( line.indexOf( "<ele>" ) + 5, line.indexOf( "</ele>" ) ) );
                                                    break;
                                                }
                                                catch( NumberFormatException x )
                                                {
                                                    x.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                catch( Exception e )
                                {
                                    e.printStackTrace();
                                }
                            }

                            point.altitude = altitude;
                        }

                        // A lookup that found nothing leaves NaN, which is stored as altitude 0
                        // with hasAltitude false.
                        if( !Double.isNaN( point.altitude ) )
                        {
                            point.hasAltitude = true;
                        }
                        else
                        {
                            point.hasAltitude = false;
                            point.altitude = 0d;
                        }
                    }
                }

                track.addAll( partial );

                // update stats for the direct route
                if( partial.size() > 1 )
                {
                    // The converted speed is multiplied by 1000, so distance divided by it gives
                    // hours. For example, a speed converting to 10 gives 10,000. A distance of
                    // 5,000 then gives 0.5 h, which adds 1,800,000 ms to routeTime.
                    double speedMps = GeoFormat.knotsToKmh( FileUtils.getDirectRouteSpeed( AFTrack.getAppContext() ) ) * 1000;
                    float fac = FileUtils.getDirectRouteFactor( AFTrack.getAppContext() );
                    double dist = 0d;

                    // Sums consecutive pairs and stops after the last pair. Three points give
                    // d(0,1)+d(1,2).
                    for( int idx = 0; idx < partial.size(); idx++ )
                    {
                        TrackPoint point = (TrackPoint)partial.get( idx );
                        TrackPoint point2 = (TrackPoint)partial.get( idx + 1 );

                        dist = dist + TrackManager.distanceBetweenPoints( point, point2 );

                        if( ( idx + 2 ) == partial.size() ) break;
                    }

                    double time = dist / speedMps;
                    routeTime = routeTime + (long)( time * 60d * 60d * 1000d );
                    // routeDist is updated through StringUtils.multiplyAdd from the direct-route
                    // factor and the computed time.
                    routeDist = StringUtils.multiplyAdd( fac, fac, fac, time, routeDist );

                    // Seeds the "direct" entry with 0 so the unboxing in the next statement never
                    // sees null.
                    if( stats.distances.get( "direct" ) == null )
                    {
                        stats.distances.put( "direct", 0d );
                    }

                    stats.distances.put( "direct", (Double)stats.distances.get( "direct" ) + dist );
                }

                // partial is this group's own history list, so clearing it only empties the group;
                // track already holds the points.
                partial.clear();
            } // end direct route handling
        }

        System.currentTimeMillis();

        // The whole concatenated track, totals and joined summary go to routeTrack with the shared
        // store. Its long result is narrowed to int for the message.
        long msgRes = BRouterHelper.routeTrack( track, this.params, "BRouter", routeTime, routeDist, summary, BRouterHelper.routeStore, stats );

        System.currentTimeMillis();
        System.currentTimeMillis();

        handler.sendEmptyMessage( (int)msgRes );

        // Cleared only after the result message has been posted.
        BRouterHelper.starting = false;
    }
}
