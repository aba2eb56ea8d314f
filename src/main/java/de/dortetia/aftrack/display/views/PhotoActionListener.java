/*
 * Click handler for the photo view's buttons, where action 0 hides the view and any other value
 * deletes the photo being shown. Deletion removes the photo's extension row from the database when
 * the current track is stored. It also drops the file name from the matching track point's tags
 * and removes the entry from the photo list, then shows the next photo or hides the view.
 */
package de.dortetia.aftrack.display.views;

import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import app.overlay2.NamedLocation;
import app.track.DatabaseAccess;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackPointContract;

public final class PhotoActionListener implements View.OnClickListener {
    public final FotoView photoView;
    public final int action;

    public PhotoActionListener(FotoView view, int action) {
        this.action = action;
        this.photoView = view;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.photoView.setVisibility(View.GONE);
                return;
            default:
                // The NamedLocation at currentIndex supplies the point id and file name used by
                // every removal step.
                long pointId = (((NamedLocation) this.photoView.photos.get(this.photoView.currentIndex)).id);
                String dcimName = (((NamedLocation) this.photoView.photos.get(this.photoView.currentIndex)).name);
                android.support.v4.media.session.AppDatabase database = TrackManager.database;
                long trackId = TrackManager.currentTrack().startMillis;
                // The database row is deleted only when the current track, looked up by its
                // startMillis, is stored.
                if (database.getTrack(trackId) != null) {
                    // quotes in the file name are doubled to keep the SQL literal intact
                    String escapedName = dcimName == null ? null : dcimName.replace("'", "''");
                    ((DatabaseAccess) database.delegate).delete2(TrackPointContract.trackPointExtUri, "track_id=" + trackId + " AND trkpt_id=" + pointId + " AND trkext_id=4 AND trkext_value='" + escapedName + "'");
                }

                // Only the first point with that id is changed; an emptied tag set becomes null.
                for (TrackPoint point : (CopyOnWriteArrayList<TrackPoint>) TrackManager.currentTrack().points) {
                    if (point.pointId == pointId) {
                        point.tags.remove(dcimName);
                        if (point.tags.size() == 0) {
                            point.tags = null;
                        }
                        TrackManager.needsRefresh = true;
                        break;
                    }
                }

                // Keeping currentIndex lets the next photo take the removed one's place; removing
                // index 2 of three leaves two, so the index wraps to 0.
                this.photoView.photos.remove(this.photoView.currentIndex);
                if (this.photoView.currentIndex >= this.photoView.photos.size()) {
                    this.photoView.currentIndex = 0;
                }

                if (this.photoView.photos.size() == 0) {
                    this.photoView.setVisibility(View.GONE);
                } else {
                    this.photoView.showPhoto(this.photoView.photos, this.photoView.currentIndex);
                }

        }
    }
}
