/*
 * Draws a red ring and crosshair at the map center. When the arrow setting is on and a current
 * waypoint exists, it also draws a line and arrowhead between the center and that waypoint. It
 * owns a button panel with distance and direction fields: setMode stores the mode and picks which
 * fields show, and release refills them. In mode 2 the values are measured from the map-settings
 * location to the center, and in mode 3 from the current waypoint. The googleKeyboard flag decides
 * which decimal separator the distance field accepts and shows.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.log.GeoFormat;
import app.log.GeoPoint;

import util.StringUtils;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.files.FileUtils;

import java.text.DecimalFormatSymbols;

public final class AddWaypointOverlay extends OverlayBase {
    /**
     * Panel inflated from the layout and attached to the given parent in the constructor; the edit
     * fields and labels are all looked up inside it.
     */
    public final View buttonsView;
    public final EditText distEditText;
    public final TextView distLabel;
    public final EditText dirEditText;
    public final TextView dirLabel;
    public final EditText focusEditText;
    /**
     * Read once at construction, so a change of the arrow setting only takes effect for a newly
     * built overlay.
     */
    public final boolean arrowEnabled;
    public final Paint arrowPaint;
    /**
     * Arrowhead triangle in local coordinates with its tip at (0,16) and base corners at (-8,-8)
     * and (8,-8); each draw copies it before moving it, so this template is never offset.
     */
    public final Path arrowPath;
    /**
     * True when the default input method's package name starts with the prefix tested in the
     * constructor; release reads the setting again on each call.
     */
    public boolean googleKeyboard;
    /**
     * Current overlay mode as stored by setMode; 2 and 3 show the distance and direction fields,
     * and 4 switches the add button to the confirm icon.
     */
    public int mode;
    public final MapFragmentBase mapFragment;
    public final Paint paint;
    /**
     * Screen position of the current waypoint, kept between draws and passed back into the
     * projection call; it stays null until the first arrow draw.
     */
    public Point targetPoint;

    public AddWaypointOverlay(Activity activity, MapFragmentBase mapFragment, ViewGroup viewGroup) {
        super(activity);
        this.targetPoint = null;
        this.paint = new Paint();
        this.paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        // The calls below make the arrow paint red, anti-aliased, filled and stroked at 2 px,
        // whatever settings the copy carries.
        this.arrowPaint = StringUtils.copyPaint(this.paint, Paint.Style.STROKE, 2.0f);
        this.arrowPaint.setColor(Color.RED);
        this.arrowPaint.setAntiAlias(true);
        this.arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.arrowPaint.setStrokeWidth(2.0f);
        this.arrowPath = new Path();
        this.arrowPath.moveTo(0.0f, 16.0f);
        this.arrowPath.lineTo(-8.0f, -8.0f);
        this.arrowPath.lineTo(8.0f, -8.0f);
        this.arrowPath.close();
        // The field comes from the static AFTrack.mapFragment, not from the constructor argument;
        // that argument is only passed to the listeners below.
        this.mapFragment = AFTrack.mapFragment;
        this.googleKeyboard = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).startsWith("com.google.android.inputmethod");
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout parameters built below are the ones applied
        // when the panel is added to the view group.
        this.buttonsView = layoutInflater.inflate(R.layout.add_wpt_buttons, null);
        this.buttonsView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setOnClickListener(new ButtonClickListener2(this, mapFragment, 0));
        ((ImageView) this.buttonsView.findViewById(R.id.closewptfrommap)).setOnClickListener(new ButtonClickListener2(this, mapFragment, 1));
        this.focusEditText = (EditText) this.buttonsView.findViewById(R.id.add_wpt_fucus);
        this.distEditText = (EditText) this.buttonsView.findViewById(R.id.add_wpt_dist);
        // With the googleKeyboard flag the field accepts digits plus the locale's decimal
        // separator, for example a comma in a German locale; otherwise it accepts only digits and
        // a dot.
        if (this.googleKeyboard) {
            this.distEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator()));
        } else {
            this.distEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        }
        this.distEditText.setVisibility(View.INVISIBLE);
        this.distLabel = (TextView) this.buttonsView.findViewById(R.id.add_area_dist_label);
        this.distLabel.setVisibility(View.INVISIBLE);
        // The label shows the unit name at index MapFragmentBase.distanceUnit of a string array,
        // so that index must lie within the array.
        this.distLabel.setText(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
        this.dirEditText = (EditText) this.buttonsView.findViewById(R.id.add_wpt_dir);
        this.dirEditText.setVisibility(View.INVISIBLE);
        this.dirLabel = (TextView) this.buttonsView.findViewById(R.id.add_wpt_dir_label);
        this.dirLabel.setVisibility(View.INVISIBLE);
        // Kinds 0, 1 and 2 tell the shared listener classes which field raised the event:
        // distance, direction or the focus field.
        this.distEditText.setOnFocusChangeListener(new SearchFieldFocusListener(this, mapFragment, 0));
        this.distEditText.setOnEditorActionListener(new SearchEditorActionListener2(this, mapFragment, 0));
        this.dirEditText.setOnFocusChangeListener(new SearchFieldFocusListener(this, mapFragment, 1));
        this.dirEditText.setOnEditorActionListener(new SearchEditorActionListener2(this, mapFragment, 1));
        this.focusEditText.setOnFocusChangeListener(new SearchFieldFocusListener(this, mapFragment, 2));
        viewGroup.addView(this.buttonsView, layoutParams);
        // The panel is shown only after every field, label and listener has been set up.
        this.buttonsView.setVisibility(View.VISIBLE);
        this.arrowEnabled = FileUtils.isArrowEnabled(AFTrack.getAppContext());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Passes the overlay itself as the view argument; drawOverlay does not use that argument.
        drawOverlay(canvas, this);
    }

    @Override
    public final void release() {
        // Does nothing when either field is missing; for modes other than 2 and 3 it only re-reads
        // the input method setting.
        if (this.distEditText != null && this.dirEditText != null) {
            this.googleKeyboard = Settings.Secure.getString(this.mapFragment.getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).startsWith("com.google.android.inputmethod");
            switch (this.mode) {
                case 2:
                    // A field that has focus is skipped, so each refresh does not overwrite text
                    // the user is typing.
                    if (!this.distEditText.hasFocus()) {
                        Location mapSettings = AFTrack.getMapSettings();
                        MapFragmentBase mapFragmentBase = (MapFragmentBase) getParent();
                        // distanceTo gives metres, so dividing by 1000 gives kilometres before
                        // formatting in the chosen unit; 2500 m becomes 2.5.
                        String formatDistance = GeoFormat.formatDistance(mapSettings.distanceTo(MapFragmentBase.getCenterLocation()) / 1000.0d, MapFragmentBase.distanceUnit);
                        EditText editText = this.distEditText;
                        // Without the googleKeyboard flag the distance key listener accepts only a
                        // dot. Any comma from locale formatting is therefore turned into a dot, so
                        // the shown text stays editable with those keys.
                        if (!this.googleKeyboard) {
                            formatDistance = formatDistance.replace(",", ".");
                        }
                        editText.setText(formatDistance);
                    }
                    if (!this.dirEditText.hasFocus()) {
                        Location mapSettings2 = AFTrack.getMapSettings();
                        MapFragmentBase mapFragmentBase2 = (MapFragmentBase) getParent();
                        // Location.bearingTo gives degrees east of true north from the
                        // map-settings location to the center, written here as an integer.
                        this.dirEditText.setText(GeoFormat.formatBearingInteger(mapSettings2.bearingTo(MapFragmentBase.getCenterLocation())));
                        return;
                    }
                    return;
                case 3:
                    if (!this.distEditText.hasFocus()) {
                        // Mode 3 measures from the current waypoint instead and expects
                        // WaypointManager.currentWaypoint to be set while in this mode.
                        TrackPoint trackPoint = WaypointManager.currentWaypoint.toRoutePoint();
                        MapFragmentBase mapFragmentBase3 = (MapFragmentBase) getParent();
                        String formatDistance2 = GeoFormat.formatDistance(TrackManager.distanceToLocation(trackPoint, MapFragmentBase.getCenterLocation()) / 1000.0d, MapFragmentBase.distanceUnit);
                        EditText editText2 = this.distEditText;
                        if (!this.googleKeyboard) {
                            formatDistance2 = formatDistance2.replace(",", ".");
                        }
                        editText2.setText(formatDistance2);
                    }
                    if (!this.dirEditText.hasFocus()) {
                        TrackPoint trackPoint2 = WaypointManager.currentWaypoint.toRoutePoint();
                        MapFragmentBase mapFragmentBase4 = (MapFragmentBase) getParent();
                        this.dirEditText.setText(GeoFormat.formatBearingInteger(TrackManager.bearingToLocation(trackPoint2, MapFragmentBase.getCenterLocation())));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view) {
        // Style and width are set on every draw, since the constructor sets only colour and
        // anti-aliasing on this paint.
        this.paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0f);
        // The ring radius is 35 density-independent pixels, which is 70 px at density 2.0; the
        // crosshair arms below stay 4 px on each side at any density.
        int radius = (int) (35.0f * Resources.getSystem().getDisplayMetrics().density);
        MapFragmentBase mapFragmentBase = this.mapFragment;
        Point mapCenterPoint = mapFragmentBase.getMapCenterPoint();
        if (this.arrowEnabled && WaypointManager.currentWaypoint != null) {
            // Drawn only while a current waypoint exists. The first call passes a null
            // targetPoint.
            this.targetPoint = MapFragmentBase.getProjection().geoToPointInto(new GeoPoint(WaypointManager.currentWaypoint.toRoutePoint().latitude, WaypointManager.currentWaypoint.toRoutePoint().longitude), MapFragmentBase.getTileZoom(), mapFragmentBase.getScreenSize(), this.targetPoint);
            // The line runs from the center to the waypoint's screen point and is drawn before the
            // ring and crosshair.
            canvas.drawLine(mapCenterPoint.x, mapCenterPoint.y, this.targetPoint.x, this.targetPoint.y, this.paint);
            // Angle of the vector from the target to the center, minus 90 so the local tip
            // direction (+y) is turned onto it. For center (100,100) and target (200,100),
            // atan2(0,-100) is 180 and the rotation is 90. The tip at (0,16) then lands at
            // (-16,0), pointing back toward the center.
            double degrees = Math.toDegrees(Math.atan2(mapCenterPoint.y - this.targetPoint.y, mapCenterPoint.x - this.targetPoint.x)) - 90.0d;
            // arrow sits at a quarter of the way from the center towards the target
            Point point = new Point((mapCenterPoint.x + this.targetPoint.x) / 2, (mapCenterPoint.y + this.targetPoint.y) / 2);
            // Integer division truncates; for center (100,100) and target (200,100) the midpoint
            // is (150,100) and the arrow point is (125,100).
            point.set((point.x + mapCenterPoint.x) / 2, (point.y + mapCenterPoint.y) / 2);
            // Copied so that offsetting the path never moves the template.
            Path path = new Path(this.arrowPath);
            path.offset(point.x, point.y);
            // save and restore limit the rotation to the arrow, so the ring and crosshair below
            // are drawn unrotated.
            canvas.save();
            canvas.rotate((float) degrees, point.x, point.y);
            canvas.drawPath(path, this.arrowPaint);
            canvas.restore();
        }
        canvas.drawCircle(mapCenterPoint.x, mapCenterPoint.y, radius, this.paint);
        canvas.drawLine(mapCenterPoint.x - 4, mapCenterPoint.y, mapCenterPoint.x + 4, mapCenterPoint.y, this.paint);
        canvas.drawLine(mapCenterPoint.x, mapCenterPoint.y - 4, mapCenterPoint.x, mapCenterPoint.y + 4, this.paint);
    }

    @Override
    public void setMode(int mode) {
        // The mode is stored first because release reads it to decide which values to refresh.
        this.mode = mode;
        switch (this.mode) {
            case 2:
            case 3:
                this.distEditText.setVisibility(View.VISIBLE);
                this.dirEditText.setVisibility(View.VISIBLE);
                this.distLabel.setVisibility(View.VISIBLE);
                this.dirLabel.setVisibility(View.VISIBLE);
                break;
            default:
                // Hidden with INVISIBLE, so the fields and labels keep their space in the panel
                // layout.
                this.distEditText.setVisibility(View.INVISIBLE);
                this.dirEditText.setVisibility(View.INVISIBLE);
                this.distLabel.setVisibility(View.INVISIBLE);
                this.dirLabel.setVisibility(View.INVISIBLE);
                break;
        }
        // Modes 1 to 3 show the plus icon and mode 4 the confirm icon; any other mode leaves the
        // icon as it was.
        switch (this.mode) {
            case 1:
            case 2:
            case 3:
                ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_plus);
                return;
            case 4:
                ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_ok);
                return;
            default:
                return;
        }
    }
}
