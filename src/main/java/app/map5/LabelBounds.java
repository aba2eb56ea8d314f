/*
 * Mutable holder for a label's text, kind, pixel size and bounding rectangle.
 */
package app.map5;

import android.graphics.RectF;

public final class LabelBounds {
	
	public int kind, width, height;
	public String label;
	public RectF bounds;

	{
		label = "";
		bounds = new RectF();
	}

	public LabelBounds() {
		new RectF();
	}
	
}
