/*
 * Keeps AbstractItem entries in static concurrent maps shared across the app. register() stores an
 * item by name at once and posts a LocationUpdateTask to the UI thread, which also indexes the
 * item by label and value. unregister() with a null name empties all three maps; with a name, it
 * posts a TaskRunnable for it to the UI thread.
 */
package app.gps;

import android.content.Context;

import app.track.AbstractItem;
import app.track.NamedValue;
import app.ui.TaskRunnable;
import coding.NodeComparator;
import de.dortetia.aftrack.AFTrack;

import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Registry of location items.
 */
public abstract class LocationRegistry {

    public static final ConcurrentSkipListMap<String, AbstractItem> fixCache =
            new ConcurrentSkipListMap<>();

    public static final ConcurrentSkipListMap<String, AbstractItem> fixesByName;

    public static final ConcurrentSkipListMap<NamedValue, AbstractItem> fixesByLocation;

    public static AbstractItem currentFix = null;

    static {
        new ConcurrentSkipListSet<>(new NodeComparator(7));
        fixesByName = new ConcurrentSkipListMap<>();
        new TreeSet<>(new NodeComparator(8));
        fixesByLocation = new ConcurrentSkipListMap<>();
    }

    /**
     * The context must be an AFTrack, or the cast throws ClassCastException after fixesByName has
     * already been updated.
     */
    public static void register(Context context, String name, AbstractItem coding) {
        fixesByName.put(name, coding);
        ((AFTrack) context).runOnUiThread(new LocationUpdateTask(coding, 0));
    }

    public static void unregister(Context context, String name) {
        // A null name means clear everything, and this runs on the calling thread rather than on
        // the UI thread.
        if (name == null) {
            fixesByName.clear();
            fixCache.clear();
            fixesByLocation.clear();
        } else {
            ((AFTrack) context).runOnUiThread(new TaskRunnable(3, name));
        }
    }
}
