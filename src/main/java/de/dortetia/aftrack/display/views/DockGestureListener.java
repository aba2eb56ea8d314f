/*
 * Turns gestures on the dock area into dock actions, with one listener type serving three kinds of
 * view chosen by mode. A double tap is acted on only at its final ACTION_UP. It switches the dock
 * shown through DockFragment.runOnDock and saves the choice with FileUtils.setDockMode; on a
 * DockView it toggles between dock 0 and the last non-empty dock kept in maxDockIndex. A fling is
 * handed to the view, its host or its listener, and a long press on a DockView may open a choice
 * dialog. Scrolls, single taps and plain double taps are reported as not handled.
 */
package de.dortetia.aftrack.display.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DockFragment;
import de.dortetia.aftrack.lite.R;
import app.files.FileUtils;

public final class DockGestureListener implements GestureDetector.OnGestureListener,
		   									    GestureDetector.OnDoubleTapListener {

	   /**
	    * Current listener mode: 0 for a DockView, 1 for a DockView3, otherwise a HintView.
	    */
	    public int mode;

	    /**
	     * Cast to DockView, DockView3 or HintView according to mode, so the view passed to the
	     * two-argument constructor must match the mode given or the casts throw
	     * ClassCastException.
	     */
	    public final View view;

	    public DockGestureListener(DockView view) {
	        this(view, 0);
	    }

	    public DockGestureListener(DockView3 view) {
		        this(view, 1);
		}

	    public DockGestureListener(HintView view) {
	        this(view, 2);
	}

	   public DockGestureListener(View v, int m) {
	        mode = m;
	        view = v;
		}

	    @Override
	    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        return false;
	    }

	    @Override
	    public final void onLongPress(MotionEvent e) {
	        // Only mode 0 reacts, and only while AFTrack.isLicenseChecked is false and dockMode is
	        // not 3. Dock mode 2 gets the seven-entry profile list, dock mode 0 gets the
	        // five-entry list, and any other dock mode returns without a dialog.
	        final DockView dock;
	        boolean licensedVersion;
	        switch(mode) {
	        case 0:
	        	dock = (DockView)view;
	        	licensedVersion = AFTrack.isLicenseChecked;
	        	if(!licensedVersion)
	        	{
	        		if (DockView.dockMode != 3){
	        			AlertDialog.Builder builder;
	        			if (DockView.dockMode == 2){
	        				builder = new AlertDialog.Builder(dock.context);
	        				builder.setTitle(R.string.profileview_list_title);
	        				CharSequence[] fields = {dock.context.getResources().getText(R.string.entries_list_profileview_0),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_1),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_2),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_3),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_4),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_5),
	        						dock.context.getResources().getText(R.string.entries_list_profileview_6)};
	        				// Hints are shown before the dialog is built. The second
	        				// DialogClickListener argument differs per list: 0 here and 1 for the
	        				// five-entry list.
	        				FileUtils.showProfileHints(dock.context);
	        				builder.setItems(fields, new DialogClickListener(dock, 0));
	        			}
	        			else if (DockView.dockMode == 0){
	        				builder = new AlertDialog.Builder(dock.context);
	        				builder.setTitle(R.string.noneview_list_title);
	        				CharSequence[] fields = {dock.context.getResources().getText(R.string.entries_list_noneview_0),
	        						dock.context.getResources().getText(R.string.entries_list_noneview_1),
	        						dock.context.getResources().getText(R.string.entries_list_noneview_2),
	        						dock.context.getResources().getText(R.string.entries_list_noneview_3),
	        						dock.context.getResources().getText(R.string.entries_list_noneview_4)};
	        				FileUtils.showNoneHints(dock.context);
	        				builder.setItems(fields, new DialogClickListener(dock, 1));
	        			}
	        			else {
	        				return;
	        				}
	        			AlertDialog dialog = builder.create();
	        			dialog.show();
	        		}
	        	}
	            break;
	        case 1:
	            break;
	        default:
	            break;
	        }
	    }

	    @Override
	    public final boolean onDown(MotionEvent e) {
	        // Only the DockView mode reports the down event as handled; the other modes return
	        // false.
	        switch(mode){
	        case 0:
	            return true;
	        case 1:
	            return false;
	        default:
	            return false;
	        }
	    }

	    @Override
	    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	switch(mode){
	    	case 0:
	    		// Each mode hands the two events to a different handler, and that handler's
	    		// boolean result becomes this callback's result.
	    		return ((DockView)view).handleFling(e1, e2);
	    	case 1:
	    		return ((DockView3)view).host.handleFling(e1, e2);
	    	default:
	    		return ((HintView)view).listener.handleFling(e1, e2);
	    	}
	        
	    }

	    @Override
	    public final void onShowPress(MotionEvent e) {
	        // do nothing
	    }

	    @Override
	    public final boolean onSingleTapUp(MotionEvent e) {
	        return false;
	    }

	    @Override
	    public final boolean onDoubleTap(MotionEvent e) {
	        return false;
	    }

	    @Override
	    public final boolean onDoubleTapEvent(MotionEvent e) {
	    	// This local mode is the dock to switch to and shadows the listener's mode field. It
	    	// starts at 0, the empty dock.
	    	int mode = 0;
	    	DockView dock;
	    	switch(this.mode) {
	        case 0:
	        	// Acting only on ACTION_UP makes one double tap switch once, not again for its
	        	// down and move events.
	        	if (e.getAction() != MotionEvent.ACTION_UP) {
	            return false;
	        	}
	        	dock = (DockView)view;
	        	// toggle between the empty dock and the last selected dock mode
	        	if (DockView.dockMode != 0)
	        		dock.maxDockIndex = DockView.dockMode;
	        	else
	        		mode = dock.maxDockIndex;
	            // Example: with dockMode 2, maxDockIndex becomes 2 and the dock switches to 0. The
	            // next double tap finds dockMode 0 and switches back to 2.
	            AFTrack.currentTrackIndex = mode;
	            DockView.dockMode = mode;
	            DockFragment.runOnDock(mode);
	            FileUtils.setDockMode(AFTrack.getContext(),
	         	                                  AFTrack.currentTrackIndex);
	            return true;
	    	case 1:
	    		if (e.getAction() != MotionEvent.ACTION_UP) {
	            return false;
	        	}
	            // The DockView3 and HintView modes always switch to dock 0 and, unlike mode 0,
	            // leave DockView.dockMode unchanged.
	            AFTrack.currentTrackIndex = 0;
	            DockFragment.runOnDock(0);
	            FileUtils.setDockMode(AFTrack.getContext(),
	         	                                  AFTrack.currentTrackIndex);
	            return true;
	    	default:
	            if (e.getAction() != MotionEvent.ACTION_UP) {
	            return false;
	        	}
	            AFTrack.currentTrackIndex = 0;
	            DockFragment.runOnDock(0);
	            FileUtils.setDockMode(AFTrack.getContext(),
	         	                                  AFTrack.currentTrackIndex);
	            return true;
	        }
	    }

	    @Override
	    public final boolean onSingleTapConfirmed(MotionEvent e) {
	        return false;
	    }

	}
