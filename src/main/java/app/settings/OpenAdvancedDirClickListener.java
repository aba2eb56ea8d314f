/*
 * Click handler that opens a folder picker and delivers its result to the fragment's
 * onActivityResult under request code 119.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.Preference;

import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

public final class OpenAdvancedDirClickListener implements Preference.OnPreferenceClickListener
{
    public final MapPreferencesFragment fragment;

    public OpenAdvancedDirClickListener(MapPreferencesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Intent intent;
        String extra;

        // With scoped storage on Android Q and later, the system tree picker is used with its
        // SHOW_ADVANCED extra; otherwise the app's DirDialog gets an extension filter and a start
        // path.
        if(AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            extra = "android.content.extra.SHOW_ADVANCED";
        }
        else
        {
            intent = new Intent(fragment.getActivity(), DirDialog.class);

            Context context = null;
            try
            {
                // The extra extensions are offered only when the plugin package is installed; a
                // NameNotFoundException leaves context null.
                context = AFTrack.getAppContext().createPackageContext("de.example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
            }
            catch(PackageManager.NameNotFoundException ex) {}

            String filter = AppPaths.mapExtensions + (context != null ? AppPaths.s57Extensions : "");
            // Extension lists are space-separated, so the combined string is split into an array.
            intent.putExtra("FORMAT_FILTER", filter.split(" "));
            intent.putExtra("START_PATH", fragment.mapDirUri.toString());

            extra = "CAN_SELECT_DIR";
        }

        intent.putExtra(extra, true);

        fragment.startActivityForResult(intent, 119);
        return true;
    }
}
