/*
 * Opens an image file for region-by-region decoding and keeps the decoder in a field. The decoder
 * is also returned, or null with a logged reason when opening fails.
 */
package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import app.log.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class RegionTileSource extends RasterImage {
  public BitmapRegionDecoder regionDecoder;

  public BitmapRegionDecoder openRegionDecoder(File file) {
    String failReason = "OutOfMemoryError directBitmap" ;
    // try-with-resources closes the file stream on every path; if a step throws, the field keeps
    // whatever it held before that step.
    try (FileInputStream fileStream = new FileInputStream(file)) {

      this.regionDecoder = BitmapRegionDecoder.newInstance(fileStream, false);
      BitmapFactory.Options options = new BitmapFactory.Options();

      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(fileStream, null, options);
      return this.regionDecoder;
    } catch (FileNotFoundException e) {
      failReason = "FileNotFoundException directBitmap" ;
    } catch (OutOfMemoryError e) {
      // failReason already holds the out-of-memory message
    } catch (Exception e) {
      failReason = "Other Exception directBitmap " + e;
    }
    Log2.info("AFTrack-Lite", failReason); // oom,'bad path', 'generic exception'
    return null;
  }

}
