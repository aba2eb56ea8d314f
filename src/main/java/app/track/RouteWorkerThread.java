/*
 * Runs one of several background jobs on its own thread, chosen by mode, with target holding the
 * object that job needs. Mode 0 loads stored routes into RouteManager and then notifies a Handler.
 * Mode 1 applies point extensions to the current recording session. Mode 2 refreshes a chart
 * connection's status and notifies a map list fragment. Any other mode downloads a weather icon
 * named by target into WeatherState.iconCache.
 */
package app.track;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import de.dortetia.aftrack.AFTrack;

import weather.StationInfo;
import weather.WeatherState;

import app.log.Log2;
import app.log.FlagHolder;
import app.gps.service.OchartsConnection;
import app.ui2.OfflineMapListFragment;

import java.net.HttpURLConnection;
import java.net.URL;

public final class RouteWorkerThread
  extends Thread
{
  public final int mode;
  public final Object target;
  
  public RouteWorkerThread(Handler handler)
  {
    super("RouteMan-DB-Thread");
    mode = 0;
    target = handler;
  }
  
  public RouteWorkerThread(String iconName)
  {
    super();
    mode = 3;
    target = iconName;
  }
  
  /**
   * target must match the mode: a Handler for 0, an OfflineMapListFragment for 2, or a String icon
   * name for other values besides 1; otherwise run fails with ClassCastException.
   */
  public RouteWorkerThread(Object target, String name, int mode)
  {
    super(name);
    this.mode = mode;
    this.target = target;
  }
  
  @Override
  public final void run()
  {
    switch (mode)
    {
    case 0:
    {
      RouteManager.routeLoaded = false;
      // 19 is the lowest Android thread priority, keeping the database load behind UI work.
      android.os.Process.setThreadPriority(19);
      try
      {
        int size = (RouteManager.routes = RouteManager.routeDb.getTracks(8)).size();
        long selection = RouteManager.lastRouteSelection;
        // With no prior selection (-1), the first route is selected and loaded; otherwise the
        // stored selection is loaded only if it still indexes into the list.
        if ((selection == -1L) && (size > 0))
        {
          RouteManager.lastRouteSelection = 0L;
          TrackStatistics track = (TrackStatistics)RouteManager.routes.get((int)RouteManager.lastRouteSelection);
          RouteManager.routeDb.loadTrackPoints(track, track.pointCount, false);
          RouteManager.lastRouteId = (RouteManager.currentRoute = new TaskRef(track, 0)).getValue();
        }
        else if ((selection != -1L) && (size > selection))
        {
          TrackStatistics track = (TrackStatistics)RouteManager.routes.get((int)RouteManager.lastRouteSelection);
          RouteManager.routeDb.loadTrackPoints(track, track.pointCount, false);
          RouteManager.currentRoute = new TaskRef(track, 0);
          String trackName = AFTrack.currentTrackName;
          RouteManager.computeAscentDescent(track, 0.0D);
          RouteManager.lastRouteId = RouteManager.currentRoute.getValue();
        }
        RouteManager.savedRoutes = RouteManager.routeDb.getTracks(7);
      }
      catch (Exception e)
      {
        // Failures are only logged; the handler below is notified either way.
        Log2.i("AFTrack", "Route manager loadRoutesFromDatabase " + e.getMessage());
      }
      ((Handler)target).sendEmptyMessage(0);
      return;
    }
    case 1:
    {
      setPriority(Thread.MIN_PRIORITY);
      TaskRef session = TrackManager.currentSession;
      if ((session != null) && (session.task != null))
      {
        FlagHolder flags = new FlagHolder();
        // needsRefresh is raised only when the extensions call reports true.
        if (TrackManager.database.applyPointExtensions(TrackManager.currentSession.task, flags)) {
          TrackManager.needsRefresh = true;
        }
      }
      return;
    }
    case 2:
    {
      OchartsConnection connection = AFTrack.ochartsConnection;
      if (connection != null)
      {
        // The fragment's handler gets message 0 whether or not a connection exists.
        connection.fetchStatus();
        MapInfo currentMap = MapManager.currentMap;
      }
      ((OfflineMapListFragment)target).handler.sendEmptyMessage(0);
      return;
    }
    default:
    {
      // downloads a weather icon into the icon cache
      HttpURLConnection connection = null;
      try
      {
        StationInfo station = WeatherState.current;
        // The icon name from target forms the PNG path, and the decoded bitmap is cached under
        // that same name.
        String url = "http://openweathermap.org/img/w/" + (String)target + ".png";
        connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestProperty("User-Agent", "AFTrack");
        connection.setRequestProperty("x-api-key", "YOUR_OPENWEATHERMAP_API_KEY");
        connection.connect();
        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        WeatherState.iconCache.put((String)target, bitmap);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          // If opening the connection failed, connection is still null and the resulting exception
          // is swallowed here too.
          connection.disconnect();
        }
        catch (Throwable ignored) {}
      }
      return;
    }
    }
  }
}
