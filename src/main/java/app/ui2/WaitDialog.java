package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.gps.LocationRegistry;
import app.track.Aircraft;
import app.track.AisShipStore;
import app.track.ShipInfo;
import app.ui.HandlerDismissListener;

import de.dortetia.aftrack.lite.R;

/**
 * Dialog that also holds the shared views for the ship info display.
 *
 * The (Activity, int) constructor with cmd=1 shows a progress view on a
 * transparent background and posts a timeout task that runs after 60 seconds.
 * Any other cmd gives a plain dialog.
 */
public final class WaitDialog extends Dialog {

    /**
     * getInfo() also reads infoView, nameView, LocationRegistry.currentFix and
     * AisShipStore.pendingShips, so all of these must be ready once current is set.
     */
    public static WaitDialog current;      // Must be set for getInfo() to refresh anything.
    public static WaitDialog instance;

    public static LocationManager locationManager;
    public static Activity hostActivity;
    public static Aircraft updateWaypointInfo;

    public static TextView infoView;       // Ship detail text.
    public static TextView nameView;       // Ship name, or the MMSI when the name is empty.
    public static TextView messageView;
    public static TextView titleView;
    public static ShipInfo waypoint;       // Ship shown in infoView and nameView.

    /**
     * getInfo()
     *
     * Refreshes the ship info views with the latest data from AisShipStore
     * for the name of the current fix.
     */
    public static void getInfo() {
        if (current == null) return;
        String name = LocationRegistry.currentFix.label;
        waypoint = (ShipInfo) AisShipStore.pendingShips.get(name);
        // waypoint is overwritten before this check, so a missing entry leaves waypoint null while
        // the views keep the previous ship's text.
        if (waypoint == null) return;
        infoView.setText(Html.fromHtml(waypoint.toString()));
        // shipName must not be null here, because length() is called on it.
        nameView.setText(waypoint.shipName.length() > 0 ? waypoint.shipName : waypoint.mmsi);
    }

    public WaitDialog(Activity activity) {
        super(activity);
    }

    /**
     * WaitDialog(Activity, int cmd)
     *
     * @param cmd 1=progress view with a 60s timeout task, any other value gives a plain dialog
     */
    public WaitDialog(final Activity activity, int cmd) {
        super(activity);
        switch (cmd) {
            case 1:
                // Progress view; the timeout task is posted on a handler and handed to the dismiss listener.
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
                View view = inflater.inflate(R.layout.dialog_progess, null);
                // This must come before setContentView, because Android does not allow window
                // features to be requested after content is added; 1 is Window.FEATURE_NO_TITLE.
                requestWindowFeature(1);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                setContentView(view);
                // new Handler() binds to the calling thread's Looper, so this constructor must run
                // on a thread that has one, such as the UI thread.
                Handler handler = new Handler();
                UiTaskRunnable task = new UiTaskRunnable(5, (Object) this);
                // The listener gets the same handler and task that are posted below.
                setOnDismissListener(new HandlerDismissListener(this, handler, task, 1));
                // The delay is 60000 ms, which is 60 seconds.
                handler.postDelayed(task, 60000);
                break;
        }
    }
}
