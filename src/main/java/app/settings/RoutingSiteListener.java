/*
 * Click handler for four CheckedTextView rows that choose the routing site, with the mode given at
 * construction selecting the branch. Modes 0, 1 and 2 store that number as the int preference
 * "routing_site", and any other mode stores 3, each after setting the checked state of all four
 * rows. Mode 0 first calls BRouterHelper.checkRoutingAppVersion; when that returns false, it shows
 * RouteManager's manual dialog, unchecks the first row and saves nothing.
 */
package app.settings;

import android.view.View;
import android.widget.CheckedTextView;

import de.dortetia.aftrack.prefs.RoutingPrefs;

import app.engine.BRouterHelper;
import app.files.FileUtils;
import app.track.RouteManager;

/**
 * Switch routing site listener.
 */
public final class RoutingSiteListener implements View.OnClickListener {
    public final int mode;
    public final RoutingPrefs prefs;

    public final CheckedTextView firstSiteView, secondSiteView, thirdSiteView, fourthSiteView;

    public RoutingSiteListener(RoutingPrefs prefs, CheckedTextView firstSiteView, CheckedTextView secondSiteView,
                               CheckedTextView thirdSiteView, CheckedTextView fourthSiteView, int mode) {
        // All four views are kept so that one click can set the checked state of the whole group.
        this.mode = mode;
        this.prefs = prefs;
        this.firstSiteView = firstSiteView;
        this.secondSiteView = secondSiteView;
        this.thirdSiteView = thirdSiteView;
        this.fourthSiteView = fourthSiteView;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                // On failure only the first row is changed, so the other rows keep their checked
                // state and the saved site stays as it was.
                if (!BRouterHelper.checkRoutingAppVersion(prefs)) {
                    RouteManager.showManualDialog(prefs);
                    firstSiteView.setChecked(false);
                } else {
                    firstSiteView.setChecked(true);
                    secondSiteView.setChecked(false);
                    thirdSiteView.setChecked(false);
                    fourthSiteView.setChecked(false);
                    FileUtils.setIntPref(prefs.getApplicationContext(), "routing_site", 0);
                }
                break;
            }
            case 1: {
                firstSiteView.setChecked(true);
                secondSiteView.setChecked(false);
                thirdSiteView.setChecked(false);
                fourthSiteView.setChecked(false);
                FileUtils.setIntPref(prefs.getApplicationContext(), "routing_site", 1);
                break;
            }
            case 2: {
                firstSiteView.setChecked(false);
                secondSiteView.setChecked(false);
                thirdSiteView.setChecked(true);
                fourthSiteView.setChecked(false);
                FileUtils.setIntPref(prefs.getApplicationContext(), "routing_site", 2);
                break;
            }
            // Any mode above 2, or a negative one, lands here and selects the fourth row and site
            // 3.
            default: {
                firstSiteView.setChecked(false);
                secondSiteView.setChecked(false);
                thirdSiteView.setChecked(false);
                fourthSiteView.setChecked(true);
                FileUtils.setIntPref(prefs.getApplicationContext(), "routing_site", 3);
                break;
            }
        }
    }
}
