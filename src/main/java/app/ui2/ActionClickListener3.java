/*
 * Dispatches a view click by the kind code given at construction, casting the stored target to the
 * type that kind expects. Kind 0 turns a ship entry into a hidden temporary waypoint, makes it
 * current, switches the tracking mode and closes the open wait dialog. Kind 1 fires a message
 * toast's callback and hides the toast at once. Kind 2 removes the TmpGPS test provider and
 * dismisses a wait dialog. Every other kind opens the view's context menu.
 */
package app.ui2;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.track.ShipInfo;
import app.track.WaypointManager;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                if (WaitDialog.current != null) {
                    ShipInfo shipInfo = (ShipInfo) target;
                    // The waypoint is named by the ship name, or by the mmsi value when the name
                    // is empty.
                    WaypointManager.createTemporaryWaypoint(shipInfo.shipName.length() > 0 ? shipInfo.shipName : shipInfo.mmsi,
                            shipInfo.latitude, shipInfo.longitude, shipInfo);
                    WaypointManager.tempWaypoint.visible = false;
                    WaypointManager.currentWaypoint = WaypointManager.tempWaypoint;
                    // A map state of 2 switches tracking to mode 0; any other state switches it to
                    // mode 2.
                    if (AFTrack.mapState == 2)
                        AFTrack.setTrackingMode(0);
                    else
                        AFTrack.setTrackingMode(2);
                    // Clearing the static after dismissing means a second click finds no dialog
                    // and does nothing.
                    WaitDialog.current.dismiss();
                    WaitDialog.current = null;
                }
                return;
            case 1:
                final MessageToast toast = (MessageToast) target;
                if (toast.callback != null) {
                    // The callback runs only while the toast is still shown. Clearing current,
                    // cancelling the queued hide task and then running that task directly hides
                    // the toast now, and keeps the delayed hide from running later.
                    if (toast.current != null) {
                        toast.callback.invoke();
                        toast.current = null;
                        toast.handler.removeCallbacks(toast.hideTask);
                        toast.hideTask.run();
                    }
                }
                return;
            case 2:
                if (WaitDialog.locationManager == null)
                    WaitDialog.locationManager = (LocationManager) WaitDialog.hostActivity.getSystemService(Context.LOCATION_SERVICE);
                // Removal is attempted only when a provider with that name is registered.
                if (WaitDialog.locationManager.getProvider("TmpGPS") != null) {
                    if (WaitDialog.locationManager == null)
                        WaitDialog.locationManager = (LocationManager) WaitDialog.hostActivity.getSystemService(Context.LOCATION_SERVICE);
                    WaitDialog.locationManager.removeTestProvider("TmpGPS");
                }
                ((WaitDialog) target).dismiss();
                return;
            case 3:
                v.showContextMenu();
                return;
            case 4:
                v.showContextMenu();
                return;
        }
        v.showContextMenu();
    }
}
