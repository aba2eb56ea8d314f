/*
 * Runs one route request against the remote routing web service on its own thread. The waypoints
 * become a lon,lat list and the numeric profile becomes a profile name; optional no-go, polyline
 * and polygon lists are appended to a GET URL. The body is read from the success or the error
 * stream. If it starts with '{' or '<', it is parsed through BRouterHelper.parseTrackData and the
 * points are passed to BRouterHelper.routeTrack. Every exit path clears the static
 * BRouterHelper.routing flag, and the finally block sends the handler one empty message with
 * routeTrack's result or 0.
 */
package app.engine;

import android.net.TrafficStats;
import android.os.Handler;

import app.handlers.TaskHandler;
import app.log.Log2;
import app.overlay.RouteConfig;
import app.overlay.SessionState;
import app.track.TrackPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class BRouterHttpThread extends Thread
{
    /**
     * run treats every element as a TrackPoint and reads only its longitude and latitude.
     */
    public final List waypoints;
    public final String nogos;
    public final String polylines;
    public final String polygons;
    /**
     * Numeric profile: 3 selects "trekking", 4 "car-eco", 5 "river" and any other value
     * "hiking-mountain". It is also passed on as RouteConfig.routeMode.
     */
    public final int profile;
    public final RouteStats stats;
    /**
     * A TaskHandler is accepted but only Handler.sendEmptyMessage is used on it.
     */
    public final Handler handler;

    public BRouterHttpThread( ArrayList waypoints, String nogos, String polylines, String polygons, int profile, RouteStats stats, TaskHandler handler )
    {
        this.waypoints = waypoints;
        this.nogos = nogos;
        this.polylines = polylines;
        this.polygons = polygons;
        this.profile = profile;
        this.stats = stats;
        this.handler = handler;
    }


    @Override
    public void run()
    {
        // Longitude comes before latitude and points are joined with '|'. For example, (lon 8.5,
        // lat 47.3) then (8.6, 47.4) gives "8.5,47.3|8.6,47.4". An empty list gives "".
        String lonlats = "";
        int cnt = 0;

        for( TrackPoint point : (List<TrackPoint>)waypoints )
        {
            lonlats = lonlats + ( cnt == 0 ? "" : "|" ) + point.longitude + "," + point.latitude;
            cnt++;
        }

        String nogoList = nogos;
        String polylineList = polylines;
        String polygonList = polygons;

        // Null lists become empty, so each length check below can leave its parameter out of the
        // URL entirely.
        if( nogoList == null ) nogoList = "";
        if( polylineList == null || polylineList.length() <= 0 ) polylineList = "";
        if( polygonList == null || polygonList.length() <= 0 ) polygonList = "";

        String naming = profile == 3 ? "trekking" : "hiking-mountain";

        if( profile == 4 )
        {
            naming = "car-eco";
        }
        if( profile == 5 )
        {
            naming = "river";
        }

        // Tags sockets opened by this thread in Android's per-tag traffic statistics.
        TrafficStats.setThreadStatsTag( 4712 );

        StringBuilder response = new StringBuilder();
        HttpURLConnection conn = null;
        // -1 means routeTrack was never reached; in that case the finally block sends 0 instead.
        long bytesDownloaded = -1;

        try
        {
            // Placeholders are replaced as plain text. The request asks for the first route
            // alternative as GeoJSON.
            String endpoint = "https://brouter.de/brouter?lonlats=xxx&profile=yyy&alternativeidx=0&format=geojson&profile:turnInstructionMode=4"
                                  .replace( "xxx", lonlats )
                                  .replace( "yyy", naming );

            if( nogoList.length() > 0 )
                endpoint += "&nogos=" + nogoList;

            if( polylineList.length() > 0 )
                endpoint += "&polylines=" + polylineList;

            if( polygonList.length() > 0 )
                endpoint += "&polygons=" + polygonList;

            URL url = new URL( endpoint );
            conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod( "GET" );
            conn.setRequestProperty( "User-Agent", "AFTrack" );
            conn.setDoOutput( true );
            conn.connect();

            // A non-200 status is logged with the full URL. The error body is then read into the
            // same buffer, so the prefix check below decides whether anything is parsed.
            if( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                BufferedReader br = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
                String line;
                while( ( line = br.readLine() ) != null )
                {
                    response.append( line );
                    response.append( "\n" );
                }
            }
            else
            {
                Log2.i( "RouterBRouterHelper", "HTTP: " + conn.getResponseCode() + " error " + conn.getResponseMessage() + "\n" + url );

                BufferedReader br = new BufferedReader( new InputStreamReader( conn.getErrorStream(), "UTF-8" ) );
                String line;
                while( ( line = br.readLine() ) != null )
                {
                    response.append( line );
                    response.append( "\n" );
                }
            }

            String data = response.toString();

            if( data != null )
            {
                // Only bodies starting with '{' or '<' are treated as route data. Anything else,
                // such as a plain-text message, is only logged.
                if( data.startsWith( "{" ) || data.startsWith( "<" ) )
                {
                    ArrayList track = new ArrayList();
                    SessionState session = new SessionState();

                    BRouterHelper.parseTrackData( data, waypoints, session, stats, "json" );

                    // Copies the parsed points into a new list for routeTrack. routeTrack gets
                    // zero time and distance, the parsed summary and the shared static routeStore.
                    track.clear();
                    track.addAll( session.history );

                    RouteConfig params = new RouteConfig();

                    params.routeMode = profile;

                    bytesDownloaded = BRouterHelper.routeTrack( track, params, "BRouter", 0L, 0d, session.summary, BRouterHelper.routeStore, stats );
                }
                else
                {
                    Log2.i( "RouterBRouterHelper", "HTTP: Router return " + data );
                }
            }

            BRouterHelper.routing = false;
        }
        catch( IOException iox )
        {
            Log2.i( "RouterBRouterHelper", "HTTP: Router: error 2 " + iox.getMessage() );
            BRouterHelper.routing = false;
            BRouterHelper.routerAvailable = true;
        }
        catch( Exception ex )
        {
            Log2.i( "RouterBRouterHelper", "HTTP: Router: error 3 " + ex.getMessage() );
            BRouterHelper.routing = false;
            BRouterHelper.routerAvailable = true;
        }
        finally
        {
            if( conn != null )
            {
                conn.disconnect();
            }

            if( bytesDownloaded != -1 )
            {
                // The long result is narrowed to int to fit the message's what field.
                handler.sendEmptyMessage( (int)bytesDownloaded );
            }
            else
            {
                handler.sendEmptyMessage( 0 );
            }

            BRouterHelper.routing = false;
        }
    }
}
