package util;

import android.graphics.Paint;
import android.util.Log;

import java.util.List;

/**
 * Small shared helpers: string joining, StringBuilder starts, paint copies and the short
 * arithmetic expressions the drawing and parsing code shares. In the arithmetic helpers the
 * leading arguments that repeat an operand are not used; the result comes from the last ones.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/* ------------------------------------------------------------------ strings */

	/** a followed by b, e.g. a path and a file name. */
	public static String concat(String a, Object b) {
		return a + b;
	}

	public static String concat(String a, Object b, String c) {
		return a + b + c;
	}

	/** Appends a and b to the builder and returns its whole text. */
	public static String concat(StringBuilder sb, Object a, Object b) {
		return sb.append(a).append(b).toString();
	}

	/** A builder starting with s; null starts it empty. */
	public static StringBuilder builderOf(String s) {
		return new StringBuilder(s == null ? "" : s);
	}

	public static StringBuilder builderOf(String a, String b) {
		return builderOf(a).append(b);
	}

	public static StringBuilder builderOf(String a, Object b, String c) {
		return builderOf(a).append(b).append(c);
	}

	/** name with the extension ext appended unless it already ends with it (case ignored). */
	public static String ensureExtension(String name, String ext) {
		if (name.toLowerCase().endsWith(ext.toLowerCase())) {
			return name;
		}
		return name + ext;
	}

	/** File name from a base name and an extension without its dot, e.g. "temp" and "gpx". */
	public static String joinFileName(String name, String ext) {
		return name + "." + ext;
	}

	/** The element n places from the end: 1 is the last one. */
	public static Object getFromEnd(List<?> list, int n) {
		return list.get(list.size() - n);
	}

	public static void log(Object value) {
		Log.d("AFTrack", String.valueOf(value));
	}

	/** Hands a queued task on: a Runnable is run. */
	public static void dispatch(Object task) {
		if (task instanceof Runnable) {
			((Runnable) task).run();
		}
	}

	/** Reports a failed cast of value. */
	public static void castFailed(Object value) {
		throw new ClassCastException(value == null ? "null" : value.getClass().getName() + " cannot be cast");
	}

	/* ------------------------------------------------------------------ paints */

	/** A copy of paint with the given style and stroke width. */
	public static Paint copyPaint(Paint paint, Paint.Style style, float strokeWidth) {
		Paint copy = copyPaint(paint, strokeWidth);
		copy.setStyle(style);
		return copy;
	}

	/** A copy of paint with the given stroke width. */
	public static Paint copyPaint(Paint paint, float strokeWidth) {
		Paint copy = new Paint(paint);
		copy.setStrokeWidth(strokeWidth);
		return copy;
	}

	/* ------------------------------------------------------------------ arithmetic */

	/** value / divisor, e.g. micro-degrees to degrees. */
	public static double scaleValue(double a, double b, double value, double divisor) {
		return value / divisor;
	}

	public static double scaleValue(double a, double b, double c, double value, double divisor) {
		return value / divisor;
	}

	/** value * factor, e.g. metres to feet. */
	public static double multiply(double a, double b, double value, double factor) {
		return value * factor;
	}

	public static double multiply(double a, double b, double c, double value, double factor) {
		return value * factor;
	}

	/** value + offset. */
	public static double add(double a, double b, double value, double offset) {
		return value + offset;
	}

	/** value * factor + offset. */
	public static double multiplyAdd(double a, double b, double value, double factor, double offset) {
		return value * factor + offset;
	}

	/** (high - low) / divisor + low, e.g. the centre between two bounds. */
	public static int midpoint(int high, int low, int divisor, int offset) {
		return (high - low) / divisor + offset;
	}

	public static double midpoint(double high, double low, double divisor, double offset) {
		return (high - low) / divisor + offset;
	}

	/** sin(angle) * radius, the y offset of a point at that angle. */
	public static double scaledSin(double angle, double radius, double unused) {
		return Math.sin(angle) * radius;
	}

	/** sin(angle) * radius + base. */
	public static double scaledSinPlus(double angle, double radius, double unused, double base, double unused2) {
		return Math.sin(angle) * radius + base;
	}

	/** Low-pass filter step: (value - previous) * alpha + base. */
	public static float lowPass(float value, float previous, float alpha, float base) {
		return (value - previous) * alpha + base;
	}
}
