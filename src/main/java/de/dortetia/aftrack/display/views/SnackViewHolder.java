/*
 * Holds a snack's LabelStyle together with its inflated view and the button, message and image
 * children, looked up once by id.
 */
package de.dortetia.aftrack.display.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

public final class SnackViewHolder
{
	/**
	 * This root view is the one SnackTouchListener moves while the user drags.
	 */
	public final View root;
	public final TextView button;
	public final TextView messageView;
	public final ImageView imageView;
	public final  LabelStyle snack;


	public SnackViewHolder(LabelStyle snack, View snackView)
	{
		root = snackView;
		button = snackView.findViewById(R.id.snackButton);
		messageView = snackView.findViewById(R.id.snackMessage);
		imageView  = snackView.findViewById(R.id.snackImage);
		this.snack = snack;
		
	}

}
