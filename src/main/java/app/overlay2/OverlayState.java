/*
 * Mutable holder grouping a screen position, an untyped entry list and a WayGroup.
 */
package app.overlay2;

import android.graphics.Point;

import java.util.ArrayList;

import app.track.WayGroup;

public final class OverlayState
{
   public Point position;
   public ArrayList entries;
   public WayGroup trackInfo;

}
