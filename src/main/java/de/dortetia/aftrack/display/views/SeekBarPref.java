/*
 * Preference holding an int from 1 to 99, edited with a SeekBar and a text label that onCreateView
 * adds to the row's widget frame. The current value lives in the value field. It is loaded in
 * onSetInitialValue and changed in onProgressChanged, which clamps it and lets change listeners
 * veto it. It is written to SharedPreferences only when the finger is lifted, in
 * onStopTrackingTouch. The android:name attribute, if present, is appended to the shown number,
 * and android:max sets the bar's range, 100 by default.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPref extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Namespace used to read the android: attributes from the XML.
     */
    public static final String ANDROIDNS="http://schemas.android.com/apk/res/android";

    public int max;
    public int value = 25;
	public final String suffix;
    public Context context;
    public SeekBar seekBar;
	public TextView valueView;
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	    // On restore the stored int is used, or 25 if none is stored; otherwise the default from
	    // onGetDefaultValue is taken and stored at once.
	    value = restorePersistedValue?getPersistedInt(25): (Integer) defaultValue;

	    if (!restorePersistedValue) {
	        persistInt(value);
	    }		
	}
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
	    // A missing attribute gives 25, and values are clamped, so 150 becomes 99 and 0 becomes 1.
	    // With increment 1 the rounding step leaves v unchanged.
	    int v=a.getInt(index,25);
	    if(v>99){
	        v=99;
	    } else if(v<1){
	        v=1;
	    }
	    int increment = 1;
	    if((v % increment) != 0) {
	        v=(int)Math.round((float)v/increment)*increment;
	    }
	    return v;		
	}
    public SeekBarPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        suffix = attrs.getAttributeValue(ANDROIDNS,"name");
        attrs.getAttributeIntValue(ANDROIDNS, "defaultValue", 25);
        max = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
    }

    public SeekBarPref(Context context) {
        // Passes null attributes, which the three-argument constructor turns into suffix null and
        // max 100.
        this(context, null, 0);
    }

    public SeekBarPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        suffix = attrs == null ? null : attrs.getAttributeValue(ANDROIDNS,"name");
        max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
    }
	@Override
	public final void onBindView(View view) {
	    super.onBindView(view);
	    // seekBar stays null until onCreateView has run, so nothing is updated before that.
	    if (seekBar != null) {
	    	seekBar.setProgress(value);
        	valueView.setText(""+(value)+(suffix==null?"":suffix));
	    }
	}
	@Override
	public final void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		int value = newValue;
	    int increment =1;		
	    if(value<1){
	        value=1;
	    }
	    value=Math.round((float)value/increment)*increment;
	    // When a listener returns false, the bar is put back to the last accepted value.
	    if (!callChangeListener(value)) {
	        seek.setProgress(this.value);
	        return;
	    }
	    // The clamp runs after the listener, so a listener can be offered 100 while 99 is stored;
	    // the bar is then moved to 99 as well.
	    if(value>99){
	        value=99;
	    } else if(value<1){
	        value=1;
	    }
	    if((value % increment) != 0) {
	        value=(int)Math.round((float)value/increment)*increment;
	    }
	    this.value=value;
	    seek.setProgress(value);
	    valueView.setText("" + (value)+(suffix==null?"":suffix));
			
	}
	@Override
	public final void onStartTrackingTouch(SeekBar seek) {
		
		
	}
	@Override
	public final void onStopTrackingTouch(SeekBar seek) {
	    // commit writes synchronously, before notifyChanged asks the preference screen to rebind.
	    SharedPreferences.Editor editor = getEditor();
	    editor.putInt(getKey(), value);
	    editor.commit();
 
		notifyChanged();
	}
	@Override
	public final View onCreateView(ViewGroup parent) 
	{
	    View layout=super.onCreateView(parent);
	    LinearLayout widgetFrame = (LinearLayout)layout.findViewById(android.R.id.widget_frame);
	    widgetFrame.setVisibility(View.VISIBLE);
	    
	    valueView=new TextView(context);
	    valueView.setGravity(Gravity.CENTER_HORIZONTAL);
	    valueView.setTextSize(16);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The label takes half the screen width less 25 px, for example 515 px on a 1080 px wide
	    // screen.
	    params.width = (getContext().getResources().getDisplayMetrics().widthPixels-50)/2;
	    widgetFrame.addView(valueView,params);

	    seekBar=new SeekBar(context);
	    seekBar.setMax(max);
	    seekBar.setOnSeekBarChangeListener(this);
	    widgetFrame.addView(seekBar,new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    return layout;
	}


}
