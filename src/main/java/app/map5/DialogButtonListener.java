/*
 * Handles clicks on the notes overlay's buttons, with the behaviour fixed by the action code given
 * at construction. Action 0 starts a background load of notes around the map center, and action 1
 * opens a text dialog whose confirm button passes the typed note to NoteSendClickListener. Any
 * other code hides the button panel and refreshes the map. Note loading is shared with other code
 * through static flags on OsmNotesOverlay.
 */
package app.map5;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.track.OsmNote;
import app.ui.DialogActionListener;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class DialogButtonListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 loads notes, 1 composes a note, any other value closes the
     * panel.
     */
    public final int action;
    public final OsmNotesOverlay owner;

    public DialogButtonListener(OsmNotesOverlay dialog, int action) {
        this.action = action;
        this.owner = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> {
                double lat = owner.mapCenter.getLatitude();
                double lon = owner.mapCenter.getLongitude();
                // The parsing flag is raised before the loaded check, so it is set even when no
                // fetch starts.
                OsmNotesOverlay.notesParsing = true;
                if (!OsmNotesOverlay.notesLoaded) {
                    // The shared store is created once and reused on later clicks.
                    if (OsmNotesOverlay.notesStore == null) {
                        OsmNotesOverlay.notesStore = new OsmNote();
                    }
                    Thread handlerThread = new WeatherFetchThread(0, lon, lat);
                    handlerThread.setPriority(Thread.MIN_PRIORITY);
                    handlerThread.start();
                }
            }
            case 1 -> {
                double lat = owner.mapCenter.getLatitude();
                double lon = owner.mapCenter.getLongitude();
                Fragment fragment = owner.mapFragment;
                LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
                View myview = inflater.inflate(R.layout.dialog_editbox, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                String heading= "Osm Note";
                builder.setTitle(R.string.http_sendtext_title);
                builder.setCancelable(false);
                EditText t = myview.findViewById(R.id.etComments);
                TextView tv = myview.findViewById(R.id.tvsend);
                tv.setText(heading);
                // The button with the OK label posts the note, using the map center read when the
                // dialog opened, not when it is confirmed.
                builder.setNegativeButton(R.string.ok, new NoteSendClickListener(
                        owner,
                        lat,
                        lon,
                        t));

                builder.setPositiveButton(R.string.cancel, new DialogActionListener(6, owner));
                builder.setView(myview);
                builder.show();
            }
            // Arrow cases do not fall through, so this runs only for codes other than 0 and 1.
            default -> {
                owner.buttonPanel.setVisibility(View.INVISIBLE);
                AFTrack.setMapZoom(0);
                owner.mapHost.refresh();
            }
        }
    }
}
