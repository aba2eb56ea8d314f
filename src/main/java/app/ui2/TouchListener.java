/*
 * Touch handler shared by several views, where mode picks the behaviour. Modes 0 to 2 forward
 * every event to a GestureDetector held in owner. Any other mode treats target as a RouteOverlay
 * and owner as a MapFragmentBase. On a finger down while the overlay's center is locked, it
 * unlocks the overlay and moves the selected route point to the current map center.
 */
package app.ui2;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.log.GeoPoint;
import app.map5.RouteOverlay;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class TouchListener
    implements android.view.View.OnTouchListener
{

    public final int mode;
    public final Object target;
    public final Object owner;
    

    public TouchListener(int mode, Object target, Object owner)
    {
      
        this.mode = mode;
        this.target = target;
        this.owner = owner;
    }

    public boolean onTouch(View view, MotionEvent event)
    {
        switch(mode)
        {
        case 0: 
            return ((GestureDetector)owner).onTouchEvent(event);

        case 1:
            return ((GestureDetector)owner).onTouchEvent(event);
                        
        case 2:
            return ((GestureDetector)owner).onTouchEvent(event);
        
        default:
            // Only the press that unlocks returns true and is consumed, and every other event
            // passes through.
            boolean newState=false;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
               RouteOverlay listener=((RouteOverlay)target);
               if(listener.centerLocked)
               {
                   newState=true;
                   listener.centerLocked=false;
                   view.setBackgroundColor(Color.TRANSPARENT);
                   int moveIndex = listener.selectedIndex;
                   MapFragmentBase mapF=(MapFragmentBase) owner;
                   GeoPoint mapC = mapF.getMapCenter();
                   // The point at selectedIndex takes the map center. Then the cached segments,
                   // drawnCount and projection offset are reset.
                   listener.routeLayer.updatePoint(moveIndex,mapC);
                   listener.routeLayer.segments.clear();
                   listener.drawnCount=0;
                   listener.projection.setOffset(0, 0);
                   // The waypoint action selector goes back to its first entry.
                   listener.add_wpt_action.setSelection(0);
               }
            }
            return newState;
            }
    }
}
