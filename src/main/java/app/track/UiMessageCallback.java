/*
 * A Handler callback whose behaviour is fixed by kind at construction. Kind 0 restarts the update
 * of the current route, reloads the last selected route and refreshes the map. Any other kind sets
 * RouteManager's refill, redraw and loaded flags, and refreshes the map only when message.what is
 * positive. Both branches report the message as handled.
 */
package app.track;

import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.AFTrack;

import java.util.Objects;

public final class UiMessageCallback implements Handler.Callback
{
  public final int kind;

  @Override
  public final boolean handleMessage(Message message)
  {
    switch (kind)
    {
    case 0:
      Objects.toString(message);
      RouteManager.startRouteUpdate(RouteManager.currentRoute);
      RouteManager.loadRoute(RouteManager.lastRouteSelection);
      AFTrack.refreshMapView();
      return true;

    default:
      RouteManager.needsRefill = true;
      RouteManager.needsRedraw = true;
      RouteManager.routeLoaded = true;
      if (message.what > 0)
      {
        AFTrack.refreshMapView();
      }
      return true;
    }
  }

  public UiMessageCallback(int kind)
  {
	  this.kind = kind;
  }
}
