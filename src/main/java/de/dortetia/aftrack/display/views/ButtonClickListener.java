/*
 * Handles clicks on dock buttons, with mode choosing the action. Modes 0 and 1 open the host
 * activity's context menu, anchored on the owner's settings or overlay button. Every other mode
 * reads the "mapbtnselect" preference and starts either a list screen or the still-image camera
 * for a result. Each branch only records the track name and stops once
 * MapFragmentBase.lockComplete is set. The owner DockView supplies both the context and the anchor
 * buttons: the context must be an AFTrack for modes 0 and 1, and an Activity otherwise.
 */
package de.dortetia.aftrack.display.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.MapFragmentBase;
import app.elevation.MapAttributeParser;

public final class ButtonClickListener implements  View.OnClickListener  {

    	public final DockView owner;
	public final int mode;
    	
    	public ButtonClickListener(DockView owner, int mode) {
    		this.owner= owner;
			this.mode=mode;
    	}
    	
		
    	@Override            
        public void onClick(View v)
 		{
    		
    		String title="";
    		
    		// Mode 0 anchors the menu on settingsButton, mode 1 on overlayButton, and any other
    		// value runs the configurable map button path.
    		switch ( mode) {
    			
    			case 0:
    			   title = AFTrack.currentTrackName;
    			   if (MapFragmentBase.lockComplete)
    				   break;
    			   // The cast throws ClassCastException if the owner's context is not an AFTrack
    			   // activity.
    			   final AFTrack activity2 = (AFTrack)  owner.context;
		    	   activity2.showContextMenu(owner.settingsButton);
		    	   break;
    			case 1: 
	    		   title = AFTrack.currentTrackName;
				   if (MapFragmentBase.lockComplete)
					   break;
				   final AFTrack activity3 = (AFTrack) owner.context;
				   activity3.showContextMenu(owner.overlayButton);
		    	   break;
			
    			default:

					title = AFTrack.currentTrackName;
					if (MapFragmentBase.lockComplete)
						break;

			
					// The preference is stored as text with default "4"; a value that does not
					// parse leaves set at 4.
					String selection = MapAttributeParser.getStringPreference("mapbtnselect", "4");
					int set = 4;
					try {
						set = Integer.parseInt(selection);
					} catch (NumberFormatException nfe) {}
			
					Intent viewer;
					// Any value below 5, negatives included, opens the list screen with set+1 and
					// request code 16; for example a stored "2" sends set 3.
					if (set <5) {
						Bundle info = new Bundle();
						info.putInt("set", set+1);
			
						viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
						viewer.putExtras(info);
						final Activity tActivity = (Activity) owner.context;
						tActivity.startActivityForResult(viewer, 16);
					}
					else {
    			
						Bundle info = new Bundle();
						info.putInt("set", set);
    			
						switch (set) {
							case 0:
								viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
								viewer.putExtras(info);
				    	
								final Activity tActivity = (Activity) owner.context;
								tActivity.startActivityForResult(viewer, 14);
								break;
							case 1: 
								viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
					    		 	viewer.putExtras(info);
					
					    		 	final Activity tActivity3 = (Activity) owner.context;
					    		 	tActivity3.startActivityForResult(viewer, 15);
							    	break;
							case 2: 
								viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
						  	viewer.putExtras(info);
							
						  	final Activity tActivity4 = (Activity) owner.context;
						  	tActivity4.startActivityForResult(viewer, 12);
						  	break;
							case 3: 
								viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
						  	viewer.putExtras(info);
							
						  	final Activity tActivity5 = (Activity) owner.context;
						  	tActivity5.startActivityForResult(viewer, 18);
						  	break;
							case 4: 
								viewer = new Intent(AFTrack.getAppContext(), ListsTabActivityFragment.class);
						  	viewer.putExtras(info);
							
						  	final Activity tActivity6 = (Activity) owner.context;
						  	tActivity6.startActivityForResult(viewer, 13);
						  	break;
							case 5:
								// The intent is only started when some activity resolves it, so a
								// device without a camera app gets no ActivityNotFoundException;
								// values above 5 start nothing.
								Intent cameraIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
								if (cameraIntent.resolveActivity(AFTrack.getAppContext().getPackageManager()) == null) {
							    		break;
								}
	
								final Activity tActivity7 = (Activity) owner.context;
								tActivity7.startActivityForResult(cameraIntent, 19);
						}
		     	}
    		
    			
    			break;
		  	}
 		}
}
