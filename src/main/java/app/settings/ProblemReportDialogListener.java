/*
 * Dialog button handler: mode 0 just dismisses the dialog, and any other mode starts an activity
 * in a new task, tagged with action "getIdProblem" and a true boolean extra of the same name.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.dortetia.aftrack.AFTrack;

public final class ProblemReportDialogListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final MapPreferencesFragment fragment;

    public ProblemReportDialogListener(MapPreferencesFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(this.mode)
        {
            case 0:
                dialog.dismiss();
                return;
        }

        // The fragment's activity serves as the intent's context, so the fragment must be
        // attached.
        Intent intent = new Intent(fragment.getActivity(), AFTrack.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("getIdProblem");
        Bundle bundle = new Bundle();
        bundle.putBoolean("getIdProblem", true);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
    }
}
