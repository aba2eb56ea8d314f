/*
 * Pairs a text label with a bitmap; both references are fixed at construction.
 */
package app.map5;

import android.graphics.Bitmap;

public final class LabeledBitmap
{
    public final String label;
    public final Bitmap bitmap;

    public LabeledBitmap(String label, Bitmap bitmap)
    {
        this.label = label;
        this.bitmap = bitmap;
    }
}
