/*
 * Focus listener for the overlay's input fields. For actions 0 and 1, losing focus applies the
 * distance and bearing text through setPositionFromInput, and gaining focus shows the cursor. Any
 * other action hides the soft keyboard on every focus change, gained or lost, using the button
 * layout's window token.
 */
package app.map5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class SearchFocusListener implements View.OnFocusChangeListener
{
	public final MapFragmentBase mapFragment;
	public final WaypointOverlay2 host;
	public final int action;

	public SearchFocusListener(WaypointOverlay2 host, MapFragmentBase mapFragment, int action)
	{
		this.action = action;
		this.host = host;
		this.mapFragment = mapFragment;
	}
	
	@Override
	public final void onFocusChange(View v, boolean hasFocus) 
	{
        switch(action)
        {
		case 0:
	        if (!hasFocus)
	        {
	        	mapFragment.setPositionFromInput(host.distanceField.getText().toString(), host.bearingField.getText().toString(), host.googleKeyboard);
			} else {
				((TextView) v).setCursorVisible(true);
			}
	        break;
		case 1:
	        if (!hasFocus) {
	        	mapFragment.setPositionFromInput(host.distanceField.getText().toString(), host.bearingField.getText().toString(), host.googleKeyboard);
	        } else {
				((EditText) v).setCursorVisible(true);
			}
			break;
		default:
		    InputMethodManager imm = (InputMethodManager) mapFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    int flags=0;
		    // A flags value of 0 requests a plain hide with no extra conditions.
		    imm.hideSoftInputFromWindow(host.buttonsLayout.getWindowToken(), flags);
	   	}
	}
}
