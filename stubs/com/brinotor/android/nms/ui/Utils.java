// Stand-in for the chart SDK's Utils (com.brinotor.android.nms.ui), outside code that is not available.
package com.brinotor.android.nms.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.JNIHelper;

public final class Utils {
    private Utils() {
    }

    /**
     * Rotates (x, y) around the anchor by angle degrees, or by -angle when inverse is set.
     */
    public static Point getRotatePointAroundAnAnchor(float x, float y, float anchorX, float anchorY, float angle, boolean inverse) {
        double radians = Math.toRadians(inverse ? -angle : angle);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = x - anchorX;
        double dy = y - anchorY;
        return new Point((int) Math.round(anchorX + dx * cos - dy * sin), (int) Math.round(anchorY + dx * sin + dy * cos));
    }

    /**
     * A tablet whose shorter screen side has at least 720 pixels.
     */
    public static boolean isHDonTablet() {
        Resources resources = JNIHelper.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return resources.getBoolean(R.bool.isTablet) && Math.min(metrics.widthPixels, metrics.heightPixels) >= 720;
    }
}
