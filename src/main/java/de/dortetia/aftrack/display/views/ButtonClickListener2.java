/*
 * Handles taps on a dock's buttons, choosing the action by the mode fixed at construction. Mode 0
 * passes 32 to the host's setMode. Mode 1 sets the play button image and sends a local "routing"
 * broadcast. Any other mode recomputes and saves the owner's route.
 */
package de.dortetia.aftrack.display.views;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.track.RouteManager;
import app.track.TrackStatistics;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class ButtonClickListener2 implements View.OnClickListener {

	public final int mode;
	public final DockView3 owner;

	public ButtonClickListener2(DockView3 view, int m) {
		mode = m;
		owner = view;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
		case 0:
			owner.host.setMode(32);
			break;
		case 1:{
			ImageView button;
			int image;
			// The image follows the current followPosition flag: play while following, stop
			// otherwise. This method does not change the flag itself.
			if (AFTrack.followPosition) {
				button = owner.playButton;
				image = R.drawable.btn_play;
			} else {
				button = owner.playButton;
				image = R.drawable.btn_stop;
			}
			button.setImageResource(image);
			Intent intent = new Intent(owner.host.getContext(), AFTrack.class);
		    intent.setAction("routing");
		    intent.putExtra("route", "run");
		    LocalBroadcastManager.getInstance(owner.host.getContext()).sendBroadcast(intent);
			break;
		}
		default:
			TrackStatistics route = owner.route;
			if (route != null) {
			RouteManager.computeSegments(route);
			RouteManager.persistRoutePoints(owner.route);
			}
		}
	}
}
