package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import de.dortetia.aftrack.AFTrack;

import app.log.Log2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A raster chart image. This base reads a plain image file (PNG, JPG, BMP ...) whole into bitmap;
 * the chart decoders (BSB/KAP, GeoTIFF, MPR, KMZ) override open, close, isOpen and the render
 * methods. width and height are the image size here and the size of the view bitmap in the
 * decoders that render a view-sized part.
 */
public abstract class RasterImage {
  public Bitmap bitmap;
  public int width;
  public int height;

  public Bitmap getBitmap() {
    return bitmap;
  }

  /** The size of the bitmap in memory, else the size read by open. */
  public int getWidth() {
    return bitmap != null ? bitmap.getWidth() : width;
  }

  public int getHeight() {
    return bitmap != null ? bitmap.getHeight() : height;
  }

  /**
   * Reads the image size and decodes the image. A file or content: URI that is no image gives
   * false. An image too large for memory stays open with its size and no bitmap; its callers then
   * decode regions of it.
   */
  public boolean open(String path) {
    close();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try {
      try (InputStream in = openStream(path)) {
        BitmapFactory.decodeStream(in, null, options);
      }
      width = options.outWidth;
      height = options.outHeight;
      if (width <= 0 || height <= 0) {
        return false;
      }
      try (InputStream in = openStream(path)) {
        bitmap = BitmapFactory.decodeStream(in);
      } catch (OutOfMemoryError e) {
        Log2.info("RasterImage", "image too large for memory " + width + "x" + height);
        bitmap = null;
      }
      return true;
    } catch (IOException | RuntimeException e) {
      Log2.info("RasterImage", "cannot read " + path + ": " + e);
      return false;
    }
  }

  private static InputStream openStream(String path) throws IOException {
    if (path.startsWith("content:")) {
      return AFTrack.getAppContext().getContentResolver().openInputStream(Uri.parse(path));
    }
    return new FileInputStream(path);
  }

  public boolean isOpen() {
    return getWidth() > 0 && getHeight() > 0;
  }

  public void close() {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    width = 0;
    height = 0;
  }

  /**
   * The bitmap to draw with its top left corner at x, y for the given zoom. For a whole image
   * that is the image itself; it is null when the image did not fit in memory.
   */
  public Bitmap renderBitmap(int x, int y, double scale) {
    return bitmap;
  }

  /**
   * The part of the image inside rect (clipped to the image), reduced by scale when scale is
   * below 1; null when no part lies inside or the image is not in memory.
   */
  public Bitmap cropScaled(Rect rect, float scale) {
    Rect part = new Rect(0, 0, getWidth(), getHeight());
    if (bitmap == null || !part.intersect(rect)) {
      return null;
    }
    Bitmap cropped = Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
    if (scale >= 1f) {
      return cropped;
    }
    return Bitmap.createScaledBitmap(cropped, Math.max(1, (int) (part.width() * scale)),
        Math.max(1, (int) (part.height() * scale)), true);
  }

  /**
   * Sets the size of the view the image is drawn in. A whole image is drawn as it is, so only
   * the decoders that render view-sized bitmaps use it.
   */
  public void setViewSize(int width, int height) {
  }
}
