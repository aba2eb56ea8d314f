/*
 * Shows short messages one at a time in an overlay inflated into the activity's content view. show
 * displays a message at once when none is showing, and otherwise appends it to queue. Each message
 * fades in, and hideTask is posted to run 2000 ms later; fadeOut reports its events to an
 * AnimationQueueListener. dismissAll empties the queue and runs hideTask right away.
 */
package app.ui2;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.LinkedList;

public final class MessageToast {
  public final LinkedList queue;

  public TextView messageView;

  public AlphaAnimation fadeIn;

  public boolean showing;

  public AlphaAnimation fadeOut;

  public StateParcel current;

  public final UiTaskRunnable hideTask;

  public View container;

  public Handler handler;

  public Callback callback;

  public TextView actionView;

  public MessageToast(Activity activity) {
    this.queue = new LinkedList();

    final ActionClickListener3 actionListener = new ActionClickListener3(1, this);

    this.hideTask = new UiTaskRunnable(4, this);

    ViewGroup contentRoot = (ViewGroup)activity.findViewById(android.R.id.content);

    // With a non-null root, inflate attaches the layout to contentRoot and returns contentRoot, so
    // the lookups below search the whole content view.
    View container = activity.getLayoutInflater().inflate(R.layout.dialog_toast, contentRoot);

    this.container = container.findViewById(R.id.dialog_toast_layout);
    // Hidden until the first message is shown.
    this.container.setVisibility(View.GONE);

    this.messageView = ((TextView)container.findViewById(R.id.textToShow));

    this.actionView = ((TextView)container.findViewById(R.id.getRight));
    this.actionView.setOnClickListener(actionListener);

    this.fadeIn = new AlphaAnimation(0.0F, 1.0F);

    this.fadeOut = new AlphaAnimation(1.0F, 0.0F);
    this.fadeOut.setDuration(600L);
    this.fadeOut.setAnimationListener(new AnimationQueueListener(this));

    // A Handler built with no arguments binds to the looper of the constructing thread, so the
    // toast must be created on a thread that has one, normally the UI thread.
    this.handler = new Handler();
  }

  public final void dismissAll() {
    this.queue.clear();
    // The queue is cleared before hideTask runs synchronously on the calling thread.
    this.hideTask.run();
  }

  public final void show(String title, String subtitle) {
    StateParcel toastState = new StateParcel(title, subtitle);
    if (this.showing) {
      this.queue.add(toastState);
    } else {
      this.showMessage(toastState);
    }
  }

  public final void showMessage(StateParcel state) {
    this.showing = true;
    this.container.setVisibility(View.VISIBLE);
    this.current = state;
    this.messageView.setText(state.title);

    // With a subtitle, the message is left-aligned and the action view shows the subtitle, with
    // state.flags as its left drawable resource, where 0 means none. Without one, the message is
    // centered and the action view is hidden.
    if (state.subtitle != null) {
      this.messageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      this.actionView.setVisibility(View.VISIBLE);
      this.actionView.setText(state.subtitle);
      this.actionView.setCompoundDrawablesWithIntrinsicBounds(state.flags, 0, 0, 0);
    } else {
      this.messageView.setGravity(Gravity.CENTER);
      this.actionView.setVisibility(View.GONE);
    }

    this.fadeIn.setDuration(600L);
    this.container.startAnimation(this.fadeIn);
    this.handler.postDelayed(this.hideTask, 2000L);
  }
}
