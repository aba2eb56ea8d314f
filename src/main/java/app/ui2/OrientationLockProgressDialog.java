/*
 * A progress dialog that locks the screen to its current orientation and keeps the screen on while
 * shown, and lifts the orientation lock on dismiss. The context must be an Activity for the lock
 * to take effect.
 */
package app.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

public final class OrientationLockProgressDialog extends ProgressDialog {
    /**
     * Set by the first dismiss; later dismiss calls only reset the orientation.
     */
    public boolean dismissed = false;

    public final Context context;

    public OrientationLockProgressDialog(Context ctx) {
        super(ctx);
        context = ctx;
    }

    @Override
    public final void dismiss() {
        // always unlock
        try {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        catch (Exception e) {
        }
        // only dismiss once
        if (!dismissed) {
            dismissed = true;
            // Exceptions from the underlying dismiss are swallowed, so a failing dismiss does not
            // reach the caller.
            try {
                super.dismiss();
            }
            catch (Exception e) {
            }
        }

    }

    @Override
    public final void show() {
        // lock screen orientation
        int orientation = context.getResources().getConfiguration().orientation; // current screen orientation
        // Any value other than portrait, such as landscape or undefined, locks to landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // keep the screen on
        super.show();
    }
}
