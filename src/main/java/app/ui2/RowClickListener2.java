/*
 * Handles two unrelated clicks through shared fields that each constructor fills with different
 * types and that onClick casts back by kind. Kinds 0 to 4 close the route dialog and resample the
 * route with a mode of kind plus two and the checkbox state. Kind 5 adds a calibration point that
 * pairs the overlay's screen offset with the current map center, and makes the calibration active.
 */
package app.ui2;

import android.app.AlertDialog;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import app.log.GeoPoint4;
import app.map5.CalibrationOverlay;
import app.track.MapPoint;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

public final class RowClickListener2 implements View.OnClickListener {

    public final Object owner;
    public final long rowId;
    public final Object target;
    /**
     * Holds either the AlertDialog or the ImageView button, both of which implement
     * KeyEvent.Callback.
     */
    public final KeyEvent.Callback dialog;
    /** Identifiziert die konkrete Aktion: 0..4 = Laden in {@link RouteListFragment}, sonst Kalibrierpunkt in {@link CalibrationOverlay}. */
    public final int kind;

    /**
     * Only kinds 0 to 4 suit this constructor; any other kind would take the calibration branch
     * and cast the fragment to CalibrationOverlay.
     */
    public RowClickListener2(RouteListFragment fragment, AlertDialog dialog, long rowId, CheckedTextView chkRoute, int kind) {
        this.kind = kind;
        this.owner = fragment;
        this.dialog = dialog;
        this.rowId = rowId;
        this.target = chkRoute;
    }

    /** Konstruktor für den Klickhandler in {@link app.map5.CalibrationOverlay}. */
    public RowClickListener2(CalibrationOverlay calibrationOverlay, long wayPointIndex, ImageView buttonGo, MapFragmentBase mapFragment) {
        this.kind = 5;
        this.owner = calibrationOverlay;
        this.dialog = buttonGo;
        this.rowId = wayPointIndex;
        this.target = mapFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                ((AlertDialog) dialog).dismiss();
                RouteListFragment f = (RouteListFragment) owner;
                // Kind 2, for example, resamples with mode 4.
                RouteListFragment.resampleRoute(f, rowId, kind + 2, ((CheckedTextView) target).isChecked());
                break;
            default: {
                MapPoint wayPoint;
                CalibrationOverlay calibrationOverlay = (CalibrationOverlay) owner;
                if (calibrationOverlay.active) {
                    // The new point uses rowId as its index, and both branches build it the same
                    // way.
                    wayPoint = new MapPoint(new Point(calibrationOverlay.offsetX, calibrationOverlay.offsetY),
                            new GeoPoint4(MapFragmentBase.getCenterLocation().getLatitude(),
                                    MapFragmentBase.getCenterLocation().getLongitude()), rowId);
                } else {
                    wayPoint = new MapPoint(new Point(calibrationOverlay.offsetX, calibrationOverlay.offsetY),
                            new GeoPoint4(MapFragmentBase.getCenterLocation().getLatitude(),
                                    MapFragmentBase.getCenterLocation().getLongitude()), rowId);
                }
                calibrationOverlay.points.add(wayPoint);
                ((ImageView) dialog).setImageResource(R.drawable.btn_center_map_trans);
                // After the first point the overlay counts as active, and the map buttons are
                // refreshed.
                calibrationOverlay.active = true;
                ((MapFragmentBase) target).updateButtonVisibility();
                break;
            }
        }
    }
}
