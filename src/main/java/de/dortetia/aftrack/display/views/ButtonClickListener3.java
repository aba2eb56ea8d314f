/*
 * Handles clicks for two kinds of target, chosen by the action code fixed at construction. Code 0
 * switches a hint view's listener to mode 3. Code 1 swaps the hint view's play button image and
 * sends a local "routing" broadcast asking for "run". Any other code dismisses a snack container
 * at once.
 */
package de.dortetia.aftrack.display.views;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

public final class ButtonClickListener3 implements View.OnClickListener {
  /**
   * Cast to HintView for actions 0 and 1 and to SnackInflater for every other action, so the
   * object and the code must match.
   */
  public final Object target;
  public final int action;

  public ButtonClickListener3(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    Object target = this.target;
    ImageView playButton;
    int imageId;
    Intent intent;
    switch(this.action) {
      case 0:
        ((HintView)target).listener.setMode(3);
        break;
      case 1:
        if (AFTrack.followPosition) {
          playButton = ((HintView)target).playButton;
          imageId = R.drawable.btn_play;
        } else {
          playButton = ((HintView)target).playButton;
          imageId = R.drawable.btn_stop;
        }

        playButton.setImageResource(imageId);
        HintView hintView = (HintView)target;
        intent = new Intent(hintView.listener.getContext(), AFTrack.class);
        intent.setAction("routing");
        intent.putExtra("route", "run");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(hintView.listener.getContext());
        broadcastManager.sendBroadcast(intent);
        break;
      default:
        SnackInflater inflater = (SnackInflater)target;
        SnackContainer container = inflater.container;
        // The pending callback is removed before running the dismissal, so it does not run a
        // second time when its delay ends.
        container.removeCallbacks(container.dismissRunnable);
        container.dismissRunnable.run();
    }

  }
}
