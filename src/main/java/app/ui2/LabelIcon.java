/*
 * Immutable pair of a text label and its drawable icon.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

public final class LabelIcon {
    public final Drawable icon;
    public final String label;

    public LabelIcon(final String label, final Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
