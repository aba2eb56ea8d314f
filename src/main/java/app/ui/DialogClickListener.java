/*
 * Click handler for a dialog button that dismisses the dialog and then starts AFTrack's load task
 * for the stored path, with the task number chosen by type.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import de.dortetia.aftrack.AFTrack;

public final class DialogClickListener implements View.OnClickListener {
    public final AFTrack track;
    public final Dialog dialog;
    public final int type;
    public final String path;

    public DialogClickListener(final AFTrack track, final Dialog dialog, final String path, final int type) {
        this.type = type;
        this.track = track;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public void onClick(final View view) {
        // Type 0 maps to load task 1, type 1 to task 3, and any other type to task 2.
        switch (this.type) {
            default: {
                this.dialog.dismiss();
                this.track.runLoadTask(2, this.path);
                return;
            }
            case 1: {
                this.dialog.dismiss();
                this.track.runLoadTask(3, this.path);
                return;
            }
            case 0: {
                this.dialog.dismiss();
                this.track.runLoadTask(1, this.path);
                return;
            }
        }
    }
}
