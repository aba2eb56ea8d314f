/*
 * Base for dock panels: subclasses bind child views, load preferences and refresh their contents
 * in update.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.view.View;

public abstract class DockView2 extends View {

	public abstract void update();
	public abstract void bindViews(View v);

	public DockView2(Context context) {
		super(context);
	}

	public abstract void getPrefs();

}
