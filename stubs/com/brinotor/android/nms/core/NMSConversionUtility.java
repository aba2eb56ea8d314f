// Stand-in for the chart SDK's NMSConversionUtility (com.brinotor.android.nms.core), outside code that is not
// available.
package com.brinotor.android.nms.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class NMSConversionUtility {
    private NMSConversionUtility() {
    }

    public static Bitmap drawableToBitmap(int drawableResID) {
        Drawable drawable = JNIHelper.getContext().getDrawable(drawableResID);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static float getDensity() {
        return JNIHelper.getContext().getResources().getDisplayMetrics().density;
    }
}
