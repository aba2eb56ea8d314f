package app.stroke;

import android.graphics.Paint;

import app.files.FileUtils;

public final class PaintFactory extends FileUtils {

    static final float DEFAULT_MITER = 10;

    public PaintFactory(int color, int linewidth) {
    }

    /**
     * Creates a stroke paint for a line.
     * @param isFilled    true for filling a polygon, false for a line
     * @param color       drawing color
     * @param strokeStyle width, cap and join of the line
     */
    public PaintFactory(int type, boolean isFilled, int color, StrokeStyle strokeStyle, int linewidth) {
        Paint polygonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        polygonPaint.setColor(color);
        // STROKE is set whatever isFilled says, so this paint always outlines and never fills.
        polygonPaint.setStyle(Paint.Style.STROKE);
        polygonPaint.setStrokeWidth(strokeStyle.width);
        polygonPaint.setStrokeCap(strokeStyle.cap);
        polygonPaint.setStrokeJoin(strokeStyle.join);
        // A miter limit of 10 sets how far a sharp MITER corner may extend before it is drawn as a
        // bevel.
        polygonPaint.setStrokeMiter(DEFAULT_MITER);
    }

    public PaintFactory(int textColor, boolean isFilled, int color, int textSize) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
    }
}
