/*
 * Holds a mode, a current waypoint and a history list of untyped entries.
 */
package app.overlay2;

import java.util.ArrayList;

import app.track.Waypoint;

public final class LayerState {

    public int mode = 0;
    public Waypoint current = null;
    public final ArrayList<Object> history =
            new ArrayList<>();

}
