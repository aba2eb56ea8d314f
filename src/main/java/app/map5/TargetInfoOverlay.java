/*
 * Marks the map center with a red ring and crosshair and keeps a button panel in step with it. In
 * modes 2 and 3, release fills the distance and direction fields, and EditorSubmitListener sends
 * edited values back to the fragment. In mode 4 the fields give way to a label showing the
 * center's coordinates in the format chosen in the GPS preferences. setMode stores the mode that
 * release, drawOverlay and handleTouch check, and switches which widgets are shown.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.log.GeoFormat;
import app.log.GeoPoint;

import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;

import app.ui2.BrinotorMapFragment;

public final class TargetInfoOverlay extends OverlayBase {
    public final View buttonsView;
    /**
     * Coordinate format read once from the preferences; formats 0 to 5 produce label text, and any
     * other value leaves the label unchanged.
     */
    public final int coordFormat;
    public final EditText distEditText;
    public final TextView distLabel;
    public final EditText dirEditText;
    public final TextView dirLabel;
    public boolean googleKeyboard;
    public int mode;
    public final MapFragmentBase mapFragment;
    public final Paint paint;
    public final TextView posLabel;

    public TargetInfoOverlay(Activity activity, MapFragmentBase mapFragment, ViewGroup viewGroup) {
        super(activity);
        this.paint = new Paint();
        this.coordFormat = GPSPrefs.getLocFormat(AFTrack.getAppContext());
        // The field comes from the static AFTrack.mapFragment; the constructor argument is only
        // passed to the listeners.
        this.mapFragment = AFTrack.mapFragment;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same panel layout as the waypoint overlay, so it relies on the same button and
        // field ids.
        this.buttonsView = layoutInflater.inflate(R.layout.add_wpt_buttons, null);
        this.buttonsView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setOnClickListener(new ActionButtonClickListener(this, mapFragment, 0));
        ((ImageView) this.buttonsView.findViewById(R.id.closewptfrommap)).setOnClickListener(new ActionButtonClickListener(this, mapFragment, 1));
        this.distEditText = (EditText) this.buttonsView.findViewById(R.id.add_wpt_dist);
        this.distEditText.setVisibility(View.INVISIBLE);
        this.distLabel = (TextView) this.buttonsView.findViewById(R.id.add_area_dist_label);
        this.distLabel.setVisibility(View.INVISIBLE);
        this.distLabel.setText(AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[MapFragmentBase.distanceUnit]);
        this.dirEditText = (EditText) this.buttonsView.findViewById(R.id.add_wpt_dir);
        this.dirEditText.setVisibility(View.INVISIBLE);
        this.dirLabel = (TextView) this.buttonsView.findViewById(R.id.add_wpt_dir_label);
        this.dirLabel.setVisibility(View.INVISIBLE);
        this.posLabel = (TextView) this.buttonsView.findViewById(R.id.add_wpt_pos_label);
        // Hidden with GONE rather than INVISIBLE, so the label takes no space until setMode shows
        // it for mode 4.
        this.posLabel.setVisibility(View.GONE);
        // Kinds 0 and 1 mark the distance and direction fields for the shared listener classes.
        this.distEditText.setOnFocusChangeListener(new ListFieldFocusListener(this, mapFragment, 0));
        this.distEditText.setOnEditorActionListener(new EditorSubmitListener(this, mapFragment, 0));
        this.dirEditText.setOnFocusChangeListener(new ListFieldFocusListener(this, mapFragment, 1));
        this.dirEditText.setOnEditorActionListener(new EditorSubmitListener(this, mapFragment, 1));
        viewGroup.addView(this.buttonsView, layoutParams);
        this.buttonsView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Passes the overlay as the view argument; drawOverlay does not use it.
        drawOverlay(canvas, this);
    }

    @Override
    public final boolean handleTouch(MotionEvent motionEvent) {
        // ACTION_MOVE in mode 4 redraws so the coordinate label follows the pan. Returning
        // false leaves the touch to the map.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.mode == 4) {
            invalidate();
        }
        return false;
    }

    @Override
    public final void release() {
        if (this.distEditText != null) {
            if (this.dirEditText != null) {
                String inputMethod = Settings.Secure.getString(this.mapFragment.getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                // A null input method setting gives false instead of failing.
                this.googleKeyboard = inputMethod != null && inputMethod.startsWith("com.google.android.inputmethod");
                switch (this.mode) {
                    // Modes 2 and 3 overwrite both fields even while one has focus, and commas in
                    // the distance text are left as they are.
                    case 2:
                        Location mapSettings = AFTrack.getMapSettings();
                        MapFragmentBase mapFragmentBase = (MapFragmentBase) getParent();
                        // Metres from distanceTo divided by 1000 give kilometres; 1234 m becomes
                        // 1.234 before formatting in the chosen unit.
                        this.distEditText.setText(GeoFormat.formatDistance(((double) mapSettings.distanceTo(MapFragmentBase.getCenterLocation())) / 1000.0d, MapFragmentBase.distanceUnit));
                        Location mapSettings2 = AFTrack.getMapSettings();
                        MapFragmentBase mapFragmentBase2 = (MapFragmentBase) getParent();
                        this.dirEditText.setText(GeoFormat.formatBearingInteger((double) mapSettings2.bearingTo(MapFragmentBase.getCenterLocation())));
                        return;
                    case 3:
                        // Expects WaypointManager.currentWaypoint to be set while in mode 3.
                        TrackPoint trackPoint = WaypointManager.currentWaypoint.toRoutePoint();
                        MapFragmentBase mapFragmentBase3 = (MapFragmentBase) getParent();
                        String formatDistance = GeoFormat.formatDistance(((double) TrackManager.distanceToLocation(trackPoint, MapFragmentBase.getCenterLocation())) / 1000.0d, MapFragmentBase.distanceUnit);
                        String str = AFTrack.currentTrackName;
                        this.distEditText.setText(formatDistance);
                        TrackPoint trackPoint2 = WaypointManager.currentWaypoint.toRoutePoint();
                        MapFragmentBase mapFragmentBase4 = (MapFragmentBase) getParent();
                        this.dirEditText.setText(GeoFormat.formatBearingInteger((double) TrackManager.bearingToLocation(trackPoint2, MapFragmentBase.getCenterLocation())));
                        return;
                    case 4:
                        // Mode 4 labels the location from getCenterLocation, while drawOverlay
                        // labels the position projected from the screen center; whichever runs
                        // last sets the text.
                        String[] locationString = GeoFormat.formatLocation(MapFragmentBase.getCenterLocation(), this.coordFormat);
                        TextView textView = this.posLabel;
                        String text;
                        // Formats below 3 take the last character of each string as its suffix and
                        // drop the last two characters from the value, then rejoin them with one
                        // space. For an input such as "48.1 N", the value is "48.1" and the suffix
                        // is 'N'. An empty second string gives a second line of two spaces.
                        if (this.coordFormat < 3) {
                            char firstSuffix = locationString[0].charAt(locationString[0].length() - 1);
                            char secondSuffix = locationString[1].length() == 0 ? ' ' : locationString[1].charAt(locationString[1].length() - 1);
                            String firstValue = locationString[0].substring(0, locationString[0].length() - 2);
                            String secondValue = locationString[1].length() == 0 ? "" : locationString[1].substring(0, locationString[1].length() - 2);
                            text = firstValue + " " + firstSuffix + "\n" + secondValue + " " + secondSuffix;
                        } else if (this.coordFormat == 3) {
                            text = locationString[0] + "\n" + locationString[1];
                        } else if (this.coordFormat == 4 || this.coordFormat == 5) {
                            text = locationString[0];
                        } else {
                            return;
                        }
                        textView.setText(text);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view) {
        // Style and width are reset on every draw. The ring is 35 dp, which is 70 px at density
        // 2.0, and the crosshair arms stay 4 px at any density.
        this.paint.setColor(Color.RED);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0f);
        int radius = (int) (35.0f * Resources.getSystem().getDisplayMetrics().density);
        MapFragmentBase mapFragmentBase = this.mapFragment;
        Point mapCenterPoint = mapFragmentBase.getMapCenterPoint();
        canvas.drawCircle((float) mapCenterPoint.x, (float) mapCenterPoint.y, (float) radius, this.paint);
        canvas.drawLine((float) (mapCenterPoint.x - 4), (float) mapCenterPoint.y, (float) (mapCenterPoint.x + 4), (float) mapCenterPoint.y, this.paint);
        canvas.drawLine((float) mapCenterPoint.x, (float) (mapCenterPoint.y - 4), (float) mapCenterPoint.x, (float) (mapCenterPoint.y + 4), this.paint);
        // Mode 4 rebuilds the coordinate label from the projected screen center on every draw.
        if (this.mode == 4) {
            MapView mapView = MapFragmentBase.mapView;
            // The fragment's own Point is filled in place when a map view or a BrinotorMapFragment
            // is available. Otherwise a new (0,0) point is used and the fragment's point keeps its
            // old value.
            Point halfScreenPoint = mapFragmentBase.halfScreenPoint;
            if (mapView != null) {
                halfScreenPoint.set(mapView.halfWidthPx, mapView.halfHeightPx);
            } else {
                MapFragmentBase activeFragment = MapFragmentBase.activeFragment;
                if (!(activeFragment instanceof BrinotorMapFragment)) {
                    halfScreenPoint = new Point(0, 0);
                } else {
                    BrinotorMapFragment brinotorFragment = (BrinotorMapFragment) activeFragment;
                    halfScreenPoint.set(brinotorFragment.viewWidth, brinotorFragment.viewHeight);
                }
            }
            // The stored pair is halved. With viewWidth 1080 and viewHeight 1920 from a
            // BrinotorMapFragment, the projected pixel is (540,960); with neither view available
            // it is (0,0).
            int centerX = halfScreenPoint.x / 2;
            int centerY = halfScreenPoint.y / 2;
            GeoPoint projection = MapFragmentBase.getProjection().screenToGeo(centerX, centerY);
            // Longitudes here are in millionths of a degree, so 180000000 stands for 180 degrees.
            int lonE6 = projection.lonE6;
            // wrap longitudes beyond 180 degrees back into range
            if (lonE6 > 180000000) {
                projection.latE6 = projection.latE6;
                // For 190 degrees, 190000000 becomes -170000000, which is -170 degrees.
                projection.lonE6 = lonE6 - 360000000;
            } else if (lonE6 < -180000000) {
                projection.lonE6 = lonE6 + 360000000;
            }
            // The provider string is only a label; only latitude and longitude are set before
            // formatting.
            Location location = new Location("new");
            location.setLatitude(projection.getLatitude());
            location.setLongitude(projection.getLongitude());
            String[] formatLocation = GeoFormat.formatLocation(location, this.coordFormat);
            String text;
            // Same splitting as in release: for formats below 3 the value loses its last two
            // characters and the final character becomes the suffix.
            if (this.coordFormat < 3) {
                char firstSuffix = formatLocation[0].charAt(formatLocation[0].length() - 1);
                char secondSuffix = formatLocation[1].length() == 0 ? ' ' : formatLocation[1].charAt(formatLocation[1].length() - 1);
                String firstValue = formatLocation[0].substring(0, formatLocation[0].length() - 2);
                String secondValue = formatLocation[1].length() == 0 ? "" : formatLocation[1].substring(0, formatLocation[1].length() - 2);
                text = firstValue + " " + firstSuffix + "\n" + secondValue + " " + secondSuffix;
            } else if (this.coordFormat == 3) {
                text = formatLocation[0] + "\n" + formatLocation[1];
            } else if (this.coordFormat == 4) {
                text = formatLocation[0];
            } else if (this.coordFormat == 5) {
                text = formatLocation[0];
            } else {
                // An unknown format leaves the label as it was.
                return;
            }
            this.posLabel.setText(text);
        }
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
        // The label is hidden first and shown again only for mode 4.
        this.posLabel.setVisibility(View.GONE);
        switch (this.mode) {
            case 2:
            case 3:
                // Modes 2 and 3 show the fields; other modes hide them with INVISIBLE so they keep
                // their layout space.
                this.distEditText.setVisibility(View.VISIBLE);
                this.dirEditText.setVisibility(View.VISIBLE);
                this.distLabel.setVisibility(View.VISIBLE);
                this.dirLabel.setVisibility(View.VISIBLE);
                break;
            default:
                this.distEditText.setVisibility(View.INVISIBLE);
                this.dirEditText.setVisibility(View.INVISIBLE);
                this.distLabel.setVisibility(View.INVISIBLE);
                this.dirLabel.setVisibility(View.INVISIBLE);
                break;
        }
        switch (this.mode) {
            case 1:
            case 2:
            case 3:
                ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_plus);
                return;
            case 4:
                ((ImageView) this.buttonsView.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_ok);
                this.posLabel.setVisibility(View.VISIBLE);
                // Mode 4 hides the fields and their labels with GONE so they take no space beside
                // the coordinate label.
                this.distEditText.setVisibility(View.GONE);
                this.distLabel.setVisibility(View.GONE);
                this.dirEditText.setVisibility(View.GONE);
                this.dirLabel.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The value is forwarded to the button panel only; the overlay view's own visibility is
        // not changed.
        this.buttonsView.setVisibility(visibility);
    }
}
