/*
 * Applies the stored mode to the shared dock view when run, then requests relayout and redraw so
 * it shows.
 */
package app.ui2;

import de.dortetia.aftrack.display.DockFragment;

public final class DockModeRunnable implements Runnable {
   public final int mode;

   public DockModeRunnable(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      DockFragment.dockView.setMode(this.mode);
      DockFragment.dockView.requestLayout();
      DockFragment.dockView.invalidate();
   }
}
