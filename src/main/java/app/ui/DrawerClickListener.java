/*
 * Handles a click on one drawer item, chosen by the action code fixed at construction. Actions 0
 * to 5 switch tool or tab panels through the static tab state in AFTrack and do nothing while
 * MapFragmentBase.lockComplete is set. Actions 6 to 10 open ListsTabActivityFragment with a "set"
 * extra and a request code for the result. The others close the drawer and then open settings,
 * dialogs or About, or toggle track recording or route following. Any unknown code opens the
 * drawer instead.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.track.TrackManager;
import app.files.FileUtils;

public final class DrawerClickListener implements View.OnClickListener {
    /**
     * One listener instance serves one drawer item; the code never changes after construction.
     */
    public final int action;
    public final AFTrack activity;

    public DrawerClickListener(final AFTrack activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final int action = this.action;
        // Only the case 17 else branch changes it.
        int visibility = View.GONE;
        // Read only by case 1, which overwrites it before use.
        int tabSelected = 1;
        final AFTrack activity = this.activity;
        switch (action) {
            case 0: {
                if (!MapFragmentBase.lockComplete) {
                    AFTrack.appForeground = true;
                    // Stored so that ContextMenuListener later inflates the tool menu and hands it
                    // to prepareTodoMenu.
                    activity.menuResId = R.menu.tool_menu;
                    Message.obtain(AFTrack.aisCallback, 114).sendToTarget();
                }
                return;
            }
            case 1: {
                if (!MapFragmentBase.lockComplete) {
                    // Restores the tab saved by case 2 or by cases 3 to 5, and falls back to tab 1
                    // when none was saved (0 or less). Example: subTabSelected 3 gives tabSelected
                    // 3.
                    if (AFTrack.subTabSelected <= 0) {
                        tabSelected = 1;
                    }
                    else {
                        tabSelected = AFTrack.subTabSelected;
                    }
                    AFTrack.tabSelected = tabSelected;
                    activity.updatePanelVisibility(tabSelected);
                    activity.switchPanel(AFTrack.tabSelected);
                }
                return;
            }
            case 2: {
                if (!MapFragmentBase.lockComplete) {
                    // Remembers the current tab before switching to panel 0, so that case 1 can
                    // return to it.
                    AFTrack.subTabSelected = AFTrack.tabSelected;
                    AFTrack.tabSelected = 0;
                    activity.switchPanel(0);
                    activity.updatePanelVisibility(AFTrack.tabSelected);
                }
                return;
            }
            case 3: {
                if (!MapFragmentBase.lockComplete) {
                    // Tab 0 is not saved as the one to return to, so case 1 never restores panel
                    // 0.
                    if (AFTrack.tabSelected != 0) {
                        AFTrack.subTabSelected = AFTrack.tabSelected;
                    }
                    AFTrack.tabSelected = 1;
                    activity.switchPanel(1);
                }
                return;
            }
            case 4: {
                if (!MapFragmentBase.lockComplete) {
                    if (AFTrack.tabSelected != 0) {
                        AFTrack.subTabSelected = AFTrack.tabSelected;
                    }
                    AFTrack.tabSelected = 2;
                    activity.switchPanel(2);
                }
                return;
            }
            case 5: {
                if (!MapFragmentBase.lockComplete) {
                    if (AFTrack.tabSelected != 0) {
                        AFTrack.subTabSelected = AFTrack.tabSelected;
                    }
                    AFTrack.tabSelected = 3;
                    activity.switchPanel(3);
                }
                return;
            }
            case 6: {
                // Cases 6 to 10 differ only in the "set" value (1, 2, 3, 6, 5) and the request
                // code (16 for the first three, then 18 and 13). The request code is how the
                // activity's result handler tells them apart.
                final Bundle extras = new Bundle();
                extras.putInt("set", 1);
                final Intent intent = new Intent(activity, ListsTabActivityFragment.class);
                intent.putExtras(extras);
                activity.startActivityForResult(intent, 16);
                activity.drawerLayout.closeDrawer(activity.scrollView);
                return;
            }
            case 7: {
                final Bundle extras2 = new Bundle();
                extras2.putInt("set", 2);
                final Intent intent2 = new Intent(activity, ListsTabActivityFragment.class);
                intent2.putExtras(extras2);
                activity.startActivityForResult(intent2, 16);
                activity.drawerLayout.closeDrawer(activity.scrollView);
                return;
            }
            case 8: {
                final Bundle extras3 = new Bundle();
                extras3.putInt("set", 3);
                final Intent intent3 = new Intent(activity, ListsTabActivityFragment.class);
                intent3.putExtras(extras3);
                activity.startActivityForResult(intent3, 16);
                activity.drawerLayout.closeDrawer(activity.scrollView);
                return;
            }
            case 9: {
                final Bundle extras4 = new Bundle();
                extras4.putInt("set", 6);
                final Intent intent4 = new Intent(activity, ListsTabActivityFragment.class);
                intent4.putExtras(extras4);
                activity.startActivityForResult(intent4, 18);
                activity.drawerLayout.closeDrawer(activity.scrollView);
                return;
            }
            case 10: {
                final Bundle extras5 = new Bundle();
                extras5.putInt("set", 5);
                final Intent intent5 = new Intent(activity, ListsTabActivityFragment.class);
                intent5.putExtras(extras5);
                activity.startActivityForResult(intent5, 13);
                activity.drawerLayout.closeDrawer(activity.scrollView);
                return;
            }
            case 11: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                activity.showSettingsMenu();
                return;
            }
            case 12: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                activity.showSendPositionDialog(AFTrack.getAppContext(), AFTrack.getMapSettings());
                return;
            }
            case 13: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return;
            }
            case 14: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                activity.setupBrinotor();
                return;
            }
            case 15: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                // Icons are chosen from runTrack as it is before toggleRecording is called. While
                // running, the play icon shows and newTrackButton is made visible.
                if (AFTrack.runTrack) {
                    activity.trackButton.setImageResource(R.drawable.btn_play);
                    activity.newTrackButton.setVisibility(View.VISIBLE);
                }
                else {
                    activity.trackButton.setImageResource(R.drawable.btn_stop);
                    activity.newTrackButton.setVisibility(View.GONE);
                }
                activity.toggleRecording();
                AFTrack.refreshMapView();
                return;
            }
            case 16: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                activity.trackButton.setImageResource(R.drawable.btn_stop);
                activity.newTrackButton.setVisibility(View.GONE);
                // A new track is created first, so the index and start time saved next belong to
                // that new track. The start time is saved only when currentTrack returns one.
                TrackManager.createTrack();
                FileUtils.saveCurrentTrackIndex(AFTrack.getAppContext(), TrackManager.currentIndex);
                if (TrackManager.currentTrack() != null) {
                    FileUtils.saveCurrentTrackId(AFTrack.getAppContext(), TrackManager.currentTrack().startMillis);
                }
                activity.toggleRecording();
                AFTrack.refreshMapView();
                return;
            }
            case 17: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                // Chosen from followPosition before toggleTracking. routeRestartButton is hidden while
                // following and shown otherwise.
                if (AFTrack.followPosition) {
                    activity.routeButton.setImageResource(R.drawable.btn_play);
                    activity.routeRestartButton.setVisibility(visibility);
                }
                else {
                    activity.routeButton.setImageResource(R.drawable.btn_stop);
                    visibility = View.VISIBLE;
                    activity.routeRestartButton.setVisibility(visibility);
                }
                activity.toggleTracking();
                AFTrack.refreshMapView();
                return;
            }
            case 18: {
                activity.drawerLayout.closeDrawer(activity.scrollView);
                // Forcing followPosition to false before toggleTracking means the toggle acts from
                // the not-following state whatever the current state is.
                AFTrack.followPosition = false;
                activity.toggleTracking();
                AFTrack.refreshMapView();
                return;
            }
            default: {
                activity.drawerLayout.openDrawer(activity.scrollView);
                return;
            }
        }
    }
}
