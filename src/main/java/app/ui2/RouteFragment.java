/*
 * Shows two large readout views and keeps them in step with the user's preferences. Most state is
 * static, so loadPrefs and refreshViews work on whichever views the latest onCreateView inflated.
 * onCreateView must run before loadPrefs, since loadPrefs dereferences both views. The fragment
 * registers as a preference listener in onCreateView and unregisters in onDestroyView. It reloads
 * and repaints on each relevant preference change, on configuration change and on resume after a
 * rotation.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.ui.DisplayUpdateTask;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.BigView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;
import app.files.FileUtils;

public class RouteFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreateView; refreshViews does nothing while it is null.
     */
    public static FragmentActivity activity = null;
    public static int topSelection = 0;
    public static BigView topView = null;
    public static BigView bottomView = null;
    /**
     * The defaults match the preference defaults read in loadPrefs: 0 for the top view, 2 for the
     * bottom.
     */
    public static int bottomSelection = 2;
    public static int textSize;

    /**
     * Rotation seen at the last load, compared in onResume to skip needless reloads.
     */
    public int displayRotation;

    public static void refreshViews() {
        if (activity == null) {
            return;
        }
        // Posts the update to the UI thread, so this may be called from any thread.
        activity.runOnUiThread(new DisplayUpdateTask(2));
    }

    public static void loadPrefs() {
        AFTrack.getInstance().getResources();
        GPSPrefs.getLocFormat(AFTrack.getInstance());
        GPSPrefs.getSpeedFormat(AFTrack.getInstance());
        GPSPrefs.getDistFormat(AFTrack.getInstance());
        GPSPrefs.getAltMeasure(AFTrack.getInstance());
        GPSPrefs.getTimeFormat(AFTrack.getInstance());
        // Selections are re-read on every call, so a value written to preferences takes effect on
        // the next load.
        topSelection = PreferenceManager.getDefaultSharedPreferences(AFTrack.getInstance()).getInt("bigviewtop", 0);
        bottomSelection = PreferenceManager.getDefaultSharedPreferences(AFTrack.getInstance()).getInt("bigviewbuttom", 2);
        textSize = 80;
        // Throws NullPointerException if called before onCreateView has set both views.
        topView.setSelection(topSelection);
        topView.setBigTextSize(textSize);
        topView.setUnitTextSize(textSize);
        bottomView.setSelection(bottomSelection);
        bottomView.setBigTextSize(textSize);
        bottomView.setUnitTextSize(textSize);
        topView.getPrefs();
        bottomView.getPrefs();
    }

    /**
     * i picks the view (0 top, 1 bottom), and z picks the gauge list instead of the plain view
     * list.
     */
    public final void showSelectionDialog(int i, boolean z) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(i == 0 ? R.string.big_view_top : R.string.big_view_bottom);
        // Worked example: topSelection 2 with z false gives checked item 3, while a stored 504
        // with z true gives 505 - 500 = 5. With z true, any stored value below 499 checks item 0;
        // with z false, a result of 500 or more checks item 0.
        int intValue = (i == 0 ? topSelection : i == 1 ? bottomSelection : 0) + 1;
        int i2 = z ? 500 : 0;
        if (z && intValue < 500) {
            intValue = 0;
        }
        if (z && intValue >= 500) {
            intValue -= 500;
        }
        if (z || intValue < 500) {
            i2 = intValue;
        }
        builder.setSingleChoiceItems(z ? R.array.entry_big_gauge : R.array.entry_big_view, i2, new PreferenceChoiceClickListener(this, i, z, 0));
        builder.show();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.displayRotation = AFTrack.getDisplayRotation();
        loadPrefs();
        refreshViews();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        activity = getActivity();
        // Registered here and removed in onDestroyView, so changes are heard only while the view
        // exists.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).registerOnSharedPreferenceChangeListener(this);
        this.displayRotation = AFTrack.getDisplayRotation();
        View inflate = layoutInflater.inflate(R.layout.big_view2, viewGroup, false);
        // One detector is shared by the container and both views; each listener gets a different
        // mode: 0 for the container, 1 for the top view, 2 for the bottom.
        GestureDetector gestureDetector = new GestureDetector(new GestureHandler());
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.gestures);
        linearLayout.setOnTouchListener(new MapTouchListener(this, gestureDetector, 0));
        topView = (BigView) inflate.findViewById(R.id.big_top);
        topView.setBigView(true);
        topView.setSelection(topSelection);
        bottomView = (BigView) inflate.findViewById(R.id.big_down);
        bottomView.setBigView(true);
        bottomView.setSelection(bottomSelection);
        topView.setOnTouchListener(new MapTouchListener(this, gestureDetector, 1));
        bottomView.setOnTouchListener(new MapTouchListener(this, gestureDetector, 2));
        // Runs after both views are assigned, which loadPrefs requires.
        loadPrefs();
        return inflate;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads only if the rotation differs from the one seen at the last load.
        if (this.displayRotation != AFTrack.getDisplayRotation()) {
            this.displayRotation = AFTrack.getDisplayRotation();
            loadPrefs();
        }
        if (topView != null) {
            // The screen stays on if the keep-screen-on setting is set or
            // MapFragmentBase.pendingReset is true.
            topView.setKeepScreenOn(FileUtils.isKeepScreenOn(AFTrack.getInstance()) || MapFragmentBase.pendingReset);
        }
        if (topView != null) {
            topView.invalidate();
        }
        if (bottomView != null) {
            bottomView.invalidate();
        }
        refreshViews();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // A null key is ignored; newer Android releases pass null when the preferences are
        // cleared.
        if (str == null) {
            return;
        }
        // These two keys skip the reload and repaint.
        if ("lasttrackselection".equals(str) || "lastrouteselection".equals(str)) {
            return;
        }
        loadPrefs();
        refreshViews();
    }
}
