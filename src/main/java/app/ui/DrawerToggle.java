/*
 * Connects the navigation drawer to the AFTrack activity. Opening sets AFTrack.isLicenseChecked to
 * true, and closing sets it back to false. Both rebuild the options menu so it can follow that
 * flag. Closing also resets the map view's touch state, and opening refreshes the map.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapView;
import de.dortetia.aftrack.lite.R;

public final class DrawerToggle extends ActionBarDrawerToggle {
    public final AFTrack activity;

    public DrawerToggle(final AFTrack activity, final Activity activity2, final DrawerLayout drawerLayout) {
        // The drawer goes on activity2 with no toolbar; the ok and cancel strings serve as the
        // open and close descriptions.
        super(activity2, drawerLayout, null, R.string.ok, R.string.cancel);
        this.activity = activity;
    }

    @Override
    public final void onDrawerClosed(final View view) {
        super.onDrawerClosed(view);
        AFTrack.isLicenseChecked = false;
        this.activity.invalidateOptionsMenu();
        final MapView mapView = MapFragmentBase.mapView;
        if (mapView != null) {
            // Resets any touch state left on the map while the drawer was open. This is skipped
            // when no map view exists yet.
            mapView.touchState = 0;
        }
    }

    @Override
    public final void onDrawerOpened(final View view) {
        super.onDrawerOpened(view);
        AFTrack.isLicenseChecked = true;
        this.activity.invalidateOptionsMenu();
        AFTrack.refreshMapView();
    }

    @Override
    public final void onDrawerSlide(final View view, final float n) {
        super.onDrawerSlide(view, n);
    }
}
