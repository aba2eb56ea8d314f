/*
 * Gesture callbacks for the photo view. A single tap opens the current photo in an external image
 * viewer, and a horizontal fling of at least 100 pixels steps through the photo list with
 * wraparound. Other gestures are left unconsumed.
 */
package de.dortetia.aftrack.display.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import de.dortetia.aftrack.AFTrack;

import app.overlay2.NamedLocation;

import java.io.File;

public final class PhotoGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    public final FotoView photoView;

    public PhotoGestureListener(FotoView view) {
        this.photoView = view;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true for the down event lets the detector go on to report taps and flings.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean handle = false;

        return handle;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        event.getAction();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float x, float y) {
        boolean handle = false;
        return handle;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        String photo = (((NamedLocation) this.photoView.photos.get(this.photoView.currentIndex)).name);
        Intent intent;
        if (Build.VERSION.SDK_INT >= 24) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(AFTrack.getAppContext(), "de.dortetia.aftrack.lite", new File(photo)), "image/*");
            // The read grant lets the viewer open the URI, and NEW_TASK is required because the
            // activity is started from the application context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + photo);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        this.photoView.context.getApplicationContext().startActivity(intent);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean handled = false;

        return handled;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Swipes covering less than 100 pixels horizontally are ignored and not consumed.
        if (Math.abs(event1.getX() - event2.getX()) < (float)100) {
            return false;
        }
        else {
            // A left-to-right swipe advances and a right-to-left swipe goes back; with three
            // photos, advancing from index 2 wraps to 0 and going back from 0 wraps to 2.
            if (event1.getX() < event2.getX()) {
                ++this.photoView.currentIndex;
                if (this.photoView.currentIndex >= this.photoView.photos.size()) {
                    this.photoView.currentIndex = 0;
                }
            } else {
                --this.photoView.currentIndex;
                if (this.photoView.currentIndex < 0) {
                    this.photoView.currentIndex = this.photoView.photos.size()-1;
                }
            }
            this.photoView.showPhoto(this.photoView.photos, this.photoView.currentIndex);
            return true;
        }
    }

}
