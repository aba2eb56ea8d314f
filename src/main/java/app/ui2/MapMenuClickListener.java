/*
 * Dispatches clicks on the map screen's buttons to a MapFragmentBase and to static state shared
 * through MapFragmentBase and AFTrack. Navigation-style actions are ignored while
 * MapFragmentBase.lockComplete is set. Actions that close the info panel restore lockComplete from
 * lockedBeforeDialog. Some actions post messages 114, 115 or 106 to the AFTrack.aisCallback
 * handler instead of acting directly. activityResultMode serves as the open (1) or closed (0)
 * state of the position-selector panel, which case 16 toggles and the center-type cases reset.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.preference.PreferenceManager;

import app.track.RouteManager;
import app.track.TrackManager;
import app.track.WaypointManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/**
 * MapMenuClickListener
 *
 * Click dispatcher for the buttons of the map screen.
 * The action id given to the constructor selects what a click does.
 */
public final class MapMenuClickListener implements View.OnClickListener {

    /**
     * Fixed at construction, so one listener instance always performs the same action. Each button
     * gets its own instance.
     */
    public final int actionId;
    public final MapFragmentBase fragment;

    public MapMenuClickListener(MapFragmentBase fragment, int action) {
        this.actionId = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final int viewId = actionId;
        // Cases 0, 1, 17 and default share a pattern: close the position panel, set
        // activityResultMode to 0, apply center type 8, 5, 1 or 2 respectively, then redraw the
        // map.
        switch (viewId) {

        case 0:
            MapFragmentBase.activityResultMode = 0;
            fragment.extraPositionLayout.setVisibility(View.GONE);
            fragment.setCenterType(8);
            fragment.refreshMapView();
            return;

        case 1:
            MapFragmentBase.activityResultMode = 0;
            fragment.extraPositionLayout.setVisibility(View.GONE);
            fragment.setCenterType(5);
            fragment.refreshMapView();
            return;

        case 2:
            // This case and case 4 toggle the lower zoom range only while the map is not locked.
            // Case 4 also invalidates the clicked view so it redraws with the new state.
            if (!MapFragmentBase.lockComplete)
                MapFragmentBase.toggleLowerZoomRange();
            return;

        case 3:
            int cm = MapFragmentBase.viewMode;
            // Cases 3 and 13 both toggle the lock regardless of the current lockComplete value.
            fragment.toggleLock();
            return;

        case 4:
            if (!MapFragmentBase.lockComplete) {
                MapFragmentBase.toggleLowerZoomRange();
                view.invalidate();
            }
            return;

        // ── Show a dialog to pick the type of waypoint to add ─────────────
        case 5:
            int orientation = MapFragmentBase.viewMode;

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(fragment.getResources().getText(R.string.entries_listaddwpt_00));

            String[] addNames = fragment.getResources().getStringArray(R.array.addnames);
            TypedArray addIcons = fragment.getResources().obtainTypedArray(R.array.addicons);

            ArrayList<LabelIcon> iconEntries = new ArrayList<LabelIcon>();
            // The first six entries of addnames and addicons always appear. Both arrays must hold
            // at least seven items, because the seventh is read when the preference below is on.
            iconEntries.add(new LabelIcon(addNames[0], addIcons.getDrawable(0)));
            iconEntries.add(new LabelIcon(addNames[1], addIcons.getDrawable(1)));
            iconEntries.add(new LabelIcon(addNames[2], addIcons.getDrawable(2)));
            iconEntries.add(new LabelIcon(addNames[3], addIcons.getDrawable(3)));
            iconEntries.add(new LabelIcon(addNames[4], addIcons.getDrawable(4)));
            iconEntries.add(new LabelIcon(addNames[5], addIcons.getDrawable(5)));

            SharedPreferences safePrefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
            // The seventh entry is offered only when the useWptCollection preference is true. The
            // default is false when the preference is unset.
            if (safePrefs.getBoolean("useWptCollection", false))
                iconEntries.add(new LabelIcon(addNames[6], addIcons.getDrawable(6)));

            // Recycling after all getDrawable calls is required; reading the TypedArray after
            // recycle() throws.
            addIcons.recycle();

            PicTextAdapter adapter = new PicTextAdapter(fragment, fragment.getActivity(), iconEntries);
            // Both listeners are WayPointDialogListener: action 0 handles cancel, and action 1
            // handles a click on a list entry, receiving its index.
            builder.setNegativeButton(R.string.cancel, new WayPointDialogListener(fragment, 0));
            builder.setAdapter(adapter, new WayPointDialogListener(fragment, 1));
            builder.show();

            // Hiding the info panel and restoring lockComplete from lockedBeforeDialog is the
            // shared closing step of cases 5, 6, 8, 9, 10 and 11.
            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            return;

        case 6:
            // The Brinotor map zooms to 20 and all others zoom to 19.
            int zoomZ = MapFragmentBase.activeFragment instanceof BrinotorMapFragment ? 20 : 19;
            // The zoom level depends only on the active fragment's class, not on the fragment this
            // listener holds.
            AFTrack.setMapZoom(zoomZ);

            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            return;

        case 7:
            if (!MapFragmentBase.lockComplete) {
                // The message carries only the what code 114 and is handled by the aisCallback
                // handler. It is sent only while the map is unlocked; case 12 does the same with
                // 115.
                Message msg = Message.obtain(AFTrack.aisCallback, 114);
                msg.sendToTarget();
            }
            return;

        case 8:
            AFTrack.setMapZoom(8);
            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            return;

        case 9:
            AFTrack.setMapZoom(18);
            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            return;

        case 10:
            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            return;

        // ── Reset the map offsets and toggle fullscreen mode ──────────────
        case 11:
            // Only NormalMapFragment has its projection offset reset; other fragments reset
            // centerMode instead.
            if (MapFragmentBase.activeFragment instanceof NormalMapFragment) {
                // Only a NormalMapFragment has its projection offset cleared; any other active
                // fragment gets centerMode 0 instead.
                MapFragmentBase.mapView.getProjection().setOffset(0, 0);
            } else {
                MapFragmentBase.centerMode = 0;
            }

            fragment.infoPanel.setVisibility(View.GONE);
            MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;

            // The flag is flipped before message 106 is posted, so the handler sees the new
            // fullscreen value.
            AFTrack.fullscreen = !AFTrack.fullscreen;

            Message fullscreenMsg = Message.obtain(AFTrack.aisCallback, 106);
            fullscreenMsg.sendToTarget();
            return;

        case 12:
            if (!MapFragmentBase.lockComplete) {
                Message lastMsg = Message.obtain(AFTrack.aisCallback, 115);
                lastMsg.sendToTarget();
            }
            return;

        case 13:
            int mode = MapFragmentBase.viewMode;
            fragment.toggleLock();
            return;

        case 14:
            if (!MapFragmentBase.lockComplete) {
                fragment.extraPositionLayout.setVisibility(View.GONE);
                // Cases 14 and 15 hide the position panel before zooming, and only while the map
                // is unlocked.
                fragment.zoomIn();
            }
            return;

        case 15:
            if (!MapFragmentBase.lockComplete) {
                fragment.extraPositionLayout.setVisibility(View.GONE);
                fragment.zoomOut();
            }
            return;

        // ── Toggle the position-selector panel ────────────────────────────
        case 16:
            // Does nothing when the map is locked or the fragment has no position panel.
            if (!MapFragmentBase.lockComplete && fragment.extraPositionLayout != null) {
                // With the panel closed but a center type in effect, the first click clears the
                // center type to 0 rather than opening the panel.
                if (MapFragmentBase.activityResultMode == 0 && MapFragmentBase.getCenterType() != 0) {
                    fragment.setCenterType(0);

                    // When no map view exists, layer rotation is reset instead.
                    if (MapFragmentBase.mapView == null) MapFragmentBase.resetLayerRotation();

                    fragment.extraPositionLayout.setVisibility(View.GONE);
                } else if (MapFragmentBase.activityResultMode == 0) {
                    // Counts the four selector buttons (track, route, waypoint, map) and
                    // decrements for each one hidden. For example, with no route selection and no
                    // current waypoint the count is 4 - 2 = 2.
                    int buttonCount = 4;

                    // With no current track at all, the track button keeps its previous visibility
                    // and the count is not reduced.
                    if (TrackManager.currentTrack() != null && TrackManager.currentTrack().points.size() == 0) {
                        fragment.trackPositionButton.setVisibility(View.GONE);
                        buttonCount--;
                    } else if (TrackManager.currentTrack() != null) {
                        fragment.trackPositionButton.setVisibility(View.VISIBLE);
                    }

                    // -1 marks that no route has been selected.
                    if (RouteManager.lastRouteSelection == -1L) {
                        fragment.routePositionButton.setVisibility(View.GONE);
                        buttonCount--;
                    } else {
                        fragment.routePositionButton.setVisibility(View.VISIBLE);
                    }

                    if (WaypointManager.currentIndex == -1L) {
                        fragment.wptPositionButton.setVisibility(View.GONE);
                        buttonCount--;
                    } else {
                        fragment.wptPositionButton.setVisibility(View.VISIBLE);
                    }

                    fragment.mapPositionButton.setVisibility(View.VISIBLE);

                    if (buttonCount > 0) {
                        // Setting mode 1 records that the panel is open, so the next click takes
                        // the closing branch below.
                        MapFragmentBase.activityResultMode = 1;
                        fragment.extraPositionLayout.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(), android.R.anim.fade_in));
                        fragment.extraPositionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (MapFragmentBase.activityResultMode == 1) {
                    MapFragmentBase.activityResultMode = 0;
                    fragment.extraPositionLayout.startAnimation(AnimationUtils.loadAnimation(fragment.getActivity(), android.R.anim.fade_out));
                    fragment.extraPositionLayout.setVisibility(View.GONE);
                }

                // Both refreshes run after any of the three branches, including the one that
                // changes nothing.
                fragment.refreshMapView();
                fragment.refreshAll();
            }
            return;

        case 17:
            MapFragmentBase.activityResultMode = 0;
            fragment.extraPositionLayout.setVisibility(View.GONE);
            fragment.setCenterType(1);
            fragment.refreshMapView();
            return;

        default:
            MapFragmentBase.activityResultMode = 0;
            fragment.extraPositionLayout.setVisibility(View.GONE);
            // The route target is reset to 0 before switching to center type 2.
            RouteManager.updateTarget(0);
            fragment.setCenterType(2);
            fragment.refreshMapView();
            return;
        }
    }
}
