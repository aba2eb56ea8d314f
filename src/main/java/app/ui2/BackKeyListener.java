/*
 * Handles the back key on a list fragment by handing the chosen item back as an activity result
 * and finishing the hosting activity. The mode set at construction picks the fragment type and the
 * extras: 0 offline maps, 1 online maps, 2 routes, and any other value tracks. Only the key-up of
 * back is consumed; every other event returns false so normal handling continues.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.track.MapManager;

public final class BackKeyListener implements View.OnKeyListener {

    public final int mode;
    public final Fragment fragment;

    public BackKeyListener(Fragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                // Acting only on ACTION_UP makes one press set the result and finish once, rather
                // than on both down and up.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    OfflineMapListFragment fragment = (OfflineMapListFragment) this.fragment;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The offline choice is also stored as the current map before it is
                        // reported back.
                        MapManager.setCurrentMapId(fragment.currentMapId);
                        // The result carries map set to new, a maptype telling offline from
                        // online, and the chosen id.
                        Intent result = new Intent();
                        result.putExtra("map", "new");
                        result.putExtra("maptype", "offline");
                        result.putExtra("id", fragment.currentMapId);
                        // The result is set on the parent activity when there is one, otherwise on
                        // the hosting activity; finish is still called on the hosting activity.
                        final Activity activity1 = fragment.getActivity() == null || fragment.getActivity().getParent() == null ? fragment.getActivity() : fragment.getActivity().getParent();
                        activity1.setResult(Activity.RESULT_OK, result);
                        fragment.getActivity().finish();
                    }
                    return true; // event handled
                }
                break; // event not handled

            case 1:
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    MapListFragment fragment = (MapListFragment) this.fragment;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Same result shape as the offline case, but typed online and with no
                        // current map set.
                        long selectedId = fragment.selectedId;
                        Intent result = new Intent();
                        result.putExtra("map", "new");
                        result.putExtra("maptype", "online");
                        result.putExtra("id", selectedId);
                        final Activity activity1 = fragment.getActivity() == null || fragment.getActivity().getParent() == null ? fragment.getActivity() : fragment.getActivity().getParent();
                        activity1.setResult(Activity.RESULT_OK, result);
                        fragment.getActivity().finish();
                    }
                    return true; // event handled
                }
                break; // event not handled

            case 2:
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    RouteListFragment fragment = (RouteListFragment) this.fragment;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The route id is read from a static field of the fragment class, not from
                        // this instance.
                        long selectedId = RouteListFragment.selectedId;
                        Intent result = new Intent();
                        // Route and track results use their own key in place of map and carry no
                        // type extra.
                        result.putExtra("route", "new");
                        result.putExtra("id", selectedId);
                        final Activity activity1 = fragment.getActivity() == null || fragment.getActivity().getParent() == null ? fragment.getActivity() : fragment.getActivity().getParent();
                        activity1.setResult(Activity.RESULT_OK, result);
                        fragment.getActivity().finish();
                    }
                    return true; // event handled
                }
                break; // event not handled

            default:
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    TrackListFragment fragment = (TrackListFragment) this.fragment;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        long selectedId = fragment.selectedId;
                        Intent result = new Intent();
                        result.putExtra("track", "new");
                        result.putExtra("id", selectedId);
                        final Activity activity1 = fragment.getActivity() == null || fragment.getActivity().getParent() == null ? fragment.getActivity() : fragment.getActivity().getParent();
                        activity1.setResult(Activity.RESULT_OK, result);
                        fragment.getActivity().finish();
                    }
                    return true; // event handled
                }
                // event not handled
        }
        // Reached for every key other than back, and for back events that are not ACTION_UP, in
        // all modes.
        return false;
    }

}
