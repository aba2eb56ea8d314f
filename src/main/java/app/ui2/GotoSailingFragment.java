/*
 * Builds the sailing goto panel: a target name, distance, heading, course and wind or layline
 * labels, a compass or CDI display, and genStart, adjustWind, startGoto and motor buttons. Views
 * and settings live in static fields, so the static refreshPreferences, updateMagNorth and
 * refreshViews can be called from elsewhere. Those methods null-check the views, which exist only
 * after onCreateView. refreshPreferences loads settings into those statics and runs again on any
 * relevant preference change while the view exists; the listener is registered in onCreateView and
 * removed in onDestroyView. Which label set appears and how the goto button looks depend on
 * AFTrack.mapState when the view is inflated.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.log.GeoFormat;
import app.track.RouteCalculator;
import app.ui.ClickListener;
import app.ui.DisplayUpdateTask;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MainTabActivity;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.CDIView;
import de.dortetia.aftrack.display.views.CompassSailingView;
import de.dortetia.aftrack.display.views.GoToLabelView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

/**
 * Displays the sailing goto controls.
 */
public class GotoSailingFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The constant names do not match their values (S_LAY1 holds "AWA", S_TTG1 "TWD" and so on),
     * so go by the values, which form the wind label set used when mapState is not 2.
     */
    public static final String S_CTW = "CTW";
    public static final String S_LAY1 = "AWA";
    public static final String S_LAY2 = "AWS";
    public static final String S_SOG = "SOG";
    public static final String S_TTG1 = "TWD";
    public static final String S_TTG2 = "TWS";
    public static final String S_VMC = "VMC";
    public static final String S_VMG = "VMG";

    public static GoToLabelView distanceLabel;
    public static GoToLabelView headingLabel;
    public static GoToLabelView ctwLabel;
    public static GoToLabelView lay1DistLabel;
    public static GoToLabelView lay1TtgLabel;
    public static GoToLabelView lay2DistLabel;
    public static GoToLabelView lay2TtgLabel;
    public static GoToLabelView ttgLabel, xteLabel, vmgLabel;
    public static TextView nameView;
    public static ImageView genStartButton;
    public static ImageView adjustWindButton;
    public static ImageView startGotoButton;
    public static FragmentActivity hostActivity;
    /**
     * Static, so the compass/CDI choice carries over to a new instance in the same process; it is
     * also saved to and restored from the instance-state bundle.
     */
    public static boolean showCompass = true; // rather than the CDI
    public static CompassSailingView compassView;
    public static CDIView cdiView;
    public static boolean polarDataEnabled,  windAdjustAllowed;
    /**
     * Holds RouteCalculator.getPolarAngle for the projected speed in knots, not a magnetic value,
     * and is recomputed on every refresh.
     */
    public static float magVariation;
    /**
     * Last display rotation seen, updated on creation, on configuration change and on resume.
     */
    public int displayMode;
    public static int declinationMode, mapMode, gpsMode;

    /**
     * Applies settings to whichever buttons already exist; this can run before onCreateView
     * assigns them, hence the null checks.
     */
    public static void refreshPreferences() {
        GPSPrefs.getDistFormat(AFTrack.getApp());
        declinationMode = GPSPrefs.getLocFormat(AFTrack.getApp());
        mapMode = MapPrefs.getWindSpeedUnit(AFTrack.getApp());
        gpsMode = GPSPrefs.getSpeedFormat(AFTrack.getApp());
        GPSPrefs.getAltMeasure(AFTrack.getApp());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp());
        polarDataEnabled = prefs.getBoolean("genpolardata", false);

        // Wind adjustment needs both the GPS wind-use setting and the FileUtils switch; if either
        // is off, the button is hidden.
        windAdjustAllowed = GPSPrefs.isWindUse(AFTrack.getApp()) && FileUtils.isWindAdjustEnabled(AFTrack.getApp());
        // projectedSpeed is in metres per second and is converted to knots before the lookup, so 5
        // m/s becomes about 9.7 knots.
        magVariation = RouteCalculator.getPolarAngle((float)GeoFormat.msToKnots(AFTrack.getGpsTracker().projectedSpeed));

        if (adjustWindButton != null)
            adjustWindButton.setVisibility(windAdjustAllowed ? View.VISIBLE : View.GONE);

        if (genStartButton != null)
            genStartButton.setVisibility(polarDataEnabled ? View.VISIBLE : View.GONE);

        if (compassView != null)
            compassView.setCompassUse(GPSPrefs.isCompassUse(AFTrack.getApp()));
    }

    public static void updateMagNorth() {
        // Redraws only when compass use is on and the compass exists; invalidate makes the new
        // magnetic bearing get painted.
        if (MainTabActivity.compassUse && compassView != null) {
            compassView.setMagNorth((float) AFTrack.getGpsTracker().magneticBearing);
            compassView.invalidate();
        }
    }

    public static void refreshViews() {
        // A set nameView means onCreateView has run; posting the task to the UI thread lets
        // callers on other threads use this.
        if (nameView == null || hostActivity == null) return;
        hostActivity.runOnUiThread(new DisplayUpdateTask(4));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new rotation before the refresh so the redraw uses it.
        displayMode = AFTrack.getDisplayRotation();
        refreshViews();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = getActivity();

        displayMode = AFTrack.getDisplayRotation();

        // Paired with the unregistration in onDestroyView, so preference callbacks arrive only
        // while this view hierarchy exists.
        final SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(AFTrack.getApp());
        prefs.registerOnSharedPreferenceChangeListener(this);

        final View layout = inflater.inflate(R.layout.goto_sailing_fragment,
                container, false);

        // Restores the compass/CDI choice before it decides which of the two is visible below.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bShowCompass"))
                showCompass = savedInstanceState.getBoolean("bShowCompass");
        }

        // Must run before the button visibility checks below, which read polarDataEnabled and
        // windAdjustAllowed.
        refreshPreferences();

        nameView = layout.findViewById(R.id.goto_name);

        nameView.setOnClickListener(new TrackToolbarClickListener(this, 0));

        distanceLabel = layout.findViewById(R.id.goto_distance);
        headingLabel = layout.findViewById(R.id.goto_heading);
        ctwLabel = layout.findViewById(R.id.goto_ctw);
        lay1DistLabel = layout.findViewById(R.id.goto_lay1_dist);
        lay1TtgLabel = layout.findViewById(R.id.goto_lay1_ttg);
        lay2DistLabel = layout.findViewById(R.id.goto_lay2_dist);
        lay2TtgLabel = layout.findViewById(R.id.goto_lay2_ttg);
        ttgLabel = layout.findViewById(R.id.goto_ttg);
        xteLabel = layout.findViewById(R.id.goto_xte);
        vmgLabel = layout.findViewById(R.id.goto_vmg);
        distanceLabel.setLabelText(R.string.wpt_distance_label);

        headingLabel.setLabelText("COG");
        ctwLabel.setLabelText(S_CTW);
        ttgLabel.setLabelText("TTG");

        // With mapState 2 the layline labels come from string resources and the xte slot reads
        // VMC; otherwise the wind set is used and that slot reads SOG. Labels are set only here,
        // so a later mapState change shows only after the view is rebuilt.
        if (AFTrack.mapState == 2) {
            lay1DistLabel.setLabelText(R.string.wpt_lay1_label);
            lay1TtgLabel.setLabelText(R.string.wpt_lay1_ttg_label);
            lay2DistLabel.setLabelText(R.string.wpt_lay2_label);
            lay2TtgLabel.setLabelText(R.string.wpt_lay2_ttg_label);
            xteLabel.setLabelText(S_VMC);
        } else {
            lay1DistLabel.setLabelText(S_LAY1);
            lay1TtgLabel.setLabelText(S_TTG1);
            lay2DistLabel.setLabelText(S_LAY2);
            lay2TtgLabel.setLabelText(S_TTG2);
            xteLabel.setLabelText(S_SOG);
        }
        vmgLabel.setLabelText(S_VMG);

        compassView = layout.findViewById(R.id.wpt_compass);
        compassView.setLocation(AFTrack.getMapSettings());
        compassView.setCompassUse(MainTabActivity.compassUse);

        genStartButton = layout.findViewById(R.id.btn_genstart);
        genStartButton.setOnClickListener(new TrackToolbarClickListener(this, 1));

        if (!polarDataEnabled) genStartButton.setVisibility(View.GONE);

        adjustWindButton = layout
                .findViewById(R.id.btn_adjustwind);
        adjustWindButton
                .setOnClickListener(new TrackToolbarClickListener(this, 2));
        if (!windAdjustAllowed)
            adjustWindButton.setVisibility(View.GONE);
        else
            adjustWindButton.setVisibility(View.VISIBLE);

        startGotoButton = layout.findViewById(R.id.btn_startgoto);
        startGotoButton.setVisibility(View.VISIBLE);
        startGotoButton.setOnClickListener(new TrackToolbarClickListener(this, 3));
        if (AFTrack.mapState == 2) {
            startGotoButton.setImageResource(R.drawable.btn_off);
            startGotoButton.setBackgroundResource(R.drawable.btn_startgoto);
        }

        ImageView motorButton = layout.findViewById(R.id.btn_motor);
        motorButton.setVisibility(View.VISIBLE);
        motorButton.setOnClickListener(new ClickListener(1, this, motorButton));
        if (AFTrack.getGpsTracker().isPaused()) {
            motorButton.setBackgroundResource(R.drawable.btn_motor);
            motorButton.setImageResource(R.drawable.btn_off);
        }
        cdiView = layout.findViewById(R.id.wpt_cdi);
        cdiView.setLocation(AFTrack.getMapSettings());
        // Exactly one of compass and CDI is visible, and showCompass decides which.
        if (showCompass) {
            compassView.setVisibility(View.VISIBLE);
            cdiView.setVisibility(View.GONE);
        } else {
            compassView.setVisibility(View.GONE);
            cdiView.setVisibility(View.VISIBLE);
        }

        // Touches on the gestures layout go through TouchListener mode 1, which holds this
        // detector built on GestureNavigator.
        GestureDetector gestures = new GestureDetector(new GestureNavigator(null));
        RelativeLayout vg = (RelativeLayout) layout.findViewById(R.id.gestures);

        vg.setOnTouchListener(new TouchListener(1, this, gestures));

        AFTrack.getApp().getResources();

        // Only heading and course carry a unit, the degree sign; every other label gets empty unit
        // text.
        distanceLabel.setUnitText("");
        headingLabel.setUnitText("\u00b0");
        ctwLabel.setUnitText("\u00b0");
        lay1DistLabel.setUnitText("");
        lay1TtgLabel.setUnitText("");
        lay2DistLabel.setUnitText("");
        lay2TtgLabel.setUnitText("");
        ttgLabel.setUnitText("");
        xteLabel.setUnitText("");
        vmgLabel.setUnitText("");

        return layout;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key, which arrives when preferences are cleared, is ignored, as are the two
        // selection keys; any other key triggers a full refresh.
        if (key == null) return;
        if ("lasttrackselection".equals(key)) return;
        else if ("lastrouteselection".equals(key)) return;

        refreshPreferences();
    }

    @Override
    public final void onDestroyView() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getApp())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // After storing the current rotation, keep-screen-on is set on nameView, and the window
        // honours it while that view is shown; it stays on while the setting or
        // MapFragmentBase.pendingReset is true.
        if (displayMode != AFTrack.getDisplayRotation() ) {
            displayMode = AFTrack.getDisplayRotation();
        }

        // set keep screen on option
        if (nameView != null)
            nameView.setKeepScreenOn(FileUtils.isKeepScreenOn(AFTrack.getApp())
                    || MapFragmentBase.pendingReset);

        refreshViews();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved under the same key onCreateView checks, so a recreated fragment keeps the
        // compass/CDI choice.
        out.putBoolean("bShowCompass", showCompass);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
