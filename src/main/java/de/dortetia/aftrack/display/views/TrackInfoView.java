/*
 * Fills the track dock's labels with statistics, either for the current track or summed over all
 * visible tracks. bindViews looks up the labels, loads the unit formats and writes the static
 * captions. update rewrites the values on each call, first reapplying the captions when getPrefs
 * has flagged a refresh. With no current track it shows placeholders, and with no visible tracks
 * it shows the current track alone, unless a track is being recorded in mode 2. Otherwise it
 * aggregates distance, points, speeds and time span over the tracks whose trackId appears among
 * the visible-track values.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.log.GeoFormat;
import app.track.TrackStatistics;
import app.track.TrackManager;

import app.files.FileUtils;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Dock view for track information.
 */
public final class TrackInfoView extends DockView2 {
        /**
         * Chooses whether the points label shows the point count or the ascent and descent.
         */
        public boolean showPoints;
        /**
         * Set by getPrefs; update then calls resetLabels and clears it, so new units and captions
         * take effect on the next update.
         */
        public boolean needsRefresh;
        /**
         * The format fields are preference indices; speedFormat and distFormat also index the unit
         * string arrays in resetLabels, so they must lie within those arrays.
         */
        public int speedFormat;
        public int distFormat;
        public int timeFormat;
        public int heightFormat;
        public SmallLabelView nameLabel;
        public SmallLabelView distLabel;
        public SmallLabelView pointsLabel;
        public SmallLabelView maxLabel;
        public SmallLabelView avgLabel;
        public SmallLabelView dateLabel;
        public SmallLabelView startTimeLabel;
        public SmallLabelView stopTimeLabel;
        public SmallLabelView moveLabel;
        public SmallLabelView totalLabel;

        public TrackInfoView(Context context) {
            super(context);
        }

