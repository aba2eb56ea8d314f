package app.settings;

import androidx.preference.Preference;

import de.dortetia.aftrack.AFTrack;

/** Opens the plugin dialog. */
public final class HelpDialogClickListener implements Preference.OnPreferenceClickListener {
    public final LoadingDialog host;
    /**
     * @param host fragment supplying the activity context for the dialog
     */
    public HelpDialogClickListener(LoadingDialog host) {
        this.host = host;
    }

    /** Shows AFTrack's plugin dialog. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog uses the host's activity as its context; the click is always reported as
        // handled.
        AFTrack.showPluginDialog(host.getActivity());
        return true;
    }
}
