/*
 * Shows a label, a value and a unit, using three TextViews that onFinishInflate inflates from
 * goto_element into this layout. The setters pass text, line count, size and color on to those
 * views and request a new layout and redraw. setScreenInvers swaps dark gray and light gray
 * between the text and the background. Only setTextColor checks whether the views exist. The other
 * setters read the views directly, so they need inflation to have finished first.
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

public class GoToLabelView extends LinearLayout {
    public final int backgroundColor;
    public Paint bigPaint;
    public final int textColor;
    public Paint smallPaint;
    public TextView smallLabel;
    public TextView valueView;
    public TextView unitView;
    /**
     * Defaults that onFinishInflate copies into the views; changing these fields later does not
     * update the screen without a setter.
     */
    public String text = "123.4";
    public String labelText = "None";


    public GoToLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textColor = Color.DKGRAY;
        backgroundColor = Color.LTGRAY;
        Paint newPaint = new Paint();
        smallPaint = newPaint;
        newPaint.setAntiAlias(true);
        smallPaint.setTextSize(32.0F);
        smallPaint.setColor(Color.BLACK);
        smallPaint.setTextAlign(Paint.Align.LEFT);
        bigPaint = new Paint();
        bigPaint.setAntiAlias(true);
        bigPaint.setTextSize(160.0F);
        bigPaint.setColor(Color.BLACK);
        bigPaint.setTextAlign(Paint.Align.RIGHT);

    }

    /**
     * Unlike the String overload, this does not update labelText, so a later reinflation would
     * show the old label.
     */
    public void setLabelText(int resId) {
        smallLabel.setText(resId);
    }

    public void setLabelText(String newText) {
        labelText = newText;
        smallLabel.setText(newText);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.goto_element, this);
        smallLabel = (TextView) findViewById(R.id.small_label);
        valueView = (TextView) findViewById(R.id.small_value);
        unitView = (TextView) findViewById(R.id.small_unit);
        // Only smallLabel is checked; valueView is assumed to exist whenever smallLabel does.
        if (smallLabel != null) {
            smallLabel.setText(labelText);
            valueView.setText(text);
        }
    }

    public void setBigTextLines(int lines) {
        valueView.setLines(lines);
        unitView.setLines(lines);
        requestLayout();
        invalidate();
    }

    /**
     * The same number means pixels for the Paint but scaled pixels for the TextView, so the two
     * sizes differ on most screens.
     */
    public void setBigTextSize(int bigSize) {
        bigPaint.setTextSize(bigSize);
        valueView.setTextSize(bigSize);
        requestLayout();
        invalidate();
    }

    /**
     * false gives dark gray text on a light gray background; true swaps the two colors.
     */
    public void setScreenInvers(boolean invers) {
        int darker;
        int lighter;
        darker = textColor;
        lighter = backgroundColor;
        if (!invers) {
            setTextColor(darker);
            setBackgroundColor(lighter);

        } else {
            setTextColor(lighter);
            setBackgroundColor(darker);
        }
    }

    public void setText(String text) {
        this.text = text;
        valueView.setText(text);
    }

    public void setTextColor(int color) {
        smallPaint.setColor(color);
        bigPaint.setColor(color);
        // The paints are updated before this check, so calling this before inflation still changes
        // the colors of the paints.
        if (smallLabel != null) {
            smallLabel.setTextColor(color);
            valueView.setTextColor(color);
            unitView.setTextColor(color);
        }
        invalidate();
    }

    public void setUnitText(String unit) {
        unitView.setText(unit);
        requestLayout();
        invalidate();
    }

    public void setUnitTextSize(int bigSize) {
        unitView.setTextSize(bigSize);
        requestLayout();
        invalidate();
    }
}
