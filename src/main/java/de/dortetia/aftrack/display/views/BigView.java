/*
 * Hosts one instrument readout, either a text label (BigLabelView) or a gauge (GaugeView), chosen
 * by the selection code. Codes of 500 and above inflate a gauge layout and lower codes a label
 * layout, each with a larger variant when bigMode is set. inflateViews replaces all children; it
 * runs on every size change, and from setSelection once the view has a width. invalidate is the
 * refresh hook: for a gauge it reads the current value from the AFTrack map settings or GPS
 * tracker, scales it and sets the gauge's target and text, and for a label it asks the label to
 * refresh itself. Sizes set through setBigView or the setters reach the children only at the next
 * inflateViews or getPrefs.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import app.log.GeoFormat;
import app.track.GpsTracker;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**********************************************
 *
 *   Shows different instruments
 *   Switches between gauge display and just text
 *   Switches between small and big fonts / gauge sizes
 *
 **********************************************/
public class BigView extends RelativeLayout {

    // members
    public boolean bigMode;
    /**
     * Instrument code: 500 and above picks a gauge, and the switch in invalidate decides which
     * value that gauge shows.
     */
    public int selection = 0;
    public final Context context;

    // sizes
    public int bigTextSize    = 40;
    /**
     * Defaults match the non-big sizes that setBigView(false) sets.
     */
    public int unitTextSize   = 40;
    public int labelTextSize  = 10;

    // the views
    public GaugeView gaugeView;
    public BigLabelView labelView;

    public BigView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Pushes the current text sizes to an existing label only. Gauges are not affected, and it
     * does nothing before a label has been inflated.
     */
    public void getPrefs() {

        if(labelView != null) {
            labelView.setBigTextSize(bigTextSize);
            labelView.setUnitTextSize(unitTextSize);
            labelView.setLabelTextSize(labelTextSize);
        }
    }

    /**
     * Sizes become 80/80/20 in big mode and 40/40/10 otherwise. bigMode and these sizes take effect
     * at the next inflateViews, or at getPrefs for the label.
     */
    public void setBigView(boolean bigView) {

        this.bigMode = bigView;

        bigTextSize    = bigView ? 80 : 40;
        unitTextSize   = bigView ? 80 : 40;
        labelTextSize  = bigView ? 20 : 10;
    }

    /**
     * These setters store the size without reinflating or updating the children.
     */
    public void setBigTextSize(int bigTextSize) { this.bigTextSize = bigTextSize; }
    public void setUnitTextSize(int unitSize)   { this.unitTextSize = unitSize; }

    public void setSelection(int sel) {

        // The code is stored even when the view has not been laid out yet; onSizeChanged later
        // inflates with it.
        selection = sel;
        // only inflate once the view has a size
        if(getWidth() != 0) inflateViews();
    }

    public final void inflateViews() {

        final Context c = this.context;
        final int pos   = this.selection;

        LayoutInflater inflater = null;

        // Drops the previous readout, so only one child readout exists at a time.
        removeAllViews();

        // it's gauge time or not?
        boolean isGauge = pos >= 500;

        if(!isGauge) {

            // Clearing the gauge reference makes invalidate refresh only the label from now on.
            gaugeView = null;

            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true the returned view is this BigView itself, so findViewById
            // searches the newly added children.
            View parent = inflater.inflate(bigMode ? R.layout.big_labelelement_big : R.layout.big_labelelement, this, true);
            labelView = (BigLabelView) parent.findViewById(R.id.big_view);

            labelView.setSelection(selection);

            labelView.setBigTextSize(bigTextSize);
            labelView.setUnitTextSize(unitTextSize);
            labelView.setLabelTextSize(labelTextSize);

        } else {

            labelView = null;

            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The two-argument inflate with a non-null root also attaches the layout to this view.
            View parent = inflater.inflate(bigMode ? R.layout.big_gaugeelement_big : R.layout.big_gaugeelement, this);
            gaugeView = (GaugeView) parent.findViewById(R.id.big_gauge);
            gaugeView.setSelection(selection);

            if (gaugeView != null) gaugeView.requestLayout();
        }
    }

