/*
 * Handles a click in a route choice dialog. Mode 0 reports a dismissal, any other mode reports the
 * selected color, and both then close the dialog.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final ResultCallback callback;
    /**
     * Its selectedIndex is read at click time, so changes made after construction are seen.
     */
    public final btools.router.RouteChoice choice;
    /**
     * 0 selects the cancel path; every other value selects the value path.
     */
    public final int mode;

    public DialogChoiceListener(btools.router.RouteChoice routeChoice, ResultCallback resultCallback, int i) {
        this.mode = i;
        this.choice = routeChoice;
        this.callback = resultCallback;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                // The callback is told before the dialog closes.
                this.callback.onDismissed();
                dialogInterface.dismiss();
                return;
            default:
                // The cast throws ClassCastException unless choice.colors holds an Integer array.
                this.callback.onValue(((Integer[]) this.choice.colors)[this.choice.selectedIndex]);
                dialogInterface.dismiss();
                return;
        }
    }
}
