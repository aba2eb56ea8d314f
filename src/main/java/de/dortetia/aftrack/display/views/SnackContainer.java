/*
 * Overlay FrameLayout that shows snack views. showSnack fills a SnackViewHolder from its
 * LabelStyle, adds its root and slides it up while fading it in over 300 ms. When a delay is set,
 * it also posts dismissRunnable. hideAnimation plays the reverse slide and fade and reports to
 * SnackAnimationListener. The ViewGroup constructor places the container over its parent and hides
 * it until the first snack; detaching cancels both animations, any pending dismissal and the
 * queue.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import de.dortetia.aftrack.lite.R;

import java.util.LinkedList;

class SnackContainer extends FrameLayout {

	/**
	 * Queue of waiting snacks; detaching from the window empties it.
	 */
	public final LinkedList pendingQueue = new LinkedList();
	/**
	 * Posted with the style's delay and removed on detach, so it cannot run against a detached
	 * view.
	 */
	public final DelayedTask dismissRunnable = new DelayedTask( this,0);
	public AnimationSet showAnimation;
	public AnimationSet hideAnimation;
	public float touchStartY;


	public SnackContainer(final ViewGroup viewGroup) {
		super(viewGroup.getContext());
		// Fills the parent but stays GONE, so it takes no space until showSnack makes it visible.
		viewGroup.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setVisibility(View.GONE);
		setId(R.id.snackContainer);
		initAnimations();
	}

    public SnackContainer(Context context, AttributeSet attrs) {
		// Inflated from XML: the view is not added to a parent or hidden here.
		super(context, attrs);

		initAnimations();
    }
    
    @SuppressWarnings("boxing")
	public final void initAnimations() {
        showAnimation = new AnimationSet(false);
        // Starts one own height below its place (Y fraction 1) and ends at its place; X does not
        // move.
        final TranslateAnimation translateIn = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                1,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.addAnimation(translateIn);
        showAnimation.addAnimation(fadeIn);

        hideAnimation = new AnimationSet(false);
        // Mirror of translateIn, moving from its place to one own height below.
        final TranslateAnimation translateOut = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0,
                TranslateAnimation.RELATIVE_TO_SELF,
                1);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.addAnimation(translateOut);
        hideAnimation.addAnimation(fadeOut);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(new SnackAnimationListener(this));
    }

    @SuppressWarnings("boxing")
    public final void showSnack(SnackViewHolder vh) {
        setVisibility(View.VISIBLE);

        addView(vh.root);
        final LabelStyle snackStyle = vh.snack;
        vh.messageView.setText(snackStyle.title);

        // A subtitle turns on the button with that text and the style's icon on its left; without
        // a subtitle the button is hidden.
        if (snackStyle.subtitle != null) {
            vh.button.setVisibility(View.VISIBLE);
            vh.button.setText(snackStyle.subtitle);
            vh.button.setCompoundDrawablesWithIntrinsicBounds(snackStyle.icon, 0, 0, 0);
        } else {
            vh.button.setVisibility(View.GONE);
        }

        vh.button.setTypeface(snackStyle.typeface);
        vh.messageView.setTypeface(snackStyle.typeface);
        vh.imageView.setImageResource(snackStyle.imageRes);
        vh.button.setTextColor(snackStyle.textColor);
        vh.root.setBackgroundColor(snackStyle.background.getDefaultColor());
        final int height = snackStyle.height;
        // For example, 48 dp at density 2 becomes 96 px. A height of 0 or less keeps the layout
        // height.
        if (height > 0) {
            // The height in dp is converted to px before truncating to an int.
            final int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
            vh.root.getLayoutParams().height = heightPx;
        }

        showAnimation.setDuration(300);
        startAnimation(showAnimation);
        // A delay of 0 or less schedules no automatic dismissal here.
        if (snackStyle.delay > 0) {
            postDelayed(dismissRunnable, snackStyle.delay);
        }

        vh.root.setOnTouchListener(new SnackTouchListener(this, 0, vh));
    }

	@Override
	public final void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    showAnimation.cancel();
	    hideAnimation.cancel();
	    removeCallbacks(dismissRunnable);
	    pendingQueue.clear();
	}

}
