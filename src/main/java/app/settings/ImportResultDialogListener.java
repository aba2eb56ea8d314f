/*
 * Dialog button handler that applies a chosen map source. The picked location plus the clicked
 * item index form a selection string such as "/maps,2". If that differs from the saved selection,
 * it is stored, the "r4menu" preference is removed, TileMath's cache is cleared and a
 * DirectoryTask is started for the fragment's activity. Mode 0 reads the location from the
 * "RESULT_PATH" extra; any other mode uses the intent's data URI and first asks the fragment to
 * take permission on it.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.files.FileUtils;
import app.handlers.DirectoryTask;
import de.dortetia.aftrack.AFTrack;
import util.TileMath;

public final class ImportResultDialogListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final MapPreferencesFragment fragment;
    public final Intent intent;

    public ImportResultDialogListener(MapPreferencesFragment fragment, Intent intent, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(this.mode)
        {
            case 0:
            {
                dialog.dismiss();
                String path = intent.getExtras().getString("RESULT_PATH") + "," + which;

                // Picking the already saved selection only dismisses the dialog, so nothing is
                // reloaded.
                if(!path.equals(FileUtils.getSavedSelection(AFTrack.getAppContext())))
                {
                    FileUtils.storeSelection(AFTrack.getAppContext(), path);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                    editor.remove("r4menu");
                    editor.apply();
                    TileMath.clearCache();

                    new DirectoryTask(fragment.getActivity())
                            .execute(new String[]{""});
                }

                return;
            }

            default:
            {
                dialog.dismiss();
                Uri uri = intent.getData();
                String path = uri.toString() + "," + which;

                if(!path.equals(FileUtils.getSavedSelection(AFTrack.getAppContext())))
                {
                    // Permission is taken only when the selection changes, and before it is
                    // stored.
                    fragment.takeUriPermission(uri, intent);
                    FileUtils.storeSelection(AFTrack.getAppContext(), path);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                    editor.remove("r4menu");
                    editor.apply();
                    TileMath.clearCache();

                    new DirectoryTask(fragment.getActivity())
                            .execute(new String[]{""});
                }
            }
        }
    }
}
