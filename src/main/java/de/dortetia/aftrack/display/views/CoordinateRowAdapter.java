/*
 * Fills a list with one row per track point. The upper text shows latitude and longitude to three
 * decimals, plus the leg distance and bearing to the next point when there is one. The lower text
 * shows the point's duration, formatted with the dock's unit mode. DockView3 uses this adapter
 * over all route points when the route has no pending hints.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.GeoFormat;
import app.track.TrackManager;
import app.track.TrackPoint;

public final class CoordinateRowAdapter extends ArrayAdapter {
  public boolean firstRow;
  public final DockView3 dock;

  public CoordinateRowAdapter(DockView3 dock, Context context, CopyOnWriteArrayList points) {
    super(context, 0, points);
    this.dock = dock;
    this.firstRow = true;
  }

  @Override
  public final int getItemViewType(int position) {
    // Only the first row reports type 0, though every row inflates the same layout.
    return position == 0 ? 0 : 1;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    TrackPoint point = (TrackPoint)this.getItem(position);
    if (this.firstRow && position > 0) {
      this.firstRow = false;
    }

    // A new row is inflated on every call rather than reusing the recycled view.
    convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_row_rte, parent, false);
    ListState holder = new ListState(this);
    holder.viewType = 1;
    holder.topText = (TextView)convertView.findViewById(R.id.textoben);
    holder.bottomText = (TextView)convertView.findViewById(R.id.textunten);
    holder.hintImage = (ImageView)convertView.findViewById(R.id.hint);
    ((ImageView)holder.hintImage).setVisibility(View.GONE);
    convertView.setTag(holder);
    ((TextView)holder.topText).setText(String.format(Locale.US, "%4.3f %4.3f", point.latitude, point.longitude));
    double distance;
    double bearing;
    if (position + 1 < this.getCount()) {
      bearing = TrackManager.bearingBetweenPoints(point, (TrackPoint)this.getItem(position + 1));
      // Negative bearings are shifted by 360, so -30 becomes 330.
      if (bearing < 0.0D) {
        bearing += 360.0D;
      }

      // The distance is truncated to a whole number. The last point has no successor, so it gets
      // zero and shows coordinates only.
      distance = (int)TrackManager.distanceBetweenPoints(point, (TrackPoint)this.getItem(position + 1));
    } else {
      distance = 0.0D;
      bearing = -1.0D;
    }

    DockView3 dockView = this.dock;
    // A leg that truncates to zero also falls back to the plain coordinate text.
    if (distance > 0.0D) {
      TextView topText = (TextView)holder.topText;
      Locale locale = Locale.US;
      Object[] args = new Object[]{point.latitude, point.longitude, GeoFormat.formatDistanceAuto(distance, dockView.unitMode), (int)bearing};
      topText.setText(String.format(locale, "%4.3f %4.3f - %s - %d°", args));
    } else {
      ((TextView)holder.topText).setText(String.format(Locale.US, "%4.3f %4.3f", point.latitude, point.longitude));
    }

    ((TextView)holder.bottomText).setText(GeoFormat.formatDistanceAuto(point.duration, dockView.unitMode));
    return convertView;
  }
}
