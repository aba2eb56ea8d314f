/*
 * Binds TrackStatistics entries to rows of a TrackListFragment's list, using TrackRowViews holders
 * to reuse inflated views. Each row's check mark, background and edit field follow either the
 * fragment's multi-select set trackItems or its single selectedId. Only the single-selected row
 * gets button listeners. These are TrackActionListener instances with action codes 0 to 5, plus an
 * ActionClickListener3 for the more button. The format label appended to distances is read once,
 * in the constructor, from a resource array indexed by the fragment's displayMode.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.log.GeoFormat;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

public final class TrackListAdapter extends ArrayAdapter {
  public final ArrayList entries;

  public final TrackListFragment fragment;
  public final LayoutInflater inflater;
  public final String distanceFormat;

  public TrackListAdapter(TrackListFragment fragment, FragmentActivity activity, int resource, ArrayList entries) {
    super(activity, resource, entries);
    this.fragment = fragment;
    // "layout_inflater" is the layout inflater system service; the fragment must already be
    // attached to an activity here.
    this.inflater = (LayoutInflater)this.fragment.getActivity().getSystemService("layout_inflater");
    this.entries = entries;
    String format;
    // Falls back to the fragment's resources if the app context lookup throws. displayMode must be
    // a valid index, or the fallback's exception leaves the constructor.
    try {
      format = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[this.fragment.displayMode];
    } catch (Exception e) {
      format = this.fragment.getResources().getStringArray(R.array.entryvalues_list_distformat)[this.fragment.displayMode];
    } 
    this.distanceFormat = format;
  }

  public final Object getItem(int position) {
    // Reads entries directly, so position must lie between 0 and size minus 1.
    return this.entries.get(position);
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    Drawable recordingDrawable;
    TrackRowViews holder;

    // A new row is inflated only when no recycled view is offered, and its views are cached in the
    // tag so reuse skips the findViewById calls.
    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.list_row_2_track, null);
      holder = new TrackRowViews();
      holder.textView = (CheckedTextView)convertView.findViewById(R.id.textoben);
      holder.entryLayout = convertView.findViewById(R.id.entry);
      holder.editLayout = convertView.findViewById(R.id.editfield);
      holder.playButton = convertView.findViewById(R.id.showrun);
      holder.mapButton = convertView.findViewById(R.id.showmap);
      holder.editButton = convertView.findViewById(R.id.showedit);
      holder.profileButton = convertView.findViewById(R.id.showprofile);
      holder.exportButton = convertView.findViewById(R.id.showexport);
      holder.deleteButton = convertView.findViewById(R.id.showdelete);
      holder.moreButton = convertView.findViewById(R.id.showmore);
      convertView.setTag(holder);
    } else {
      holder = (TrackRowViews)convertView.getTag();
    } 
    String trackName = ((TrackStatistics)this.entries.get(position)).trackName;
    int pointCount = ((TrackStatistics)this.entries.get(position)).pointCount;
    double elapsedSeconds = ((TrackStatistics)this.entries.get(position)).getElapsedSeconds();
    String formattedDistance = GeoFormat.formatDistance(elapsedSeconds, this.fragment.displayMode);
    long duration = ((TrackStatistics)this.entries.get(position)).timer.pausedMillis;
    String clock = GeoFormat.formatClock(this.fragment.mapStyle, duration);
    long trackId = ((TrackStatistics)this.entries.get(position)).startMillis;
    // Name "Run" with 120 points gives "Run\n120 - ", then the distance, label, clock and
    // startMillis joined by " - ", with two spaces before the clock.
    trackName = trackName + "\n" + pointCount + " - " + formattedDistance + " " + this.distanceFormat + " -  " + clock + " - " + trackId;
    if (trackName != null && holder.textView != null)
      holder.textView.setText(trackName);
    // In multi-select a row is checked exactly when its position is in trackItems; otherwise only
    // the row equal to selectedId is checked, e.g. row 2 when selectedId is 2.
    if (this.fragment.multiSelect) {
      if (this.fragment.trackItems.contains(Integer.valueOf(position))) {
        holder.textView.setChecked(true);
      } else {
          holder.textView.setChecked(false);
        } 
    } else if (position == this.fragment.selectedId) {
      holder.textView.setChecked(true);
    } else {
        holder.textView.setChecked(false);
      }

    // Only the single-selected row outside multi-select gets the darkgray background; every other
    // row uses darkergray.
    if (holder.entryLayout != null)
      if (this.fragment.multiSelect)
        holder.entryLayout.setBackgroundResource(R.color.darkergray);
      else if (position == this.fragment.selectedId)
        holder.entryLayout.setBackgroundResource(R.color.darkgray);
      else
        holder.entryLayout.setBackgroundResource(R.color.darkergray);
    // The else branch matters for recycled views, which must lose an edit field shown for an
    // earlier position.
    if (holder.editLayout != null)
      if (!this.fragment.multiSelect && position == this.fragment.selectedId) {
        holder.editLayout.setVisibility(View.VISIBLE);
      } else {
        holder.editLayout.setVisibility(View.GONE);
      } 
    // Listeners capture position, so they are reattached on each bind of the selected row rather
    // than once at inflation.
    if (holder != null && !this.fragment.multiSelect && position == this.fragment.selectedId) {
      if (holder.playButton != null) {
        // The play button shows the stop icon while AFTrack.runTrack is set and the play icon
        // otherwise.
        if (AFTrack.runTrack) {
          recordingDrawable = this.fragment.getActivity().getResources().getDrawable(R.drawable.btn_stop);
        } else {
          recordingDrawable = this.fragment.getActivity().getResources().getDrawable(R.drawable.btn_play);
        } 
        ((ImageView)holder.playButton).setImageDrawable(recordingDrawable);
        // Codes 0 to 5 match the play, map, edit, profile, export and delete buttons, and
        // TrackActionListener reads them.
        holder.playButton.setOnClickListener(new TrackActionListener(this, position, 0));
      } 
      if (holder.mapButton != null)
        holder.mapButton.setOnClickListener(new TrackActionListener(this, position, 1));
      if (holder.editButton != null)
        holder.editButton.setOnClickListener(new TrackActionListener(this, position, 2));
      if (holder.profileButton != null)
        holder.profileButton.setOnClickListener(new TrackActionListener(this, position, 3));
      if (holder.exportButton != null)
        holder.exportButton.setOnClickListener(new TrackActionListener(this, position, 4));
      if (holder.deleteButton != null)
        holder.deleteButton.setOnClickListener(new TrackActionListener(this, position, 5));
      if (holder.moreButton != null)
        holder.moreButton.setOnClickListener(new ActionClickListener3(4, this));
    } 
    return convertView;
  }
}
