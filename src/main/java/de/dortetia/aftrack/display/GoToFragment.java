/*
 * Every view lives in a static field so that refresh and DisplayUpdateTask can reach the panel
 * from outside the fragment: onCreateView fills the fields and reads the unit preferences,
 * onDestroyView sets them back to null, and refresh uses nameView and hostActivity to tell whether
 * a panel exists. The whole layout is built in code as one vertical LinearLayout. primaryVisible
 * and showCdi are static, so the chosen panel and pointer style outlast a recreated view.
 */
package de.dortetia.aftrack.display;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.files.FileUtils;
import app.ui.DisplayUpdateTask;
import app.ui2.GestureNavigator;
import app.ui2.GoToButtonListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.CDIView;
import de.dortetia.aftrack.display.views.CompassGotoView;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

/**
 * The goto panel: the name of the current waypoint, a compass (or a CDI) pointing to it, and its
 * distance, bearing, heading and time to go (primary panel) or altitude, altitude difference,
 * straight distance and average speed (secondary panel); a vertical swipe switches the panels, a
 * horizontal one the page. The values are filled by DisplayUpdateTask 3. Tapping the name picks
 * another waypoint, tapping the compass switches to the CDI and back, the button starts and stops
 * the goto.
 */
public class GoToFragment extends Fragment {

	public static Activity hostActivity;
	public static Context context;
	public static TextView nameView;
	public static TextView distanceView;
	public static TextView bearingView;
	public static TextView headingView;
	public static TextView ttgView;
	public static TextView altitudeView;
	public static TextView altitudeDiffView;
	public static TextView linearDistanceView;
	public static TextView speedView;
	public static CompassGotoView compassView;
	public static CDIView cdiView;
	public static View primaryPanel;
	public static View secondaryPanel;
	/**
	 * Read in onCreateView to show exactly one of the two panels, the secondary one being its
	 * opposite.
	 */
	public static boolean primaryVisible = true;
	/** The CDI is shown instead of the compass. */
	public static boolean showCdi;
	public static ImageView gotoButton;
	public static ImageView startGotoButton;
	/**
	 * The units are read once in each onCreateView, so a changed preference shows only after the
	 * view is built again.
	 */
	public static int distanceUnit;
	public static int speedUnit;
	public static int altitudeUnit;

	/** Posts an update of the panel to the UI thread; does nothing before the panel exists. */
	public static void refresh() {
		// Both fields are null before the first onCreateView and after onDestroyView, so no update
		// is posted then.
		if (nameView == null || hostActivity == null)
			return;
		hostActivity.runOnUiThread(new DisplayUpdateTask(3));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		context = hostActivity;
		distanceUnit = GPSPrefs.getDistFormat(context);
		speedUnit = GPSPrefs.getSpeedFormat(context);
		altitudeUnit = GPSPrefs.getAltMeasure(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		nameView = new TextView(context);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		// The same listener class serves the goto button below; the second argument tells the two
		// apart (0 here, 1 there).
		nameView.setOnClickListener(new GoToButtonListener(this, 0));
		layout.addView(nameView);

		LinearLayout primary = new LinearLayout(context);
		primary.setOrientation(LinearLayout.VERTICAL);
		distanceView = row(primary, getText(R.string.wpt_dialog_dist));
		bearingView = row(primary, getText(R.string.wpt_dialog_bearing));
		headingView = row(primary, "COG");
		ttgView = row(primary, "TTG");
		primaryPanel = primary;
		layout.addView(primary);

		LinearLayout secondary = new LinearLayout(context);
		secondary.setOrientation(LinearLayout.VERTICAL);
		altitudeView = row(secondary, getText(R.string.wpt_dialog_alt));
		altitudeDiffView = row(secondary, "\u0394 " + getText(R.string.wpt_dialog_alt));
		linearDistanceView = row(secondary, getText(R.string.wpt_distance_label));
		speedView = row(secondary, "SOG");
		secondaryPanel = secondary;
		layout.addView(secondary);
		primary.setVisibility(primaryVisible ? View.VISIBLE : View.GONE);
		secondary.setVisibility(primaryVisible ? View.GONE : View.VISIBLE);

		// Compass and CDI are squares of half the screen width; both are always added, and
		// visibility decides which one shows.
		int size = getResources().getDisplayMetrics().widthPixels / 2;
		compassView = new CompassGotoView(context, null);
		cdiView = new CDIView(context, null);
		// a tap on the compass shows the CDI and back
		compassView.setVisibility(showCdi ? View.GONE : View.VISIBLE);
		cdiView.setVisibility(showCdi ? View.VISIBLE : View.GONE);
		View.OnClickListener swap = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the static flag keeps the choice for the next view; refresh then fills
				// the pointer now shown.
				showCdi = !showCdi;
				compassView.setVisibility(showCdi ? View.GONE : View.VISIBLE);
				cdiView.setVisibility(showCdi ? View.VISIBLE : View.GONE);
				refresh();
			}
		};
		compassView.setOnClickListener(swap);
		cdiView.setOnClickListener(swap);
		compassView.setCompassUse(MainTabActivity.compassUse);
		cdiView.setCompassUse(MainTabActivity.compassUse);
		layout.addView(compassView, new LinearLayout.LayoutParams(size, size));
		layout.addView(cdiView, new LinearLayout.LayoutParams(size, size));

		gotoButton = new ImageView(context);
		// When AFTrack.mapState is 2 the button shows the off image over a start image background,
		// otherwise the start image alone.
		gotoButton.setImageResource(AFTrack.mapState == 2 ? R.drawable.btn_off : R.drawable.btn_startgoto);
		if (AFTrack.mapState == 2)
			gotoButton.setBackgroundResource(R.drawable.btn_startgoto);
		gotoButton.setOnClickListener(new GoToButtonListener(this, 1));
		// Both fields point to the same ImageView.
		startGotoButton = gotoButton;
		layout.addView(gotoButton);

		// Only touches the layout itself receives reach the detector; child views with click
		// listeners consume their own taps first.
		GestureDetector gestures = new GestureDetector(context, new GestureNavigator(0));
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				return gestures.onTouchEvent(event);
			}
		});
		// The screen is kept on if the preference asks for it or MapFragmentBase.pendingReset is
		// set.
		layout.setKeepScreenOn(FileUtils.isKeepScreenOn(context) || MapFragmentBase.pendingReset);
		return layout;
	}

	/**
	 * Builds one label and value row; the weights 1 and 2 give the value two thirds of the width,
	 * and only the value view is returned, for filling later.
	 */
	private TextView row(LinearLayout panel, CharSequence label) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView labelView = new TextView(context);
		labelView.setText(label);
		TextView value = new TextView(context);
		value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
		panel.addView(row);
		return value;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the values as soon as the panel is visible again rather than waiting for the next
		// update.
		refresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing every static drops the references to the destroyed views and the activity and
		// turns refresh into a no-op until the next onCreateView.
		nameView = null;
		distanceView = null;
		bearingView = null;
		headingView = null;
		ttgView = null;
		altitudeView = null;
		altitudeDiffView = null;
		linearDistanceView = null;
		speedView = null;
		compassView = null;
		cdiView = null;
		primaryPanel = null;
		secondaryPanel = null;
		gotoButton = null;
		startGotoButton = null;
		hostActivity = null;
		context = null;
	}
}
