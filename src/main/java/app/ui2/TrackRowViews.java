package app.ui2;

import android.view.View;
import android.widget.CheckedTextView;

/**
 * The views of one row in the track list (and the offline map list), looked up once and kept as
 * the row's tag. A field stays null when the row layout lacks that view.
 */
public final class TrackRowViews {
	public CheckedTextView textView;
	public View entryLayout;
	public View editLayout;
	public View playButton;
	public View mapButton;
	public View editButton;
	public View profileButton;
	public View exportButton;
	public View deleteButton;
	public View moreButton;
}
