/*
 * Touch handler for dock panels, where mode chooses the selection dialog a long press opens and
 * the gesture detector that gets events. In modes 0–2 and 5–9, lifting a finger more than 800 ms
 * after the down event calls DockView.showSelectionDialog with a panel index. In those modes,
 * other events go to the DockView's gesture detector. Mode 4 turns each ACTION_UP into a click and
 * mode 3 only forwards to the detector. Any other mode forwards to a FotoView's detector. While
 * MapFragmentBase.lockComplete is set, no branch handles anything and false is returned.
 */
package de.dortetia.aftrack.display.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;

public final class PanelTouchListener implements View.OnTouchListener {


	/**
	 * Modes 0, 1 and 2 open dialogs 1, 2 and 3 with false. Modes 5–8 open dialogs 0–3 with a flag
	 * from a size preference. Mode 9 opens dialog 0 with false.
	 */
	public final int mode;
	/**
	 * For modes 0 to 9 this must be a DockView; for any other mode it must be a FotoView.
	 */
	public final LinearLayout layout;

	public PanelTouchListener(LinearLayout view, int mode) {
		this.mode= mode;
		this.layout=view;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	String title ="";
    	boolean consumed=false;
    	 
    		switch (mode) {

    		case 0: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;

    			// This is the press duration when the action is ACTION_UP; for example, down at
    			// 1000 ms and up at 1900 ms gives 900, which exceeds 800 and opens the dialog.
    			long time= (event.getEventTime() - event.getDownTime());
    			// A long-press release goes to the dialog and never to the gesture detector.
    			// ACTION_CANCEL short-circuits the test, so the detector does not see it either
    			// and the event is not consumed.
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(1,false);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    				// Despite the indentation, this runs after the whole if/else, both after a
    				// long-press dialog and when the detector accepted the event.
    				consumed = true;
    			break;
    		}
    		case 1: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(2,false);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 2: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(3,false);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 5: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(0,DockView.bigTopPref >= 500);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 6: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(1,DockView.bigDownPref >= 500);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 7: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(2,DockView.bigDown2Pref >= 500);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 8: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(3,DockView.bigDown3Pref >= 500);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 9: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			long time= (event.getEventTime() - event.getDownTime());
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (time > 800L))
    				((DockView)layout).showSelectionDialog(0,false);
    			else 
    				if ((event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    					break;
    			consumed = true;
    			break;
    		}
    		case 4: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			// A release first triggers the view's click handling; the same event is then still
    			// offered to the gesture detector.
    			if (event.getAction() == MotionEvent.ACTION_UP)
    				v.performClick();
    			if ( (event.getAction() == MotionEvent.ACTION_CANCEL) || !((DockView)layout).gestureDetector.onTouchEvent(event))
    				break;
    			consumed = true;
    			break;
    		}
    		case 3: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			// The detector's result is returned directly, ACTION_CANCEL included, with no
    			// long-press check.
    			consumed = ((DockView)layout).gestureDetector.onTouchEvent(event);
    			break;
    		}
    		default: {
    			title = AFTrack.currentTrackName;
    			if (MapFragmentBase.lockComplete)
    				break;
    			// Unlike the numbered modes, the fallback forwards to a FotoView's detector.
    			if ( (event.getAction() == MotionEvent.ACTION_CANCEL) || !((FotoView)layout).gestureDetector.onTouchEvent(event))
    				break;
    			consumed = true;
    			break;
    		}
    		}

    	return  consumed;

    }

}
