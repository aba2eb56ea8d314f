package app.ui2;

import android.view.View;
import android.view.animation.Animation;

/**
 * When a message animation ends, the next queued message is shown. If the queue is empty, the
 * container is hidden and current and showing are cleared.
 */
public final class AnimationQueueListener implements Animation.AnimationListener {
   public final MessageToast host;

   public AnimationQueueListener(MessageToast host) {
      this.host = host;
   }

   public final void onAnimationEnd(Animation animation) {
      MessageToast host = this.host;
      StateParcel next = (StateParcel)host.queue.poll();
      if(next != null) {
         host.showMessage(next);
      } else {
         host.current = null;
         host.container.setVisibility(View.GONE);
         host.showing = false;
      }

   }

   public final void onAnimationRepeat(Animation animation) {
   }

   public final void onAnimationStart(Animation animation) {
   }
}
