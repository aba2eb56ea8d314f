/*
 * TextView that reports its measured size with width and height swapped when it is taller than
 * wide, so the reported width is always at least the height.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {

	public int measuredWidth;


    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Rect();
    }

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		// Text measured 40 wide and 200 tall is reported as 200 by 40; 200 by 40 stays as it is.
		if(measuredWidth < measuredHeight)
			setMeasuredDimension(measuredHeight, measuredWidth);
		else
			setMeasuredDimension(measuredWidth, measuredHeight);
	}

}
