package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;

import app.track.SmsReceiver;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.SMSPrefs;

/** Launches the installed SMS plugin or shows the plugin dialog. */
public final class SmsPluginClickListener implements Preference.OnPreferenceClickListener {
    public final int mode;
    public final SMSPrefs prefs;

    /**
     * @param prefs SMS preferences used for context and result callback
     * @param mode selects whether to launch the SMS plugin or show the plugin dialog
     */
    public SmsPluginClickListener(SMSPrefs prefs,int mode) {
        this.mode=mode;
        this.prefs = prefs;
    }

    /** Starts the SMS plugin if installed, otherwise shows the SMS help. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Mode 0 launches an SMS plugin, and any other mode shows the plugin dialog.
        switch (mode) {
            case 0:
                String componentName="de.dortetia.aftrack.plugin.sms";
                String classname="de.dortetia.aftrack.plugin.sms.PluginSMS";
                try {
                    // The smsd package is preferred; the sms package is only used when smsd is not
                    // installed.
                    prefs.getPackageManager().getPackageInfo("de.dortetia.aftrack.plugin.smsd",PackageManager.GET_ACTIVITIES);
                    componentName="de.dortetia.aftrack.plugin.smsd";
                    classname="de.dortetia.aftrack.plugin.smsd.PluginSMS";
                }
                catch (PackageManager.NameNotFoundException e) {
                    try {
                        prefs.getPackageManager().getPackageInfo("de.dortetia.aftrack.plugin.sms",PackageManager.GET_ACTIVITIES);
                    }
                    catch (PackageManager.NameNotFoundException e2) {
                        // If neither package is installed, help is shown instead of a launch and
                        // the click still counts as handled.
                        SmsReceiver.showSmsHelp(prefs,null);
                        return true;
                    }
                }
                Intent pluginIntent=new Intent();
                pluginIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                pluginIntent.setClassName(componentName,classname);
                pluginIntent.putExtra("from_aftrack", true);
                // Request code 113 is shared with GpsPluginLaunchListener; from_aftrack marks the
                // launch as coming from this app.
                prefs.startActivityForResult(pluginIntent,113);
                break;
            default:
                AFTrack.showPluginDialog(prefs);
        }
        return true;
    }
}
