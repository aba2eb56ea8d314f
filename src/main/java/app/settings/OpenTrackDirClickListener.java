/*
 * Click handler that opens a folder picker and delivers the choice to the fragment under request
 * code 118. It works like OpenAdvancedDirClickListener, except for its request code and the grant
 * flags on the system picker.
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

public final class OpenTrackDirClickListener implements Preference.OnPreferenceClickListener
{
    public final MapPreferencesFragment fragment;

    public OpenTrackDirClickListener(MapPreferencesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Intent intent;

        if(AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The system tree picker is asked for write and persistable grants on the chosen
            // folder.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        else
        {
            intent = new Intent(fragment.getActivity(), DirDialog.class);
            Context context = null;
            try
            {
                // If the plugin package is missing, context stays null and only the base map
                // extensions are offered.
                context = AFTrack.getAppContext().createPackageContext("de.example.aftrack.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
            }
            catch(PackageManager.NameNotFoundException ex) {}

            String filter = AppPaths.mapExtensions + (context != null ? AppPaths.s57Extensions : "");
            intent.putExtra("FORMAT_FILTER", filter.split(" "));
            // DirDialog starts at the fragment's mapDirUri and may return a directory, not only a
            // file.
            intent.putExtra("START_PATH", fragment.mapDirUri.toString());

            intent.putExtra("CAN_SELECT_DIR", true);
        }

        fragment.startActivityForResult(intent, 118);
        return true;
    }
}
