/*
 * Click handler for the track list's clear dialog, where mode picks the action. Mode 0 empties
 * TrackManager's in-memory list, resets its current index, last id and session, and deletes every
 * type_id 0 row from the tracks, track points and point extension tables. It then resyncs the
 * fragment's selection and adapter. Mode 1 cancels the dialog, and any other mode dismisses it.
 */
package app.ui2;

import android.content.DialogInterface;
import android.support.v4.media.session.AppDatabase;

import app.track.DatabaseAccess;
import app.track.TrackManager;
import app.track.TrackPointContract;
import app.track.TrackStatistics;

public final class ClearListDialogListener
    implements DialogInterface.OnClickListener
{

    public final TrackListFragment owner;
    public final int mode;
    
    public ClearListDialogListener(TrackListFragment owner,int mode)
    {
       this.mode = mode;
       this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch (mode)
        {
        case 0:
            if(TrackManager.tracks != null)
            {
                TrackManager.tracks.clear();
                // Minus one means no current track, and this value is copied into the fragment's
                // selectedId below.
                TrackManager.currentIndex = -1L;
                TrackManager.lastTrackId = -1L;
                TrackManager.currentSession = null;
                // The string concatenation builds the selection "type_id=0", so tracks of other
                // types are kept.
                AppDatabase trackDatabase = TrackManager.database;
                ((DatabaseAccess)trackDatabase.delegate).delete2(TrackStatistics.TRACKS_URI, "type_id=" + 0);
                ((DatabaseAccess)trackDatabase.delegate).delete2(TrackPointContract.trackPointsUri, "type_id=" + 0);
                ((DatabaseAccess)trackDatabase.delegate).delete2(TrackPointContract.trackPointExtUri, "type_id=" + 0);
                TrackManager.clearTracks();
            }
            // This runs even when tracks is null, so the list always ends up checking the row at
            // (int) selectedId, which is -1 after a clear.
            owner.selectedId = TrackManager.currentIndex;
            owner.trackList.setItemChecked((int)owner.selectedId, true);
            owner.adapter.notifyDataSetChanged();
            break;

        case 1:
            dialog.cancel();
            break;

        default:
            dialog.dismiss();
        }
    }
}
