/*
 * Saves a checkbox toggle in one of two modes, fixed by whichever constructor was used. In mode 0
 * the state of a render-theme style layer is written to the given preferences under the layer's
 * id, and MapLayoutDialog.mapStylesLoaded is set. In mode 1 the "clouduseasais" preference is
 * saved, the value is passed to WindDataManager, and a paired checkbox is disabled while the
 * option is on. target and source hold differently typed objects in each mode and are cast back
 * according to mode.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.dortetia.aftrack.display.WindCloudActivity;
import de.dortetia.aftrack.prefs.MapPrefs;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import app.track.WindDataManager;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;
    public final Object source;

    public SettingsCheckListener(SharedPreferences sharedPrefs, XmlRenderThemeStyleLayer layerItem) {
        this.mode = 0;
        target = sharedPrefs;
        source = layerItem;
    }

    public SettingsCheckListener(WindCloudActivity mapsActivity, CheckBox chk) {
        this.mode = 1;
        source = mapsActivity;
        target = chk;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (mode) {
            case 0:
                XmlRenderThemeStyleLayer layerItem = (XmlRenderThemeStyleLayer) source;
                SharedPreferences sharedPrefs = (SharedPreferences) target;
                // apply() stores the layer's flag under its own id without blocking.
                sharedPrefs.edit().putBoolean(layerItem.getId(), isChecked).apply();
                MapLayoutDialog.mapStylesLoaded = true;
                break;
            // Every mode other than 0 lands here, though only the WindCloudActivity constructor
            // sets such a mode.
            default:
                WindCloudActivity mapsActivity = (WindCloudActivity) source;
                final String scanDir = MapPrefs.scanDir;
                PreferenceManager.getDefaultSharedPreferences(mapsActivity).edit().putBoolean("clouduseasais", isChecked).apply();
                WindDataManager.setCloudUseAsAis(isChecked);
                CheckBox chk = (CheckBox) target;
                // The paired box is usable only while this option is off: checking it (true) greys
                // the other box out.
                chk.setEnabled(!isChecked);
                break;
        }
    }
}
