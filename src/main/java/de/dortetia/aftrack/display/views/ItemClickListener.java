/*
 * Reacts to a tap in the dock's AIS list by fetching the tapped item from owner.aisAdapter. For an
 * AIS ship or an aircraft position, the item becomes LocationRegistry.currentFix, the map is
 * centered and put in selection mode, and an info panel opens. The panel data is looked up by the
 * item's label, in AisShipStore.pendingShips for ships or AisMessages.aircraft for aircraft.
 * Nothing happens when the adapter is null or the position yields no item.
 */
package de.dortetia.aftrack.display.views;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

import de.dortetia.aftrack.AFTrack;
import app.gps.LocationRegistry;
import app.track.AbstractItem;
import app.track.Aircraft;
import app.track.AisShipStore;
import app.track.AisTarget;
import app.track.Position;
import app.track.ShipInfo;
import util.AisMessages;

public final class ItemClickListener implements AdapterView.OnItemClickListener {

    	public final DockView owner;
		
		public ItemClickListener(DockView owner) {
    		this.owner=owner;
    	}
    	
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		if (owner.aisAdapter != null ) {
    			// Locking on the adapter keeps this lookup from interleaving with other code that
    			// holds the same adapter's lock.
    			synchronized(owner.aisAdapter) {
    				AbstractItem aisTarget = (AbstractItem) owner.aisAdapter.getItem(position);
    				if (aisTarget != null) {
    					if (aisTarget instanceof AisTarget) {
    						String name = aisTarget.label;
    						// If no pending ship has this label, the value is null and is passed
    						// unchanged to showShipInfo.
    						ShipInfo shipInfo = (ShipInfo) AisShipStore.pendingShips.get(name);
    						LocationRegistry.currentFix = aisTarget;
    						AFTrack.mapFragment.setCenterType(11);
    						AFTrack.mapFragment.setSelectionMode(7);
    						int[] location = new int[2];
    						Rect anchorPoint = new Rect();
    						parent.getLocationOnScreen(location);
    						parent.getGlobalVisibleRect(anchorPoint);
    						AFTrack.mapFragment.showShipInfo(shipInfo);
    					}
        				// This is checked as a separate if rather than an else, so an item
        				// matching both types runs both branches.
        				if (aisTarget instanceof Position) {
        					String name = aisTarget.label;
    						Aircraft planeInfo = (Aircraft) AisMessages.aircraft.get(name);
        					LocationRegistry.currentFix = aisTarget;
        					AFTrack.mapFragment.setCenterType(11);
        					AFTrack.mapFragment.setSelectionMode(7);
        					int[] location = new int[2];
        					Rect anchorPoint = new Rect();
        					parent.getLocationOnScreen(location);
        					parent.getGlobalVisibleRect(anchorPoint);
        					AFTrack.mapFragment.showAircraftInfo(planeInfo);
        				}
    				}
    			}
    		}
    	}


}
