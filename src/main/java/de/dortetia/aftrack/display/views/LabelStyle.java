package de.dortetia.aftrack.display.views;

import android.content.res.ColorStateList;
import android.graphics.Typeface;

/**
 * What one snack shows (SnackContainer.showSnack): the message, an optional action text with its
 * icon, the colours, and how long it stays (ms; 0 or less stays until dismissed). Height 0 keeps
 * the layout's height; typeface null the default.
 */
public final class LabelStyle {
	public final String title;
	public String subtitle;
	public int icon;
	public int imageRes;
	public Typeface typeface;
	public final ColorStateList textColor;
	public final ColorStateList background;
	public int height;
	public final int delay;

	public LabelStyle(String message, int duration, ColorStateList textColor, ColorStateList background)
	{
		this.title = message;
		this.delay = duration;
		this.textColor = textColor;
		this.background = background;
	}
}
