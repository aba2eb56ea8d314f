package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

/**
 * Orientation state computed from the phone sensors (shared by the GPS service and its readers),
 * and the lookup of sensor plugin apps.
 */
public final class SensorUtils {
    /** azimuth, pitch and roll in radians; created on the first sensor event */
    public static float[] orientation;
    public static final float[] rotationMatrix = new float[9];
    public static final float[] inclinationMatrix = new float[9];
    /** the last rotation vector values; created on the first rotation vector event */
    public static float[] rotationVector;
    /** the last gyroscope rotation axis (rates scaled by their magnitude above 0.1 rad/s) */
    public static final float[] gyroAxis = new float[3];
    /** timestamp (ns) of the last gyroscope event, 0 before the first */
    public static long lastGyroTimestamp;

    /**
     * The plugin activities that answer aftrack.intent.action.PICK_PLUGIN with the given
     * category, with their matching intent filter.
     */
    public static ArrayList<ResolveInfo> findSensorPlugins(Context context, String category) {
        Intent intent = new Intent("aftrack.intent.action.PICK_PLUGIN");
        intent.addCategory(category);
        ArrayList<ResolveInfo> plugins = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)) {
            if (info.activityInfo != null && info.filter != null) {
                plugins.add(info);
            }
        }
        return plugins;
    }
}
