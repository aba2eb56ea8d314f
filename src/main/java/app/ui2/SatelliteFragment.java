/*
 * Shows satellite and fix details in a fragment whose views are kept in static fields, so
 * refreshUi can be called without a fragment reference. onCreateView binds those views, loads the
 * altitude measure into gpsFormat, connects the compass to the GPS tracker and installs the touch
 * handling. refreshUi posts a display update to the host activity's UI thread, and does nothing
 * until the views and the host exist. Preference changes reload gpsFormat, and cachedMode follows
 * the display rotation on creation, configuration change and resume.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.SatCompassView;
import de.dortetia.aftrack.display.views.SatValueView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.ui.DisplayUpdateTask;
import app.files.FileUtils;

public class SatelliteFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static so refreshUi and the update task can reach the current views; every onCreateView
     * overwrites them.
     */
    public static SatCompassView compassView;
    public static SatValueView valueView;
    public static TextView accuracyText;
    public static TextView lastFixText;
    public static TextView satsText;
    public static TextView declinationText;
    public static TextView correctionText;
    public static TextView pressureText;
    public static TextView pressLabelText;
    public static FragmentActivity hostActivity;
    /**
     * Altitude measure from GPSPrefs, loaded at view creation and reloaded on preference changes.
     */
    public static int gpsFormat;

    /**
     * Display rotation last read at view creation, configuration change or resume.
     */
    public int cachedMode;

    public SatelliteFragment() {
    }

    public static void refreshUi() {
        // The early returns cover calls made before onCreateView has run, so nothing is posted
        // when there is no view or no activity.
        if (accuracyText == null) return;
        if (hostActivity == null) return;

        if (accuracyText != null && hostActivity != null)
            hostActivity.runOnUiThread(new DisplayUpdateTask(5));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cachedMode = AFTrack.getDisplayRotation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = this.getActivity();
        cachedMode = AFTrack.getDisplayRotation();
        final View view = inflater.inflate(R.layout.sat_view, container, false);

        gpsFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());

        accuracyText = view.findViewById(R.id.sat_accuracy);
        lastFixText = view.findViewById(R.id.sat_last_fix);
        satsText = view.findViewById(R.id.sat_sats);
        declinationText = view.findViewById(R.id.sat_declination);
        correctionText = view.findViewById(R.id.sat_correction);
        pressureText = view.findViewById(R.id.sat_pressure);
        pressLabelText = view.findViewById(R.id.sat_press_label);
        valueView = view.findViewById(R.id.sat_value);
        compassView = view.findViewById(R.id.sat_compass);

        int imagePixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        int imagePixels2 = Resources.getSystem().getDisplayMetrics().widthPixels;

        compassView.setImageResource(R.drawable.sat_rose);
        compassView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        compassView.setAdjustViewBounds(true);
        compassView.requestLayout();
        // The compass takes its satellite data from the shared GPS tracker.
        compassView.setGPSData(AFTrack.getGpsTracker());

        GestureDetector gestureDetector = new GestureDetector(new GestureHandler(null));
        RelativeLayout relativeLayout = view.findViewById(R.id.gestures);
        // Touches on the gestures layout go to TouchListener in mode 2, together with this
        // fragment and the gesture detector.
        relativeLayout.setOnTouchListener(new TouchListener(2, this, gestureDetector));

        // The pressure label and value are hidden whenever isAlarmMuted is false.
        if (!AFTrack.isAlarmMuted) {
            SatelliteFragment.pressLabelText.setVisibility(View.INVISIBLE);
            SatelliteFragment.pressureText.setVisibility(View.INVISIBLE);
        }
        // Declination is shown as a magnitude with E for zero or positive values and W for
        // negative ones, e.g. -2.34 becomes 2.3° W and 12.34 becomes 12.3° E.
        SatelliteFragment.declinationText.setText(String.format("%3.1f° %s",
                Math.abs(AFTrack.getGpsTracker().getDeclination()), AFTrack.getGpsTracker().getDeclination() >= 0 ? "E" : "W"));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.cachedMode != AFTrack.getDisplayRotation()) {
            this.cachedMode = AFTrack.getDisplayRotation();
        }
        // Keep-screen-on follows the stored setting, or is turned on while
        // MapFragmentBase.pendingReset is set.
        if (SatelliteFragment.compassView != null)
            SatelliteFragment.compassView.setKeepScreenOn(FileUtils.isKeepScreenOn(AFTrack.getAppContext()) || MapFragmentBase.pendingReset);
        // Resuming posts an update so the views show current values.
        SatelliteFragment.refreshUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is ignored before the key names are compared.
        if (key == null) return;
        // The last track and route selection keys are skipped. Any other key reloads gpsFormat.
        if ("lasttrackselection".equals(key) || "lastrouteselection".equals(key)) return;
        gpsFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
    }

}
