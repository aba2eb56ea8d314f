/*
 * A Runnable whose kind picks one small UI task; target holds the object that task works on and is
 * cast to the matching type. Kind 2 counts a map fragment's loadStep up to 100, sleeping 20 ms per
 * step and posting a kind-1 runnable through the fragment's uiHandler after each one. That kind-1
 * runnable reaches the fragment through the kind-2 runnable it wraps and moves the loading bar.
 */
package app.ui2;

import android.view.View;

import de.dortetia.aftrack.display.MapFragmentBase;

public final class UiTaskRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public UiTaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((MapFragmentBase)target).infoPanel.setVisibility(View.GONE);
                // restore lock state that was active before dialog was shown
                MapFragmentBase.lockComplete = MapFragmentBase.lockedBeforeDialog;
            }
            break;
            case 1: {
                // target is the kind-2 runnable, whose own target is the fragment.
                BrinotorMapFragment mapFragment = ((BrinotorMapFragment)((UiTaskRunnable)target).target);
                mapFragment.loadingBar.setProgress(mapFragment.loadStep);
            }
            break;
            case 2: {
                // Starting from 0 this takes 100 steps of about 20 ms each, roughly two seconds;
                // an interrupt is only printed and the loop goes on.
                while (((BrinotorMapFragment)target).loadStep < 100) {
                    ((BrinotorMapFragment)target).loadStep ++;
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //Update UI
                    ((BrinotorMapFragment)target).uiHandler.post(new UiTaskRunnable(1, this));

                }
            }
            break;
            case 3: {
                BrinotorMapFragment nv = ((OwnerLayoutListener)target).owner;
                // Sizes are read only when the fragment's view exists, and the camera is set up
                // with them.
                if (nv.mapFragment != null && nv.mapFragment.getView() != null) {
                    nv.viewWidth = nv.mapFragment.getView().getWidth();
                    nv.viewHeight = nv.mapFragment.getView().getHeight();
                    nv.cameraController.setupView(nv.viewWidth, nv.viewHeight, 1, 256, 256);
                }
            }
            break;
            case 4: {
                MessageToast toast = ((MessageToast)target);
                toast.container.startAnimation(toast.fadeOut);
            }
            break;
            case 5:
                WaitDialog waitDialog = ((WaitDialog)target);
                if(waitDialog.isShowing())
                    waitDialog.dismiss();
                break;
            default: {
                DownloadTask dt = (DownloadTask)target;
                // Percentage by long arithmetic, e.g. 512 of 2048 bytes gives 25; contentLength
                // must not be 0, since long division by zero throws.
                dt.progressDialog.setMessage(dt.waitingMessage+(int) ((dt.bytesDownloaded * 100L) / dt.contentLength)+"%");
            }
            break;
        }

    }
}
