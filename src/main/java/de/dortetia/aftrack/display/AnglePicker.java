/*
 * A touch position becomes an angle through atan2 and goes through setAngle, which normalises it
 * and invalidates the view, so onDraw always redraws the pointer from the stored angle; the two
 * paints are set up once in the constructor, with stroke widths scaled by screen density.
 */
package de.dortetia.aftrack.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob for picking a direction: a circle with a pointer from its centre. Touching or
 * dragging turns the pointer to the touched point. The angle is in degrees clockwise from the top
 * (0 north, 90 east).
 */
public class AnglePicker extends View {

	public float angle;
	public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnglePicker(Context context) {
		this(context, null);
	}

	public AnglePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2 * density);
		circlePaint.setColor(0xFF808080);
		pointerPaint.setStyle(Paint.Style.STROKE);
		pointerPaint.setStrokeWidth(4 * density);
		pointerPaint.setStrokeCap(Paint.Cap.ROUND);
		pointerPaint.setColor(0xFF1060C0);
	}

	public float getAngle() {
		return angle;
	}

	/** Sets the angle, brought into 0..360. */
	public void setAngle(float degrees) {
		// Java's % keeps the sign of the dividend, so a negative remainder gets 360 added: -30
		// gives 330, 725 gives 5 and 360 gives 0.
		float a = degrees % 360f;
		angle = a < 0 ? a + 360f : a;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is reduced by the circle's stroke width so the outline is not clipped at the
		// view's edge.
		float radius = Math.min(cx, cy) - circlePaint.getStrokeWidth();
		canvas.drawCircle(cx, cy, radius, circlePaint);
		double rad = Math.toRadians(angle);
		// x uses sin and y uses minus cos because screen y grows downwards: at 90 degrees the
		// pointer ends at (cx + radius, cy), to the right of the centre.
		canvas.drawLine(cx, cy, (float) (cx + Math.sin(rad) * radius), (float) (cy - Math.cos(rad) * radius), pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Keeps a scrolling parent from taking over the drag while the knob turns.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// atan2(dx, -dy) measures clockwise from the top: a touch straight right (dx > 0, dy =
			// 0) gives 90, a touch straight left gives -90, which setAngle turns into 270.
			setAngle((float) Math.toDegrees(Math.atan2(dx, -dy)));
			return true;
		}
		// A lift is consumed; any other action goes to the default View handling.
		return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
	}
}
