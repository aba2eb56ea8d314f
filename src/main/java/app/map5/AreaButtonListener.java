/*
 * Handles clicks on the download-region controls. Flag 0 calls the overlay's getDownload. Any
 * other flag shuts down the overlay's upload queue if there is one, hides its view, sets the map
 * zoom to 0 and refreshes the map.
 */
package app.map5;

import android.view.View;

import de.dortetia.aftrack.AFTrack;

import app.tile.UploadQueue;

public final class AreaButtonListener implements View.OnClickListener {
		
	  public final int flag;
	  public final DownloadRegionOverlay theView;
	
	  public AreaButtonListener(DownloadRegionOverlay v, int i) {
		this.flag = i;

		this.theView = v;
	}

	@Override
	public final void onClick(View v) {
	  switch (this.flag) {
		case 0: this.theView.getDownload();
	             break;
		default: {
			     UploadQueue queue = this.theView.route;
			     if (queue != null) {
			          queue.shutdown();
			     }
			     this.theView.view.setVisibility(View.INVISIBLE);
			     AFTrack.setMapZoom(0);
			     theView.mapFragment.refreshMap();
		         break;
		}
	  }
	}

}
