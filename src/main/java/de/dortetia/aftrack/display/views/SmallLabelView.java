/*
 * Compound view that inflates small_element into itself in onFinishInflate. After that it forwards
 * label, value and unit text, text sizes, line counts and colours to the three TextViews found in
 * that layout. labelText and valueText keep the last strings given, starting as "x", and
 * onFinishInflate writes them into the views. The two Paints receive the same colour and value
 * size as the views. Most setters use the views without a null check, so they work only after
 * inflation; setTextColor is the one that checks.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

public class SmallLabelView extends LinearLayout {
	public String valueText = "x";
	public String labelText = "x";

	public TextView labelView, valueView, unitView;

	final public int grayColor = Color.DKGRAY;
	final public int lightGrayColor = Color.LTGRAY;

	public SmallLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(32);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setTextSize(160);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * Takes a string resource id and, unlike the String overload, leaves labelText unchanged.
	 */
	public void setLabelText(int labelText) {
		labelView.setText(labelText);
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
		labelView.setText(labelText);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.small_element, this);
		labelView = (TextView) this.findViewById(R.id.small_label);
		valueView = (TextView) this.findViewById(R.id.small_value);
		unitView = (TextView) this.findViewById(R.id.small_unit);
		// valueView is used under the same check, so the layout must supply it whenever it
		// supplies the label.
		if (labelView != null) {
			labelView.setText(labelText);
			valueView.setText(valueText);
		}
	}

	public void setBigTextLines(int maxLines) {
		valueView.setLines(maxLines);
		unitView.setLines(maxLines);
		invalidate();
	}

	public void setBigTextSize(int textSize) {
		valuePaint.setTextSize(textSize);
		// TextView.setTextSize reads the number as scaled sp while the Paint reads it as px, so on
		// dense screens the two sizes differ.
		valueView.setTextSize(textSize);
		invalidate();
	}

	public Paint labelPaint;
	public Paint valuePaint;

	public void setScreenInvers(boolean screenBrightnessInvers) {

		// true gives light text on a dark background. The text colour reaches the two Paints
		// and the TextViews.
		if (screenBrightnessInvers) {
			setTextColor(lightGrayColor);
			setBackgroundColor(grayColor);
		} else {
			setTextColor(grayColor);
			setBackgroundColor(lightGrayColor);
		}
	}

	public void setText(String text) {
		this.valueText = text;
		valueView.setText(text);
	}
	public void setTextColor(int color) {
		labelPaint.setColor(color);
		valuePaint.setColor(color);
		if (labelView != null) {
			labelView.setTextColor(color);
			valueView.setTextColor(color);
			unitView.setTextColor(color);
		}
		invalidate();
	}

	public void setUnitText(String text) {
		unitView.setText(text);
	}
	public void setUnitTextSize(int textSize) {
		unitView.setTextSize(textSize);
		invalidate();
	}

}
