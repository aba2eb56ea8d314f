package settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.prefs.RoutingPrefs;
import de.dortetia.aftrack.prefs.RoutingSettings;

import app.engine.BRouterHelper;
import app.files.FileUtils;
import app.track.RouteManager;

/**
 * Clicks on the routing screen (layout dialog_routing). Profile slots, as RoutingPrefs.profileIndex
 * counts them: 0 foot, 1 bike, 2 car, 3 boat, 4 canoe, 5 boat internal, 6 canoe internal.
 * Actions 14-17 and 0-2 pick the profile file of slots 0-6 (the name labels); 3-9 edit the
 * parameters of the profile stored for slots 0-6 (the pencil icons); 10 opens the routing
 * settings, 11 the wind data screen, 12 the routing app's data download, 13 the routing app's
 * store page.
 */
public final class RoutingPrefsClickListener implements View.OnClickListener {
	public final RoutingPrefs activity;
	public final int action;

	/** Preference key per profile slot. */
	public static final String[] PROFILE_KEYS = { "routing_profile_foot", "routing_profile_bike",
			"routing_profile_car", "routing_profile_boat", "routing_profile_canoe",
			"routing_profile_boat_internal", "routing_profile_canoe_internal" };

	public RoutingPrefsClickListener(RoutingPrefs activity, int action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		switch (action) {
			case 14: case 15: case 16: case 17:
				pickProfile(action - 14);
				break;
			case 0: case 1: case 2:
				pickProfile(action + 4);
				break;
			case 3: case 4: case 5: case 6: case 7: case 8: case 9: {
				int slot = action - 3;
				String file = FileUtils.getString(activity.getApplicationContext(), PROFILE_KEYS[slot], null);
				if (file != null) {
					activity.profileIndex = slot;
					RoutingPrefs.loadProfile(activity, file, slot);
				}
				break;
			}
			case 10:
				activity.startActivity(new Intent(activity, RoutingSettings.class));
				break;
			case 11:
				activity.startActivity(new Intent(activity, WindCloudActivity.class));
				break;
			case 12:
				// The segment download lives in the routing app; without it the manual explains
				// where to get it.
				if (BRouterHelper.checkRoutingAppVersion(activity)) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("btools.routingapp", "btools.routingapp.BInstallerActivity"));
					startOrExplain(intent);
				} else {
					RouteManager.showManualDialog(activity);
				}
				break;
			default:
				startOrExplain(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=btools.routingapp")));
				break;
		}
	}

	/**
	 * Opens the file picker for a slot, starting in the folder of the last chosen profile. The
	 * result (request 104) is stored by RoutingPrefs under the slot's key.
	 */
	public final void pickProfile(int slot) {
		activity.profileIndex = slot;
		String dir = FileUtils.getString(activity.getApplicationContext(), "routing_profile_path", null);
		if (dir == null) dir = FileUtils.getProfileDir(activity.getApplicationContext());
		activity.openFilePicker(dir);
	}

	public final void startOrExplain(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			RouteManager.showManualDialog(activity);
		}
	}
}
