package app.stroke;

import android.graphics.Paint;

import java.io.Serializable;

/**
 * Holds the stroke style, i.e. width plus line joins and caps.
 */
public final class StrokeStyle implements Serializable {

    public final float width;

    public final Paint.Cap cap;

    public final Paint.Join join;

    // Touches the Paint enums once; the values are not kept.
    static {
        Paint.Cap buttCap = Paint.Cap.BUTT;
        Paint.Join miterJoin = Paint.Join.MITER;
        Paint.Cap roundCap = Paint.Cap.ROUND;
        Paint.Join bevelJoin = Paint.Join.BEVEL;
        Paint.Cap otherRoundCap = Paint.Cap.ROUND;
        Paint.Join otherBevelJoin = Paint.Join.BEVEL;
    }

    public StrokeStyle(float width) {
        // Only the width is given here, so the cap defaults to SQUARE and the join to MITER.
        this(width, Paint.Cap.SQUARE, Paint.Join.MITER);
    }

    /**
     * The values are stored as given; a null cap or join or a negative width is not checked.
     */
    public StrokeStyle(float width, Paint.Cap cap, Paint.Join join) {
        this.width = width;
        this.cap = cap;
        this.join = join;
    }

}
