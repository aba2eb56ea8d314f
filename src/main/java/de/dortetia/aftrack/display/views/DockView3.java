/*
 * Drives the route dock. It binds the dock's buttons, texts and hint list. On each update it picks
 * the route to show from the route manager's preview or current route, keeps the list on the hint
 * adapter when the route has pending points and on the coordinate adapter otherwise, and refreshes
 * the remaining distance and time. While needsRefresh is set, a call reloads the route, its name
 * and the hint list. Otherwise it only watches for route changes and updates the live figures.
 * bindViews must run first, since update does nothing until dockGestures is bound.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.files.FileUtils;
import app.log.GeoFormat;
import app.overlay.RouteOverlay;
import app.track.RouteCalculator;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.track.TrackManager;
import util.StringUtils;

public final class DockView3 extends DockView2 {
  public RelativeLayout dockGestures;
  public ImageView playButton;
  public TextView nameView;
  public TextView distanceView;
  public boolean hasHints;
  public TextView timeView;
  /**
   * A copy of the route's pending points backs the hint adapter, so removing a passed hint leaves
   * the route's own list intact.
   */
  public CopyOnWriteArrayList hintItems;
  public ListView hintList;
  /**
   * The distance format read from preferences, passed to every distance formatting call here and
   * in both adapters.
   */
  public int unitMode;
  public TrackStatistics route;
  public ArrayAdapter adapter;
  public Button genButton;
  public ImageView directionView;
  /**
   * Set by getPrefs and by detected route changes. It is cleared only once both a route and a
   * current waypoint exist, so the reload is retried on each update until then.
   */
  public boolean needsRefresh;
  public final DockView host;
  /**
   * HH:mm in UTC, so a duration in milliseconds wrapped in a Date prints as hours and minutes;
   * 5,400,000 ms shows 01:30.
   */
  public final SimpleDateFormat timeFormat;

  @Override
  public final void update() {
    RelativeLayout gestures = this.dockGestures;
    // Nothing is bound until bindViews has run, and nothing is shown without a route.
    if (gestures != null) {
      if (this.route == null) {
        return;
      }
      if (RouteManager.routeLoaded) {
        // Once a route is loaded, the adapter type follows the route. Pending points need the hint
        // adapter; otherwise the coordinate adapter over all route points is used.
        if (this.hintList != null && this.route.pendingPoints != null) {
          if (this.adapter instanceof CoordinateRowAdapter) {
            ((CoordinateRowAdapter)this.adapter).clear();
            this.hintItems = new CopyOnWriteArrayList(this.route.pendingPoints);
            this.adapter = new HintRowAdapter(this, this.getContext(), this.hintItems);
            this.hintList.setAdapter(this.adapter);
          }
        } else if (this.adapter instanceof HintRowAdapter) {
          ((HintRowAdapter)this.adapter).clear();
          this.adapter = new CoordinateRowAdapter(this, this.getContext(), this.route.points);
          this.hintList.setAdapter(this.adapter);
        }
      }

      if (AFTrack.followPosition) {
        this.playButton.setImageResource(R.drawable.btn_stop);
      } else {
        this.playButton.setImageResource(R.drawable.btn_play);
      }

      // Drop the first hint once it has been passed
      if ((AFTrack.followPosition || AFTrack.anchorSet) && this.adapter != null && this.adapter.getCount() > 0 && this.adapter instanceof HintRowAdapter) {
        RouteOverlay firstHint = (RouteOverlay)((HintRowAdapter)this.adapter).getItem(0);
        int nearestIndex = RouteManager.nearestIndex;
        // A hint is dropped once the nearest route index has moved past its flags value; flags 12
        // with nearest index 15 removes it. The last remaining hint is always kept, and -1 means
        // no nearest point is known.
        if (nearestIndex != -1 && firstHint.flags < nearestIndex && this.adapter.getCount() > 1) {
          ((HintRowAdapter)this.adapter).remove(firstHint);
          ((HintRowAdapter)this.adapter).notifyDataSetChanged();
        }
      }

      if (this.needsRefresh) {
        // A preview route takes precedence over the current route. A route is replaced only when
        // its start time differs, or, for the current route, when the manager flags a change; that
        // flag is then reset.
        if (RouteManager.getPreviewRoute() != null) {
          if (this.route == null || RouteManager.getPreviewRoute().startMillis != this.route.startMillis) {
            this.route = RouteManager.getPreviewRoute();
          }
        } else if (RouteManager.getCurrentRoute() != null && (this.route == null || RouteManager.getCurrentRoute().startMillis != this.route.startMillis || RouteManager.routeChanged)) {
          this.route = RouteManager.getCurrentRoute();
          RouteManager.routeChanged = false;
        }

        if (this.route != null && RouteManager.currentWaypoint != null) {
          this.nameView.setText(this.route.trackName);
          this.distanceView.setText(GeoFormat.formatDistance(this.route.getElapsedSeconds(), this.unitMode));
          // This replaces the text just set. The cumulative distance is divided by 1000 before the
          // next point distance is added, so 2500 gives 2.5 plus that distance.
          double totalDistance = RouteManager.cumulativeDistance / 1000.0D + RouteManager.currentWaypoint.nextPointDistance;
          this.distanceView.setText(GeoFormat.formatDistance(totalDistance, this.unitMode));
          if (this.hintList != null && this.route.pendingPoints != null && this.route.pendingPoints.size() > 0) {
            String hintsText = "";

            this.hintItems = new CopyOnWriteArrayList(this.route.pendingPoints);
            RouteOverlay hint;
            for(Iterator iterator = this.hintItems.iterator(); iterator.hasNext(); hintsText = StringUtils.concat(StringUtils.builderOf(hintsText), hint.label, "<br/>\n")) {
              hint = (RouteOverlay)iterator.next();
            }

            this.adapter = new HintRowAdapter(this, this.getContext(), this.hintItems);
            this.hintList.setAdapter(this.adapter);
            // The direction view shows the stock icon for the first hint's type, taken from its
            // first path point value.
            int hintType = ((RouteOverlay)this.hintItems.get(0)).pathPoints[0];
            int hintParam = ((RouteOverlay)this.hintItems.get(0)).pathPoints[1];
            this.directionView.setImageResource(FileUtils.getIconResource(hintType, false));
            this.hasHints = true;
          } else {
            this.hasHints = false;
            this.directionView.setImageResource(R.drawable.r_finish);
            // Without pending points, the dock shows the finish icon and drops its hint copy.
            if (this.hintItems != null) {
              this.hintItems.clear();
              this.hintItems = null;
            }
          }

          this.needsRefresh = false;
        }
      } else {
        // Detect a route change and set needsRefresh for the next call. INVISIBLE hides play for a preview
        // route, and VISIBLE shows it for the current route.
        if (this.route != null && RouteManager.getPreviewRoute() != null) {
          if (RouteManager.getPreviewRoute().startMillis != this.route.startMillis || RouteManager.routeChanged) {
            this.needsRefresh = true;
            this.playButton.setVisibility(View.INVISIBLE);
          }
        } else if (this.route != null && RouteManager.getCurrentRoute() != null && (RouteManager.getCurrentRoute().startMillis != this.route.startMillis || RouteManager.routeChanged)) {
          this.needsRefresh = true;
          this.playButton.setVisibility(View.VISIBLE);
        }

        // A mismatch between the route's paused flag and hasHints also forces a reload, which
        // recomputes hasHints.
        if (this.route != null && this.route.paused != this.hasHints) {
          this.needsRefresh = true;
        }

        if (this.route != null) {
          double hintDistance;
          double totalDistance;
          if (AFTrack.anchorSet) {
            // With an anchor set, the course is recomputed first. The distance to the next turn
            // comes from the current waypoint, or is zero without one.
            RouteCalculator.updateCourse();
            if (this.adapter instanceof HintRowAdapter) {
              hintDistance = RouteManager.currentWaypoint != null ? RouteManager.currentWaypoint.turnDistance : 0.0D;
              // The turn distance is written into the first hint and into the adapter's fixed
              // distance, which the big first row prefers over the hint's own value.
              if (this.adapter != null && this.hintItems != null && this.hintItems.size() > 0) {
                ((RouteOverlay)this.hintItems.get(0)).endLat = hintDistance;
                ((HintRowAdapter)this.adapter).fixedDistance = hintDistance;
                ((HintRowAdapter)this.adapter).notifyDataSetChanged();
              }
            } else {
              hintDistance = 0.0D;
            }

            // The remaining distance is the cumulative distance plus the distance to the next
            // turn. The time shown is the route duration from the current point index.
            totalDistance = RouteManager.cumulativeDistance + hintDistance;
            this.distanceView.setText(GeoFormat.formatDistanceAuto(totalDistance, this.unitMode));
            this.timeView.setText(this.timeFormat.format(new Date(this.route.getDurationFrom(RouteManager.currentPointIndex))));
          } else {
            double targetDistance;
            if (AFTrack.followPosition) {
              // While following, the distance from the map position to the current target point is
              // added to the cumulative distance. A total of zero or less falls back to the whole
              // route distance.
              targetDistance = TrackManager.distanceBetween(AFTrack.getMapSettings(), RouteManager.getCurrentTargetPoint()) + 0.0D;
              totalDistance = RouteManager.cumulativeDistance + targetDistance;
              if (totalDistance <= 0.0D) {
                totalDistance = this.route.distance;
              }

              this.distanceView.setText(GeoFormat.formatDistanceAuto(totalDistance, this.unitMode));
              if (this.adapter instanceof HintRowAdapter && this.adapter != null && this.hintItems != null && this.hintItems.size() > 0) {
                // The first hint's distance is the distance to the target plus the waypoint's turn
                // distance.
                hintDistance = targetDistance + RouteManager.currentWaypoint.turnDistance;
                ((RouteOverlay)this.hintItems.get(0)).endLat = hintDistance;
                ((HintRowAdapter)this.adapter).fixedDistance = hintDistance;
                ((HintRowAdapter)this.adapter).notifyDataSetChanged();
              }

              this.timeView.setText(this.timeFormat.format(new Date(this.route.getDurationFrom(RouteManager.currentPointIndex))));
            } else {
              // When neither following nor anchored, the full route distance and total duration
              // are shown.
              this.distanceView.setText(GeoFormat.formatDistanceAuto(this.route.distance, this.unitMode));
              this.timeView.setText(this.timeFormat.format(new Date(this.route.getDurationMs())));
            }
          }
        }
      }

    }
  }

  @Override
  public final void bindViews(View view) {
    this.dockGestures = (RelativeLayout)view.findViewById(R.id.dock_gestures);
    ((ImageView)view.findViewById(R.id.imageInfo)).setOnClickListener(new ButtonClickListener2(this, 0));
    this.playButton = (ImageView)view.findViewById(R.id.imagePlay);
    this.playButton.setOnClickListener(new ButtonClickListener2(this, 1));
    if (AFTrack.followPosition) {
      this.playButton.setImageResource(R.drawable.btn_stop);
    } else {
      this.playButton.setImageResource(R.drawable.btn_play);
    }

    // A preview route hides the play button, the same way update does on a route change.
    if (RouteManager.getPreviewRoute() != null) {
      this.playButton.setVisibility(View.INVISIBLE);
    } else {
      this.playButton.setVisibility(View.VISIBLE);
    }

    this.nameView = (TextView)view.findViewById(R.id.textname);
    this.distanceView = (TextView)view.findViewById(R.id.textdistance);
    this.timeView = (TextView)view.findViewById(R.id.texttime);
    this.hintList = (ListView)view.findViewById(R.id.listhints);
    this.genButton = (Button)view.findViewById(R.id.genbutton);
    this.genButton.setOnClickListener(new ButtonClickListener2(this, 2));
    this.genButton.setVisibility(View.INVISIBLE);
    this.directionView = (ImageView)view.findViewById(R.id.imageDirection);
    // Unlike update, the preview route is adopted here only when a route is already held. With no
    // route held yet, the current route is taken even if a preview exists.
    if (RouteManager.getPreviewRoute() != null && this.route != null) {
      if (RouteManager.getPreviewRoute().startMillis != this.route.startMillis) {
        this.route = RouteManager.getPreviewRoute();
      }
    } else if (RouteManager.getCurrentRoute() != null && (this.route == null || RouteManager.getCurrentRoute().startMillis != this.route.startMillis || RouteManager.routeChanged)) {
      this.route = RouteManager.getCurrentRoute();
      RouteManager.routeChanged = false;
    }

    // The initial adapter follows the same rule as update: hint rows for pending points,
    // coordinate rows otherwise.
    if (this.hintList != null && this.route != null && this.route.pendingPoints != null) {
      this.hintItems = new CopyOnWriteArrayList(this.route.pendingPoints);
      this.adapter = new HintRowAdapter(this, this.getContext(), this.hintItems);
      this.hintList.setAdapter(this.adapter);
    } else if (this.route != null) {
      this.adapter = new CoordinateRowAdapter(this, this.getContext(), this.route.points);
      this.hintList.setAdapter(this.adapter);
    }

    // Touches on the hint list go through a gesture detector with the dock's gesture listener.
    SnackTouchListener touchListener = new SnackTouchListener(this, 1, new GestureDetector(AFTrack.getAppContext(), new DockGestureListener(this)));
    this.hintList.setOnTouchListener(touchListener);
    // getPrefs sets needsRefresh, so this first update takes the reload path.
    this.getPrefs();
    this.update();
  }

  public DockView3(Context context, DockView host) {
    super(context);
    this.timeFormat = new SimpleDateFormat("HH:mm");
    this.host = host;
    this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Override
  public void getPrefs() {
    // Only the distance format is kept; the speed and time format results are not stored.
    GPSPrefs.getSpeedFormat(AFTrack.getAppContext());
    this.unitMode = GPSPrefs.getDistFormat(AFTrack.getAppContext());
    GPSPrefs.getTimeFormat(AFTrack.getAppContext());
    this.needsRefresh = true;
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Each layout pass asks the current adapter to rebuild its rows before the normal layout runs.
    if (this.adapter != null) {
      if (this.adapter instanceof HintRowAdapter) {
        ((HintRowAdapter)this.adapter).notifyDataSetChanged();
      }

      if (this.adapter instanceof CoordinateRowAdapter) {
        ((CoordinateRowAdapter)this.adapter).notifyDataSetChanged();
      }
    }

    super.onLayout(changed, left, top, right, bottom);
  }
}
