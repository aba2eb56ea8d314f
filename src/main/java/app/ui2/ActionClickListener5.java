/*
 * Routes clicks from several screens through one listener, and actionId picks the branch. The
 * constructor decides which objects go into primaryArg, secondaryArg and target. onClick casts
 * those three fields back to the types its branch expects, so an action number must be paired with
 * matching arguments or the cast fails at click time. The branches adjust a wind-angle knob and
 * toggle favourites, storing the shared WaypointManager.waypointIds list in preferences. Others
 * switch goto mode from a dialog, expand or collapse a row, launch a wind-data app and switch a
 * calibration overlay. The listener keeps no mutable state of its own, and every change goes to
 * the passed views or to static app state.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.Api21Compat;

import app.log.Log2;
import app.map5.CalibrationOverlay;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.handlers.TaskHandler;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.WaypointAlarmService;
import de.dortetia.aftrack.display.AnglePicker;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ActionClickListener5
        implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: values 0 through 6 have their own cases, and any other value
     * falls to the default, which repeats the knob adjustment of case 0.
     */
    public final int actionId;

    /**
     * Untyped payloads whose meaning depends on actionId; which constructor argument lands in
     * which field differs between constructors.
     */
    public final Object primaryArg, secondaryArg;
    /**
     * The owning screen, held under the context-menu-listener type that fragments, activities and
     * dialogs all implement, and cast back to its concrete class inside onClick.
     */
    public final View.OnCreateContextMenuListener target;

    /**
     * The second argument becomes secondaryArg and the third primaryArg, the reverse of their
     * order in the call. The context cast throws ClassCastException here, at construction, if the
     * object is not a View.OnCreateContextMenuListener.
     */
    public ActionClickListener5(Object context, Object b, Object c, int action) {
        this.actionId = action;
        this.target = ((View.OnCreateContextMenuListener) context);
        this.secondaryArg = b;
        this.primaryArg = c;
    }

    /**
     * Favourite-button form for cases 1 and 3: the waypoint goes to primaryArg and the button to
     * secondaryArg. The fragment must be a MapFragmentBase for action 1 and a WaypointListFragment
     * for action 3.
     */
    public ActionClickListener5(Fragment context, Waypoint waypoint, ImageView btnView, int action) {
        this.actionId = action;
        this.target = context;
        this.primaryArg = waypoint;
        this.secondaryArg = btnView;
    }

    /**
     * Fixes actionId to 2; the handler may be null, in which case no message is sent, but the
     * dialog is still dismissed.
     */
    public ActionClickListener5(final Waypoint rec, TaskHandler handler, final WaitDialog dialog) {
        this.actionId = 2;
        this.secondaryArg = rec;
        this.primaryArg = handler;
        this.target = dialog;
    }

    /**
     * Fixes actionId to 6, the calibration overlay toggle.
     */
    public ActionClickListener5(final CalibrationOverlay calibrator, final ImageView button, final MapFragmentBase fragment) {
        this.actionId = 6;
        this.primaryArg = calibrator;
        this.secondaryArg = button;
        this.target = fragment;
    }

    @Override
    public final void onClick(View view) {
        Waypoint waypoint;
        switch (actionId) {
            case 0:

                final AnglePicker awaKnob = (AnglePicker) primaryArg;
                final ImageView listAwaRevertButton = (ImageView) secondaryArg;
                listAwaRevertButton.setVisibility(View.VISIBLE);
                double h;
                // Subtracts the current GPS bearing from the knob angle, so a knob at 30 with
                // bearing 10 becomes 20.
                awaKnob.setAngle((float) ((h = awaKnob.getAngle()) - AFTrack.getGpsTracker().getBearing2()));
                return;

            case 1:
                final View optionsRowView = (ImageView) secondaryArg;
                final MapFragmentBase fragment = (MapFragmentBase) target;
                waypoint = (Waypoint) primaryArg;
                // items aliases the shared static list, so adding or removing here changes
                // WaypointManager.waypointIds directly; when it is null nothing is stored, but the
                // icon is still switched.
                ArrayList<Long> items = WaypointManager.waypointIds;

                if (WaypointManager.isInWaypointIds(waypoint)) {
                    if (items != null) {
                        items.remove(Long.valueOf(waypoint.rowId));
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp());
                        // Stores the whole updated id list as a JSON array under "wptfavorites",
                        // so ids 3 and 7 give [3,7]; apply writes without blocking the click, and
                        // getWaypoints runs only after the list is stored.
                        prefs.edit().putString("wptfavorites", new JSONArray(WaypointManager.waypointIds).toString()).apply();
                        WaypointManager.getWaypoints();
                    }
                    // Below API level 21 the icon is left as it is and only the stored favourite
                    // state flips.
                    if (Build.VERSION.SDK_INT < 21)
                        return;
                    ((ImageView) optionsRowView).setImageDrawable(Api21Compat.favouriteOffDrawable(fragment.getResources()));
                    return;
                }
                if (items != null) {
                    items.add(Long.valueOf(waypoint.rowId));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp());
                    prefs.edit().putString("wptfavorites", new JSONArray(WaypointManager.waypointIds).toString()).apply();
                    WaypointManager.getWaypoints();
                }
                if (Build.VERSION.SDK_INT < 21)
                    return;
                ((ImageView) optionsRowView).setImageDrawable(Api21Compat.favouriteOnDrawable(fragment.getResources()));
                return;

            case 2:
                final Handler h1;
                // The clicked waypoint becomes current before the mode switch, whichever direction
                // the toggle goes.
                WaypointManager.currentWaypoint = (Waypoint) secondaryArg;

                // mapState 2 is toggled: leaving it sets 0 and stops WaypointAlarmService through
                // the activity held statically by WaitDialog, while any other value becomes 2
                // without starting the service here.
                if (AFTrack.mapState == 2) {
                    AFTrack.mapState = 0;
                    Intent locservice = new Intent(WaitDialog.hostActivity.getApplicationContext(),
                            WaypointAlarmService.class);
                    WaitDialog.hostActivity.stopService(locservice);
                } else {
                    AFTrack.mapState = 2;
                }
                if ((h1 = (Handler) primaryArg) != null) {
                    // Message 5 is queued to the handler, when one was given, before the dialog is
                    // dismissed.
                    h1.sendEmptyMessage(5);
                }
                final WaitDialog d1 = (WaitDialog) target;
                d1.dismiss();

                return;

            case 3:
                final WaypointListFragment wlFragment = (WaypointListFragment) target;
                final ImageView wlFavoriteButton = (ImageView) secondaryArg;
                final FragmentActivity hostActivity = wlFragment.getActivity();
                waypoint = (Waypoint) primaryArg;

                if (WaypointManager.isInWaypointIds(waypoint)) {
                    if (WaypointManager.waypointIds != null) {
                        WaypointManager.waypointIds.remove(Long.valueOf(waypoint.rowId));
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp());
                        prefs.edit().putString("wptfavorites", new JSONArray(WaypointManager.waypointIds).toString()).apply();
                        WaypointManager.getWaypoints();
                    }
                    if (hostActivity == null)
                        return;
                    // getActivity returns null once the fragment is detached, so the off icon is
                    // set only while it is attached.
                    wlFavoriteButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.btn_fav_off));
                    return;
                }
                if (WaypointManager.waypointIds != null) {
                    WaypointManager.waypointIds.add(Long.valueOf(waypoint.rowId));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp());
                    prefs.edit().putString("wptfavorites", new JSONArray(WaypointManager.waypointIds).toString()).apply();
                    WaypointManager.getWaypoints();
                }
                if (Build.VERSION.SDK_INT < 21)
                    return;
                wlFavoriteButton.setImageDrawable(Api21Compat.favouriteOnDrawable(wlFragment.getResources()));
                return;

            case 4:
                ImageView topRowImageView = (ImageView) secondaryArg;
                // Rotation serves as the expanded flag: exactly 0 means collapsed, so the arrow
                // turns to 180 and the panel is shown; any other rotation collapses the panel and
                // resets the arrow to 0.
                if (topRowImageView.getRotation() == 0.0F) {
                    topRowImageView.setRotation(180.0F);
                    ((LinearLayout) primaryArg).setVisibility(View.VISIBLE);
                } else {
                    topRowImageView.setRotation(0.0F);
                    ((LinearLayout) primaryArg).setVisibility(View.GONE);
                }
                return;

            case 5:
                Intent launchIntent = null;
                try {
                    // Both args are only tested for null to tell which of two wind apps is
                    // available. With exactly one present, its package's launch intent is fetched.
                    // With both present, a chooser lists two options and DialogClickListener3 with
                    // code 12 handles the pick. With neither present, nothing happens.
                    boolean hasWindInstrument = ((Context) secondaryArg != null);
                    boolean hasSailTimer = ((Context) primaryArg != null);
                    if (!hasWindInstrument || !hasSailTimer) {
                        if ((Context) secondaryArg != null) {
                            launchIntent = ((WindCloudActivity) target).getPackageManager().getLaunchIntentForPackage("com.windinstrument.api");
                        } else if ((Context) primaryArg != null) {
                            launchIntent = ((WindCloudActivity) target).getPackageManager().getLaunchIntentForPackage("com.sailtimer.api");
                        }
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(((WindCloudActivity) target));
                        dialogBuilder.setTitle("Choose API");
                        String[] options = {"SailTimer API\u2122" // 0
                                , "SailTimer API - WMM\u2122"}; // 1

                        dialogBuilder.setItems(options, new DialogClickListener3(12, this));
                        dialogBuilder.create().show();
                    }
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher entry, and then nothing is started.
                    if (launchIntent != null) {
                        launchIntent.addCategory("android.intent.category.LAUNCHER");
                        ((WindCloudActivity) target).startActivity(launchIntent);
                    }
                } catch (Exception x) {
                    // Any failure, such as a launch the system rejects, is only logged, so this
                    // click cannot crash the activity.
                    Log2.i("AFTrack-Lite", "Call app " + x);
                }
                return;

            case 6:
                final CalibrationOverlay currentView = (CalibrationOverlay) primaryArg;
                final ImageView currentImageView = (ImageView) secondaryArg;
                final MapFragmentBase currentFragment = (MapFragmentBase) target;
                // The icon is chosen from the new flag value, then the fragment recomputes which
                // buttons show.
                currentView.active = !currentView.active;
                currentImageView.setImageResource(currentView.active ? R.drawable.btn_center_map_trans : R.drawable.btn_center_map);
                currentFragment.updateButtonVisibility();
                return;
            default:
                final AnglePicker awaKnob2 = (AnglePicker) primaryArg;
                final ImageView awaRevertButton2 = (ImageView) secondaryArg;
                awaRevertButton2.setVisibility(View.VISIBLE);
                // Same relative-angle step as case 0, so knob 350 with bearing 20 yields 330.
                final double offset = AFTrack.getGpsTracker().getBearing2();
                awaKnob2.setAngle((float) (awaKnob2.getAngle() - offset));
                return;
        }
    }
}
