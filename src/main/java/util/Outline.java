package util;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Small helpers shared by the drawing code.
 */
public final class Outline {

	/** The element n places from the end: n = 1 gives the last one. */
	public static <T> T elementFromEnd(ArrayList<T> list, int n) {
		return list.get(list.size() - n);
	}

	/** Gives the finished paint its stroke width and returns a fresh paint for the next one. */
	public static Paint nextPaint(Paint done, float strokeWidth) {
		done.setStrokeWidth(strokeWidth);
		return new Paint();
	}
}
