/*
 * On every global layout pass, posts a mode-3 UiTaskRunnable to the owner's contentParent, so that
 * work runs later on the view's message queue.
 */
package app.ui2;

import android.view.ViewTreeObserver;

public final class OwnerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BrinotorMapFragment owner;

    public OwnerLayoutListener(BrinotorMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.contentParent.post(new UiTaskRunnable(3, this));
    }
}