        @Override
        public final void bindViews(View contentView) {
            this.nameLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_name);
            this.distLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_dist);
            this.pointsLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_points);
            this.maxLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_max);
            this.avgLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_avg);
            this.dateLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_date);
            this.startTimeLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_starttime);
            this.stopTimeLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_stoptime);
            this.moveLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_move);
            this.totalLabel = (SmallLabelView) contentView.findViewById(R.id.dock_trk_total);
            // The formats must be loaded before resetLabels reads them as array indices.
            getPrefs();
            resetLabels();
        }

        @Override
        public void getPrefs() {
            this.speedFormat = GPSPrefs.getSpeedFormat(AFTrack.getAppContext());
            this.distFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
            this.timeFormat = GPSPrefs.getTimeFormat(AFTrack.getAppContext());
            this.heightFormat = GPSPrefs.getAltMeasure(AFTrack.getAppContext());
            this.needsRefresh = true;
            this.showPoints = FileUtils.isPointsShown(AFTrack.getAppContext());
        }

        /**
         * Writes captions and units and clears the values; before bindViews it returns early,
         * using nameLabel as the sign that the labels are bound.
         */
        public final void resetLabels() {
            Resources res = AFTrack.getAppContext().getResources();
            if (nameLabel == null) {
                return;
            } else {
                nameLabel.setLabelText("");
                nameLabel.setUnitText("");
                nameLabel.setText("");
                distLabel.setLabelText(res.getString(R.string.dock_trk_dist_label));
                distLabel.setUnitText(res.getStringArray(R.array.entryvalues_list_distformat)[distFormat]);
                // The points caption depends on showPoints, matching what update writes into this
                // label for a single track.
                if (showPoints) {
                    pointsLabel.setLabelText(res.getString(R.string.dock_trk_points_label));
                } else {
                    pointsLabel.setLabelText(res.getString(R.string.dock_trk_height_label));
                }
                pointsLabel.setText("");
                pointsLabel.setUnitText("");
                maxLabel.setLabelText(res.getString(R.string.dock_trk_max_label));
                maxLabel.setUnitText(res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
                avgLabel.setLabelText(res.getString(R.string.dock_trk_avg_label));
                avgLabel.setUnitText(res.getStringArray(R.array.entryvalues_list_speedformat)[speedFormat]);
                dateLabel.setLabelText(res.getString(R.string.dock_trk_date_label));
                dateLabel.setText("");
                startTimeLabel.setLabelText(res.getString(R.string.dock_trk_starttime_label));
                startTimeLabel.setText("");
                stopTimeLabel.setLabelText(res.getString(R.string.dock_trk_stoptime_label));
                stopTimeLabel.setText("");
                moveLabel.setLabelText(res.getString(R.string.dock_trk_move_label));
                moveLabel.setText("");
                totalLabel.setLabelText(res.getString(R.string.dock_trk_total_label));
                // The total label starts with a zero point count followed by " * ", the same
                // pattern update writes.
                totalLabel.setText("0 * ");
            }
        }

        @Override
        public final void update() {
            long timerValue = 0;
            // The refresh runs before the binding check, so on unbound labels resetLabels returns
            // early and the flag is still cleared; bindViews sets it again through getPrefs.
            if (needsRefresh) {
                resetLabels();
                needsRefresh = false;
            }
            if (nameLabel == null) {
                return;
            }
            // Without a current track only placeholders are shown; "/0 \\0" reads as "/0 \0" at
            // runtime, an ascent and descent of zero.
            if (TrackManager.currentTrack() == null) {
                nameLabel.setLabelText("-");
                distLabel.setText("-");
                pointsLabel.setUnitText("/0 \\0");
                maxLabel.setText("-");
                avgLabel.setText("-");
                dateLabel.setUnitText("");
                startTimeLabel.setUnitText("");
                stopTimeLabel.setUnitText("");
                moveLabel.setUnitText("");
                totalLabel.setUnitText("");
                return;
            }

            // The single-track view is used when no track is visible, except while a track is
            // being recorded with trackMode 2, which always uses the multi-track summary.
            if (TrackManager.visibleTrackValues().size() <= 0 && (!AFTrack.runTrack || AFTrack.trackMode != 2)) {
                nameLabel.setLabelText(TrackManager.currentTrack().trackName);
                // The distance label shows getElapsedSeconds formatted with formatDistance in the
                // chosen unit.
                distLabel.setText(GeoFormat.formatDistance(TrackManager.currentTrack().getElapsedSeconds(), distFormat));
                if (showPoints) {
                    pointsLabel.setText(String.valueOf(TrackManager.currentTrack().pointCount));
                } else {
                    // With showPoints off, the unit text carries the ascent after "/" and the
                    // descent with its unit after "\".
                    pointsLabel.setUnitText(" /" + GeoFormat.formatAltitude(TrackManager.currentTrack().ascent, heightFormat)
                            + " \\" + GeoFormat.formatAltitudeWithUnit(TrackManager.currentTrack().descent, heightFormat));
                }
                maxLabel.setText(GeoFormat.formatSpeedNumber(TrackManager.currentTrack().timer.maxSpeed, speedFormat));
                avgLabel.setText(GeoFormat.formatSpeedNumber(TrackManager.currentTrack().getTimerValue(), speedFormat));
                dateLabel.setUnitText(GeoFormat.formatDate(TrackManager.currentTrack().timer.startTime));
                // A track without points shows a zero clock instead of a start time.
                startTimeLabel.setUnitText(TrackManager.currentTrack().pointCount > 0 ? GeoFormat.formatTime(TrackManager.currentTrack().timer.startTime) : GeoFormat.formatClock(0, 0L));
                // A lastTimestamp of -1 means there is no stop time, which leaves the label blank.
                stopTimeLabel.setUnitText(TrackManager.currentTrack().timer.lastTimestamp != -1L ? GeoFormat.formatTime(TrackManager.currentTrack().timer.lastTimestamp) : "");
                // While recording, the total time uses pausedMillis only when the track has
                // points, so a fresh empty track shows zero; otherwise pausedMillis is shown
                // directly.
                timerValue = TrackManager.currentTrack().pointCount > 0 ? TrackManager.currentTrack().timer.pausedMillis : 0L;
                moveLabel.setUnitText(GeoFormat.formatClock(timeFormat, TrackManager.currentTrack().timer.elapsedMillis));
                totalLabel.setText(TrackManager.currentTrack().pointCount + " * ");
                totalLabel.setUnitText(GeoFormat.formatClock(timeFormat, AFTrack.runTrack ? timerValue : TrackManager.currentTrack().timer.pausedMillis));
            } else {
                nameLabel.setLabelText("Multi Track");
                // only tracks that are currently shown are summed up
                double totalDist = 0.0;
                for (TrackStatistics track : (ArrayList<TrackStatistics>) TrackManager.tracks) {
                    // visibleTracks is searched by value, so a track counts when its trackId is
                    // among the map's values.
                    if (TrackManager.visibleTracks.containsValue(track.trackId)) {
                        totalDist += track.getElapsedSeconds();
                    }
                }
                distLabel.setText(GeoFormat.formatDistance(totalDist, distFormat));
                pointsLabel.setLabelText(AFTrack.getAppContext().getResources().getString(R.string.dock_trk_points_label));
                // Shows visible points and the number of visible tracks, such as "120 / 3"; the
                // caption is forced to the points caption and stays so until the next resetLabels.
                pointsLabel.setUnitText("" + TrackManager.countVisiblePoints() + " / " + (TrackManager.visibleTracks == null ? 0 : TrackManager.visibleTracks.size()));
                ArrayList maxTracks = TrackManager.tracks;
                double maxSpeed;
                // The maximum is the largest timer.maxSpeed among visible tracks, and 0 when none
                // is visible or the list is null.
                if (maxTracks != null) {
                    maxSpeed = 0.0;
                    for (TrackStatistics track : (ArrayList<TrackStatistics>) maxTracks) {
                        if (TrackManager.visibleTracks.containsValue(track.trackId)) {
                            double trackMaxSpeed = track.timer.maxSpeed;
                            if (trackMaxSpeed > maxSpeed) {
                                maxSpeed = trackMaxSpeed;
                            }
                        }
                    }
                } else {
                    maxSpeed = 0.0;
                }
                maxLabel.setText(GeoFormat.formatSpeedNumber(maxSpeed, speedFormat));
                ArrayList avgTracks = TrackManager.tracks;
                int trackCount;
                double speedSum;
                if (avgTracks != null) {
                    trackCount = 0;
                    speedSum = 0.0;
                    for (TrackStatistics track : (ArrayList<TrackStatistics>) avgTracks) {
                        if (TrackManager.visibleTracks.containsValue(track.trackId)) {
                            speedSum += track.getTimerValue();
                            trackCount++;
                        }
                    }
                } else {
                    trackCount = 0;
                    speedSum = 0.0;
                }
                double avgSpeed;
                // With no visible track the average is 0; otherwise the count and speed sum go to
                // StringUtils.scaleValue, which is therefore never called with a count of zero.
                if (trackCount == 0) {
                    avgSpeed = 0.0;
                } else {
                    double countValue = trackCount;
                    avgSpeed = StringUtils.scaleValue(countValue, countValue, countValue, speedSum, countValue);
                }
                avgLabel.setText(GeoFormat.formatSpeedNumber(avgSpeed, speedFormat));
                // The date and start time come from the earliest visible time, and the stop time
                // stays blank unless the latest visible time is positive.
                dateLabel.setUnitText(GeoFormat.formatDate(TrackManager.minVisibleTime()));
                startTimeLabel.setUnitText(TrackManager.countVisiblePoints() > 0 ? GeoFormat.formatTime(TrackManager.minVisibleTime()) : GeoFormat.formatClock(0, 0L));
                stopTimeLabel.setUnitText(TrackManager.maxVisibleTime() > 0L ? GeoFormat.formatTime(TrackManager.maxVisibleTime()) : "");
                // Both time labels show visibleDuration, and while recording with no visible
                // points they show zero.
                timerValue = TrackManager.countVisiblePoints() > 0 ? TrackManager.visibleDuration() : 0L;
                moveLabel.setUnitText(GeoFormat.formatClock(timeFormat, AFTrack.runTrack ? timerValue : TrackManager.visibleDuration()));
                totalLabel.setText(TrackManager.countVisiblePoints() + " * ");
                totalLabel.setUnitText(GeoFormat.formatClock(timeFormat, AFTrack.runTrack ? timerValue : TrackManager.visibleDuration()));
            }

        }
    }
