/*
 * Editor-action listener for the waypoint overlay's input fields. On search, on done, or on an
 * Enter key-down, it passes the distance and bearing texts plus the googleKeyboard value to
 * setPositionFromInput. It then clears the field's focus and moves focus to focusCatcher. Both
 * action branches behave identically.
 */
package app.map5;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class SearchEditorListener implements TextView.OnEditorActionListener
{
	public final MapFragmentBase mapFragment;
	public final WaypointOverlay2 host;
	public final int action;

	public SearchEditorListener(WaypointOverlay2 host, MapFragmentBase mapFragment, int action)
	{
		this.action = action;
		this.host = host;
		this.mapFragment = mapFragment;
	}
	
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
        switch(action)
        {
		case 0:
	        // event is null for plain IME actions, so it is checked before its action and key code
	        // are read.
	        if ( (actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || ( (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
	        {
	        	mapFragment.setPositionFromInput(host.distanceField.getText().toString(), host.bearingField.getText().toString(), host.googleKeyboard);
	        	v.clearFocus();
				// Moving focus to a separate view stops the edited field from taking focus back
				// once it is cleared.
				host.focusCatcher.requestFocus();
	        }
	        // Returns true for every editor action, matched or not, so the default handling for
	        // that action is skipped.
	        return true;
		default:
	        if ( (actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || ( (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
	        {
	        	mapFragment.setPositionFromInput(host.distanceField.getText().toString(), host.bearingField.getText().toString(), host.googleKeyboard);
	        	v.clearFocus();
				host.focusCatcher.requestFocus();
	        }
	        return true;
	   	}
    }
}
