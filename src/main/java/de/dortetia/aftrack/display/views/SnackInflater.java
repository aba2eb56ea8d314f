/*
 * Prepares a snack view and its container for SnackBuilder. It inflates the snack layout against
 * the activity's content root without attaching it, and reuses or creates a SnackContainer there.
 * The snack's button is wired to a ButtonClickListener3 with mode 2 and this inflater.
 */
package de.dortetia.aftrack.display.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

public final class SnackInflater {

	public View view;
	public SnackContainer container;

	public SnackInflater(Activity activity) {
		
		View.OnClickListener listener = new ButtonClickListener3(2, this);
		
		ViewGroup rootView = activity.findViewById(android.R.id.content);
		// Passing false takes layout params from the root without adding the view, which the
		// container adds later.
		View view = activity.getLayoutInflater().inflate(R.layout.sb__snack, rootView,false);



		//	reuse an existing container in the layout, otherwise create one
		SnackContainer container = rootView.findViewById(R.id.snackContainer);
		if (container==null) container=new SnackContainer(rootView); 
		
		this.view = view;
		this.container = container;
		
		TextView button =view.findViewById(R.id.snackButton);
		button.setOnClickListener(listener);
		
	}

}
