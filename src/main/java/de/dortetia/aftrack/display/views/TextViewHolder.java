package de.dortetia.aftrack.display.views;

import android.view.View;
import android.widget.TextView;

/**
 * View holder for Simple List Item 1 which uses one TextView to
 * display one line of text.
 * 
 *      (id) View
 *        \- (id) TextView <------------------ (id) android.R.id.text1
 */
public final class TextViewHolder {

	public final TextView textView;

	/**
	 * textView is null when the layout has no android.R.id.text1.
	 */
	public TextViewHolder(View view) {
		textView = (TextView)view.findViewById(android.R.id.text1);
	}
}
