/*
 * Handles the action buttons of one track row, and actionId picks which TrackListFragment method
 * gets the row's track id. Actions 1 to 4 show, edit, profile or export the track. Action 0
 * selects the track and closes the screen. Any other value asks to confirm deletion.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import app.track.TrackManager;
import app.files.FileUtils;

public final class TrackActionListener implements android.view.View.OnClickListener {
    public final TrackListAdapter host;
    public final int trackId, actionId;

    public TrackActionListener(TrackListAdapter host, int trackId, int action) {
        this.host = host;
        this.trackId = trackId;
        this.actionId = action;
    }

    @Override
    public final void onClick(View view2) {
        switch(actionId) {
            default:
                host.fragment.confirmDelete(trackId);
                break;

            case 0:
                final TrackListFragment fragment = host.fragment;
                // -1 means no track: nothing is selected, but the activity still returns RESULT_OK
                // (-1) with an empty intent and finishes. Otherwise the id is made current and
                // saved, and the result carries track=run.
                int result = -1;

                Intent intent = new Intent();
                if (trackId != result) {
                    long trackId = (long) this.trackId;
                    TrackManager.setCurrentTrackIndex(trackId);
                    FileUtils.saveSelectedTrack(fragment.getActivity(), trackId);
                    intent.putExtra("track", "run");
                }
                fragment.getActivity().setResult(-1, intent);
                fragment.getActivity().finish();
                break;

            case 1:
                host.fragment.showTrack(trackId);
                break;

            case 2:
                host.fragment.showEditDialog(trackId);
                break;

            case 3:
                host.fragment.showProfile(trackId);
                break;

            case 4:
                host.fragment.exportTrack(trackId, 0);
                break;

        }
    }
}