    // update the shown values
    @Override
    public final void invalidate() {

        // refresh gauge
        if(gaugeView != null) {
            // Altitude and depth show the full value as text, using format code 0 above 1000. The
            // needle instead gets the value divided down to a single-digit range, with negatives
            // mirrored to positive. For example, 2350 gives the text 2350 and a target of 2.35,
            // and -45 gives a target of 4.5.
            switch (gaugeView.selection) {
                case 502: // altitude
                    {
                        double value = AFTrack.getGpsTracker().getGpsAltitude();
                        if (gaugeView.altFormat == 1) value = GeoFormat.metersToFeet(value);
                        gaugeView.valueText = GaugeView.formatValue((float) value, value > 1000 ? 0 : gaugeView.valueFormat);
                        if (value > 10000) value /= 10000;
                        else if (value > 1000) value /= 1000;
                        else if (value > 100) value /= 100;
                        else if (value > 10) value /= 10;
                        else if (value < -100) value = -value / 100;
                        else if (value < -10) value = -value / 10;
                        else if (value < 0) value = -value;

                        gaugeView.setTargetValue((float) value);
                    }
                    break;

                case 500: // speed
                    {
                        // Speed is converted into the gauge's speed unit, and negative results are
                        // clamped to 0.
                        final double speedValue = AFTrack.getMapSettings().getSpeed();
                        double value = GeoFormat.speedInUnit(speedValue, gaugeView.speedFormat);
                        gaugeView.setTargetValue(value < 0 ? 0 : (float) value);
                    }
                    break;

                case 506: // depth

                    {
                        // Depth counts as 0 while it is not marked valid. depthMeasure 1 converts
                        // to feet and 2 applies a fixed factor; the text and needle are then
                        // handled as for altitude.
                        double value = AFTrack.getMapSettings().depthValid ? AFTrack.getMapSettings().depth : 0;
                        if (gaugeView.depthMeasure == 1) value = GeoFormat.metersToFeet(value);
                        else if (gaugeView.depthMeasure == 2) {
                            SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                            value = value * 0.5468066527;
                        }

                        gaugeView.valueText = GaugeView.formatValue((float) value, value > 1000 ? 0 : gaugeView.valueFormat);
                        if (value > 10000) value /= 10000;
                        else if (value > 1000) value /= 1000;
                        else if (value > 100) value /= 100;
                        else if (value > 10) value /= 10;
                        else if (value < -100) value = -value / 100;
                        else if (value < -10) value = -value / 10;
                        else if (value < 0) value = -value;

                        gaugeView.setTargetValue((float) value);
                    }

                    break;
                case 504: // utc time
                case 503: // local time
                {
                    Calendar cal = new GregorianCalendar();
                    // Only the UTC code switches the calendar to a zero-offset zone; local time
                    // keeps the default zone.
                    if (gaugeView.selection == 504) cal.setTimeZone(new SimpleTimeZone(0, "UTC"));

                    cal.setTimeInMillis(AFTrack.getMapSettings().getTime());
                    gaugeView.valueText = gaugeView.selection == 504 ? GaugeView.utcTimeFormat.format(cal.getTime()) : GaugeView.localTimeFormat.format(cal.getTime());
                    float hour12 = (float) (cal.get(Calendar.HOUR_OF_DAY) % 12);
                    float min = (float) cal.get(Calendar.MINUTE);
                    float sec = (float) cal.get(Calendar.SECOND);
                    // Hour hand in twelve-hour units including the minute fraction: 14:30 gives 2
                    // + 30/60 = 2.5.
                    gaugeView.secondaryValue = hour12 + min / 60;
                    // Minute target in five-minute units: 30 min 30 s gives (30 + 30/60) / 5 =
                    // 6.1.
                    gaugeView.setTargetValue((min + sec / 60) / 5);
                }
                break;
                case 501: // bearing
                {
                    // The bearing is passed to the gauge unchanged.
                    float val = AFTrack.getMapSettings().getBearing();
                    gaugeView.setTargetValue(val);
                }
                break;
                case 507: // rate or true bearing
                {
                    double val1 = 0d;
                    if (AFTrack.getGpsTracker().hasRate) {
                        val1 = AFTrack.getGpsTracker().rate;
                    } else {
                        val1 = AFTrack.getGpsTracker().trueBearing;
                    }
                    // A negative rate or true bearing is moved into the positive range by a single
                    // addition of 360, so -30 becomes 330.
                    gaugeView.setTargetValue(val1 < 0 ? (float) (val1 + 360) : (float) val1);
                }
                break;
                case 505: // vertical speed
                {
                    double val8 = AFTrack.getGpsTracker().getVerticalSpeed();
                    // Converted to feet only when altFormat is 1, and otherwise kept in meters.
                    // Negative values are kept, since vertical speed can point down.
                    if (gaugeView.altFormat == 1) val8 = GeoFormat.metersToFeet(val8);
                    else {
                        // value stays in meters
                        SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                    }
                    gaugeView.setTargetValue((float) val8);
                }
                break;
                case 509: // wind
                {
                    double val7 = AFTrack.getMapSettings().targetSpeed;
                    // The text is targetSpeed in Beaufort formatting, clamped at 0, and the needle
                    // points to targetBearing.
                    gaugeView.valueText = GeoFormat.formatBeaufort(val7 < 0 ? 0 : val7, gaugeView.windFormat);
                    double wind = AFTrack.getMapSettings().targetBearing;
                    gaugeView.setTargetValue((float) wind);
                }
                break;
                case 510: // bearing to target relative to own bearing
                {
                    double speed = AFTrack.getMapSettings().getSpeed();
                    AFTrack.getGpsTracker();
                    float marker;
                    // Above the tracker's speed threshold the marker takes the dilution value; at
                    // or below it the marker is -1.
                    if (speed > GpsTracker.speedThreshold) {
                        GpsTracker tracker = AFTrack.getGpsTracker();
                        gaugeView.markerValue = (float) (tracker.targetBearing - tracker.bearing);
                        marker = (float) AFTrack.getMapSettings().dilution;
                    } else {
                        marker = -1f;
                    }
                    gaugeView.markerValue = marker;

                    double val7 = AFTrack.getMapSettings().satelliteCount;
                    // The text here is built from the satellite count, clamped at 0, using the
                    // gauge's wind format.
                    gaugeView.valueText = GeoFormat.formatBeaufort(val7 < 0 ? 0 : val7, gaugeView.windFormat);

                    double bearingDiff = AFTrack.getGpsTracker().targetBearing - AFTrack.getGpsTracker().bearing;
                    // Wraps the difference into -180..180. For example, a target of 10 with a
                    // bearing of 350 gives -340, plus 360, which is 20.
                    if (bearingDiff < -180) bearingDiff += 360;
                    else if (bearingDiff > 180) bearingDiff -= 360;
                    if (bearingDiff > 180) bearingDiff = 180 - bearingDiff;
                    gaugeView.setTargetValue((float) bearingDiff);

                }
                break;
                case 508: // secondary speed
                {
                    // The secondary speed is converted from knots to m/s first, because
                    // speedInUnit takes the same input unit as the speed case above. The result is
                    // clamped at 0.
                    double secondarySpeed = GeoFormat.knotsToMs(AFTrack.getGpsTracker().secondarySpeed);
                    double result = GeoFormat.speedInUnit(secondarySpeed, gaugeView.speedFormat);
                    gaugeView.setTargetValue(result < 0 ? 0 : (float) result);
                    break;
                }
                default:
                    break;
            }

            // The gauge is redrawn after its target and text have changed.
            gaugeView.invalidate();
        }

        // refresh labelView
        if(labelView != null) {
            // The label reads and formats its own value.
            labelView.refreshValue();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change rebuilds the children from scratch, discarding the previous gauge or
        // label instance.
        inflateViews();
    }
}
