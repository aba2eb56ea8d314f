/*
 * On click, looks for an installed SMS plugin and prefers the smsd package over the sms package.
 * It starts that package's PluginSMS activity for a result with request code 113, the code the
 * other plugin launchers here also use. If neither package is installed, it does nothing.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import app.normevo.AppUtils;
import de.dortetia.aftrack.AFTrack;

/** Starts the optional SMS plugin when it is installed. */
public final class SmsPluginStartListener implements Preference.OnPreferenceClickListener {
    public final LoadingDialog host;
    /**
     * @param host fragment used to launch the plugin for its result
     */
    public SmsPluginStartListener(LoadingDialog host) {
        this.host = host;
    }

    /** Launches the installed SMS plugin. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // Assigned on both launch paths. Only the early-return path leaves it unset.
        String component;
        String str = "de.dortetia.aftrack.plugin.smsd";
        if (!AppUtils.isAppInstalled(
                    AFTrack.getAppContext(),
                    "de.dortetia.aftrack.plugin.smsd"
            )) {
            if (AppUtils.isAppInstalled(
                    AFTrack.getAppContext(),
                    "de.dortetia.aftrack.plugin.sms")) {
                str = "de.dortetia.aftrack.plugin.sms";
                component = "de.dortetia.aftrack.plugin.sms.PluginSMS";
            } else {
                // Neither plugin is installed. The click is still reported as handled, and the
                // user sees nothing.
                return true;
            }
        }
        else {
            component = "de.dortetia.aftrack.plugin.smsd.PluginSMS";
        }
        Intent sIntent = new Intent();
        sIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sIntent.setClassName(str,component);
        sIntent.putExtra("from_aftrack", true);
        // The activity, not the fragment, starts the plugin, so the result for code 113 reaches
        // the activity's onActivityResult.
        host.getActivity().startActivityForResult(sIntent, 113);
        return true;
    }
}
