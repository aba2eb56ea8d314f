/*
 * Draws a red circle with a crosshair at the map centre and hosts a button bar for adding
 * waypoints there. The constructor inflates the bar, wires the add and close buttons and the
 * distance and direction fields to listeners, and attaches the bar to the given view group.
 * setMode stores the mode, shows the distance and direction fields only in modes 2 and 3, and
 * switches the add button's icon. release fills those fields with the distance and bearing between
 * the map centre and a reference point: the map settings location in mode 2 or the current
 * waypoint in mode 3.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.provider.Settings;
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
import app.files.FileUtils;
import app.track.ExtendedLocation;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;

public final class WaypointOverlay extends OverlayBase {

    public WaypointOverlay(Activity activity, MapFragmentBase mapFragmentBase, ViewGroup viewgroup) {
        super(activity);
        paint = new Paint();
        View buttonsView;
        mapFragment = AFTrack.mapFragment;
        // True when the default input method's id starts with the Google keyboard's package
        // prefix.
        hasGoogleKeyboard = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).startsWith("com.google.android.inputmethod");
        buttonsView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_wpt_buttons, null);
        root = buttonsView;
        // The bar stays hidden while it is wired and is made visible only after it has been added
        // to the view group.
        buttonsView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView imageView = (ImageView) root.findViewById(R.id.addwptfrommap);
        // Both buttons share one listener class, and the trailing index tells them apart: 0 for
        // add, 1 for close.
        MapActionListener clickListener = new MapActionListener(this, mapFragmentBase, 0);
        imageView.setOnClickListener(clickListener);
        imageView = (ImageView) root.findViewById(R.id.closewptfrommap);
        clickListener = new MapActionListener(this, mapFragmentBase, 1);
        imageView.setOnClickListener(clickListener);
        distField = (EditText) root.findViewById(R.id.add_wpt_dist);
        distField.setVisibility(View.INVISIBLE);
        distLabel = (TextView) root.findViewById(R.id.add_area_dist_label);
        distLabel.setVisibility(View.INVISIBLE);
        // The unit label is picked by indexing the distance format array with
        // MapFragmentBase.distanceUnit, so that value must lie within the array's bounds.
        distLabel.setText((AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat))[MapFragmentBase.distanceUnit]);
        dirField = (EditText) root.findViewById(R.id.add_wpt_dir);
        dirField.setVisibility(View.INVISIBLE);
        dirLabel = (TextView) root.findViewById(R.id.add_wpt_dir_label);
        dirLabel.setVisibility(View.INVISIBLE);

        // Index 0 marks the distance field and 1 the direction field for both the focus and editor
        // listeners.
        distField.setOnFocusChangeListener(new EditTextFocusListener(this, mapFragmentBase, 0));
        distField.setOnEditorActionListener(new SearchEditorActionListener(this, mapFragmentBase, 0));
        dirField.setOnFocusChangeListener(new EditTextFocusListener(this, mapFragmentBase, 1));
        dirField.setOnEditorActionListener(new SearchEditorActionListener(this, mapFragmentBase, 1));
        viewgroup.addView(root, layoutParams);
        root.setVisibility(View.VISIBLE);
        FileUtils.loadSettings(AFTrack.getAppContext());
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view) {
        this.paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0F);
        // The radius is 35 dp in pixels, so at density 2.0 it is 70 px. The crosshair arms are a
        // fixed 4 px each way and are not scaled.
        int radius = (int) (Resources.getSystem().getDisplayMetrics().density * 35.0F);
        Point center = this.mapFragment.getMapCenterPoint();
        int mapY = center.y;
        int mapX = center.x;
        canvas.drawCircle(mapX, mapY, radius, this.paint);
        canvas.drawLine(mapX - 4, mapY, center.x + 4, mapY, this.paint);
        canvas.drawLine(mapX, mapY - 4, mapX, mapY + 4, this.paint);
    }

    @Override
    public final void release() {
        EditText distField = this.distField;
        if (distField == null || this.dirField == null) {
            return;
        }
        double bearing;
        if (this.mode == 2) {
            Location location = AFTrack.getMapSettings();
            MapFragmentBase parent = (MapFragmentBase) getParent();
            // distanceTo returns metres, so 2500 m becomes 2.5 before it is formatted in the
            // current unit.
            double distance = location.distanceTo(MapFragmentBase.getCenterLocation());
            distField.setText(GeoFormat.formatDistance(distance / 1000.0, MapFragmentBase.distanceUnit));
            Location location1 = AFTrack.getMapSettings();
            MapFragmentBase parent1 = (MapFragmentBase) getParent();
            // The bearing runs from the map settings location to the map centre.
            bearing = location1.bearingTo(MapFragmentBase.getCenterLocation());
        } else if (this.mode == 3) {
            MapFragmentBase parent = (MapFragmentBase) getParent();
            // Here the distance runs from the map centre to the current waypoint, divided by 1000
            // as in mode 2.
            double distance = TrackManager.distanceBetween((ExtendedLocation) MapFragmentBase.getCenterLocation(), WaypointManager.currentWaypoint.toRoutePoint()) / 1000.0;
            distField.setText(GeoFormat.formatDistance(distance, MapFragmentBase.distanceUnit));
            TrackPoint point = WaypointManager.currentWaypoint.toRoutePoint();
            MapFragmentBase parent2 = (MapFragmentBase) getParent();
            // The bearing runs from the waypoint to the centre, so both modes report the direction
            // toward the centre.
            bearing = TrackManager.bearingToLocation(point, (ExtendedLocation) MapFragmentBase.getCenterLocation());
        } else {
            return;
        }
        this.dirField.setText(GeoFormat.formatBearingInteger(bearing));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas, this);
    }

    @Override
    public void setMode(int mode) {
        ImageView view2;
        this.mode = mode;
        if(mode != 2 && mode != 3) {
            distField.setVisibility(View.INVISIBLE);
            dirField.setVisibility(View.INVISIBLE);
            distLabel.setVisibility(View.INVISIBLE);
            dirLabel.setVisibility(View.INVISIBLE);
        } else {
            distField.setVisibility(View.VISIBLE);
            dirField.setVisibility(View.VISIBLE);
            distLabel.setVisibility(View.VISIBLE);
            dirLabel.setVisibility(View.VISIBLE);
        }
        switch(this.mode) {
            case 1:
            case 2:
            case 3:
                view2 = (ImageView)this.root.findViewById(R.id.addwptfrommap);
                view2.setImageResource(R.drawable.btn_plus);
                return;
            case 4:
                view2 = (ImageView)this.root.findViewById(R.id.addwptfrommap);
                view2.setImageResource(R.drawable.btn_ok);
                return;
            default:
                return;
        }

    }

    @Override
    public void setVisibility(int visibility) {
        this.root.setVisibility(View.INVISIBLE);
    }

    public final boolean hasGoogleKeyboard;
    public final MapFragmentBase mapFragment;
    public final Paint paint;
    /**
     * Set only through setMode; release and setMode read it to decide which fields and icons
     * apply.
     */
    public int mode;
    public final View root;
    public final EditText distField;
    public final TextView distLabel;
    public final EditText dirField;
    public final TextView dirLabel;
}
