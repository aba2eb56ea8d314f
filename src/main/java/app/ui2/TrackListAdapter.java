package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.log.GeoFormat;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/**
 * Binds one row per track. Every entry is cast to TrackStatistics, so the list must hold only that
 * type. Child views are looked up once and kept in a TrackRowViews stored as the row's tag.
 */
public final class TrackListAdapter extends ArrayAdapter {
  public final ArrayList entries;

  public final TrackListFragment fragment;
  public final LayoutInflater inflater;
  public final String distanceFormat;

  /**
   * The first argument is the owning fragment. distanceFormat is read once here, so a later change
   * of displayMode leaves the unit label stale until a new adapter is built.
   */
  public TrackListAdapter(TrackListFragment paramContext, FragmentActivity paramActivity, int paramInt, ArrayList paramArrayList) {
    super(paramActivity, paramInt, paramArrayList);
    this.fragment = paramContext;
    this.inflater = (LayoutInflater)this.fragment.getActivity().getSystemService("layout_inflater");
    this.entries = paramArrayList;
    String format;
    // App-wide resources are tried first, then the fragment's. Both use displayMode as the array
    // index, so an out-of-range mode still throws from the constructor.
    try {
      format = AFTrack.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[this.fragment.displayMode];
    } catch (Exception localException) {
      format = this.fragment.getResources().getStringArray(R.array.entryvalues_list_distformat)[this.fragment.displayMode];
    } 
    this.distanceFormat = format;
  }

  public final Object getItem(int paramInt) {
    return this.entries.get(paramInt);
  }

  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
    Drawable recordingDrawable;
    TrackRowViews holder;

    // A recycled row already carries its holder in the tag; only a fresh inflation does the
    // findViewById lookups.
    if (paramView == null) {
      paramView = this.inflater.inflate(R.layout.list_row_2_track, null);
      holder = new TrackRowViews();
      holder.textView = (CheckedTextView)paramView.findViewById(R.id.textoben);
      holder.entryLayout = paramView.findViewById(R.id.entry);
      holder.editLayout = paramView.findViewById(R.id.editfield);
      holder.playButton = paramView.findViewById(R.id.showrun);
      holder.mapButton = paramView.findViewById(R.id.showmap);
      holder.editButton = paramView.findViewById(R.id.showedit);
      holder.profileButton = paramView.findViewById(R.id.showprofile);
      holder.exportButton = paramView.findViewById(R.id.showexport);
      holder.deleteButton = paramView.findViewById(R.id.showdelete);
      holder.moreButton = paramView.findViewById(R.id.showmore);
      paramView.setTag(holder);
    } else {
      holder = (TrackRowViews)paramView.getTag();
    } 
    String trackName = ((TrackStatistics)this.entries.get(paramInt)).trackName;
    int pointCount = ((TrackStatistics)this.entries.get(paramInt)).pointCount;
    double elapsedSeconds = ((TrackStatistics)this.entries.get(paramInt)).getElapsedSeconds();
    String formattedDistance = GeoFormat.formatDistance(elapsedSeconds, this.fragment.displayMode);
    long duration = ((TrackStatistics)this.entries.get(paramInt)).timer.pausedMillis;
    String clock = GeoFormat.formatClock(this.fragment.mapStyle, duration);
    long trackId = ((TrackStatistics)this.entries.get(paramInt)).startMillis;
    // Two-line text: the name, then points, distance, unit, clock and id. Example: "Run\n120 -
    // <distance> <unit> -  <clock> - 7", with two spaces after the third dash.
    trackName = trackName + "\n" + pointCount + " - " + formattedDistance + " " + this.distanceFormat + " -  " + clock + " - " + trackId;
    if (trackName != null && (TextView)holder.textView != null)
      ((TextView)holder.textView).setText(trackName);
    // Checked state is set on every bind because a recycled view keeps the previous row's state.
    // In multi-select a row is checked when its position is in trackItems; otherwise only the row
    // at selectedId is checked.
    if (this.fragment.multiSelect) {
      if (this.fragment.trackItems.contains(Integer.valueOf(paramInt))) {
        ((CheckedTextView)holder.textView).setChecked(true);
      } else {
          ((CheckedTextView)holder.textView).setChecked(false);
        } 
    } else if (paramInt == this.fragment.selectedId) {
      ((CheckedTextView)holder.textView).setChecked(true);
    } else {
        ((CheckedTextView)holder.textView).setChecked(false);
      }

    // Only the selected row in single-select gets the lighter darkgray background. Multi-select
    // rows always use darkergray.
    if (holder.entryLayout != null)
      if (this.fragment.multiSelect)
        holder.entryLayout.setBackgroundResource(R.color.darkergray);
      else if (paramInt == this.fragment.selectedId)
        holder.entryLayout.setBackgroundResource(R.color.darkgray);
      else
        holder.entryLayout.setBackgroundResource(R.color.darkergray);
    // The edit panel shows only for the selected row and never in multi-select.
    if (holder.editLayout != null)
      if (!this.fragment.multiSelect && paramInt == this.fragment.selectedId) {
        holder.editLayout.setVisibility(View.VISIBLE);
      } else {
        ((View)holder.editLayout).setVisibility(View.GONE);
      } 
    // Listeners capture paramInt, so they are reattached on each bind of the selected row rather
    // than once at inflation.
    if (holder != null && !this.fragment.multiSelect && paramInt == this.fragment.selectedId) {
      // The third TrackActionListener argument tells which button fired: 0 for playButton through
      // 5 for deleteButton, in the order below.
      if (holder.playButton != null) {
        // The icon follows the global recording flag: stop while recording, play otherwise.
        if (AFTrack.runTrack) {
          Drawable localDrawable = this.fragment.getActivity().getResources().getDrawable(R.drawable.btn_stop);
          recordingDrawable = localDrawable;
        } else {
          Drawable localDrawable = this.fragment.getActivity().getResources().getDrawable(R.drawable.btn_play);
          recordingDrawable = localDrawable;
        } 
        ((ImageView)holder.playButton).setImageDrawable(recordingDrawable);
        ((ImageView)holder.playButton).setOnClickListener(new TrackActionListener(this, paramInt, 0));
      } 
      if (holder.mapButton != null)
        ((ImageView)holder.mapButton).setOnClickListener(new TrackActionListener(this, paramInt, 1));
      if (holder.editButton != null)
        ((ImageView)holder.editButton).setOnClickListener(new TrackActionListener(this, paramInt, 2));
      if (holder.profileButton != null)
        ((ImageView)holder.profileButton).setOnClickListener(new TrackActionListener(this, paramInt, 3));
      if (holder.exportButton != null)
        ((ImageView)holder.exportButton).setOnClickListener(new TrackActionListener(this, paramInt, 4));
      if (holder.deleteButton != null)
        ((ImageView)holder.deleteButton).setOnClickListener(new TrackActionListener(this, paramInt, 5));
      // The more button gets ActionClickListener3 with mode 4 and the adapter, not the row
      // position.
      if (holder.moreButton != null)
        ((ImageView)holder.moreButton).setOnClickListener(new ActionClickListener3(4, this));
    } 
    return paramView;
  }
}
