/*
 * Checkbox listener whose mode chooses the wind and cloud option it toggles: mode 0 sets overlay
 * visibility through MapPrefs, mode 1 the cloud color flag, and any other mode the cloud data
 * saving flag.
 */
package app.ui2;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.prefs.MapPrefs;
import app.track.WindDataManager;

public final class WindCloudCheckListener implements CompoundButton.OnCheckedChangeListener
{

	public final int mode;
	public final WindCloudActivity activity;

	public WindCloudCheckListener(WindCloudActivity windCloudActivity, int modecase) {
		this.mode = modecase;
		this.activity = windCloudActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean b) {
		switch (mode) {
		case 0:
			MapPrefs.setWindCloudOverlayVisible(activity, b);
			break;
		case 1:
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("clouduseColor", b).apply();
			// Both the stored preference and the in-memory WindDataManager field are updated;
			// apply() writes the preference asynchronously.
			WindDataManager.cloudUseColor = b;
			break;
		default:
			WindDataManager.cloudEnabled = b;
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("cloudsavedata", b).apply();
			break;
		}
	}
}
