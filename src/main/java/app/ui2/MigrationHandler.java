/*
 * Handler that closes the migration activity on any message, first storing the migration_state
 * preference. Mode 0 always writes "1"; other modes write "10" only for a positive message.what
 * and otherwise leave the preference as it was.
 */
package app.ui2;

import android.os.Handler;
import android.os.Message;

import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MigrationActivity;

public final class MigrationHandler extends Handler
{
    public MigrationHandler(MigrationActivity activity, int flags)
    {
        mode = flags;
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message)
    {
        switch (mode)
        {
        case 0: // '\0'
            FileUtils.putStringPref(AFTrack.getAppContext(), "migration_state", "1");
            activity.finish();
            return;

        default:
            // A zero or negative what finishes the activity without touching migration_state.
            if (message.what > 0)
            {
                FileUtils.putStringPref(AFTrack.getAppContext(), "migration_state", "10");
            }
            activity.finish();
            return;
        }
    }

    public final int mode;
    public final MigrationActivity activity;
}
