/*
 * Sends the text typed into the note dialog: it closes the dialog and posts the note with the
 * stored coordinates on a low-priority background thread.
 */
package app.map5;

import android.content.DialogInterface;
import android.widget.EditText;

public final class NoteSendClickListener implements DialogInterface.OnClickListener {
    public final OsmNotesOverlay owner;
    public final double lat;
    public final double lon;
    public final EditText noteText;

    public NoteSendClickListener(
        OsmNotesOverlay owner, double lat, double lon, EditText note
    ) {
        this.owner = owner;
        this.lat = lat;
        this.lon = lon;
        this.noteText = note;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        // The text is read at click time, after dismissal, so it holds whatever the user typed
        // last.
        String note = noteText.getText().toString();
        Thread thread =  new NotePostThread(this.lat, this.lon, note);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
