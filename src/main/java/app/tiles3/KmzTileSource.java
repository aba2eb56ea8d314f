/*
 * Loads a single raster from a kmz file: the archive is opened as a zip, doc.kml is read, the
 * first href line names the image entry, and that entry is decoded into the bitmap that
 * RasterImage holds. archiveState tracks whether the archive is still open, so close only closes
 * it then.
 */
package app.tiles3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.log.Log2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class KmzTileSource extends RasterImage {
  public int archiveState = -1; // -1=not loaded or no file, 0=unavailable, 1=ok
  public KmzArchive archive;

  /**
   * True only while a decoded bitmap is held, whatever the archive state.
   */
  @Override
  public boolean isOpen() {
    if(this.bitmap != null) {return true;}
    return false;
  }

  @Override
  public void close() {
    if(this.bitmap != null) {
      this.bitmap.recycle();
      this.bitmap = null;
    }
    if(this.archiveState == 1 && this.archive != null) {this.archive.close();}
  }

  /**
   * Opens a kmz file and decodes the image named by the href of its doc.kml.
   * @param path path to a kmz file
   * @return true if a bitmap was decoded
   */
  @Override
  public boolean open(String path) {
    String dockml;

    KmzArchive archive = new KmzArchive();
    this.archive = archive;
    int openState;
    // open the kmz file as a zip archive
    try {
      archive.state = -1;
      archive.file = new File(path);
      if (!archive.file.exists()) {
        // Missing file: openState stays -1 and no ZipFile is created.
        openState = archive.state;
      } else {
        archive.state = 0;
        archive.channel = new ZipFile(archive.file, ZipFile.OPEN_READ);
        archive.state = 1;
        openState = 1;
      }
    } catch (ZipException ex) {
      Log2.error("KmzUnZip", "UnZip error: " + ex.getMessage(), ex);
      archive.state = 2;
      openState = 0;
    } catch (OutOfMemoryError e) {
      Log2.error("KmzUnZip", "OoM UnZip error: " + e.getMessage(), e);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        System.gc();
      }
      archive.state = 2;
      openState = 0;
    } catch (IOException ex) {
      Log2.error("KmzUnZip", "UnZip error: " + ex.getMessage(), ex);
      archive.state = 2;
      openState = 0;
    } catch (Exception ex) {
      Log2.error("KmzUnZip", "UnZip error: " + ex.getMessage(), ex);
      archive.state = 2;
      openState = 0;
    }
    this.archiveState = openState;

    if (this.archiveState == 1) {
      dockml = this.archive.readDocument();
      if (dockml != null) {
        String key = "<href>";
        String[] lines = dockml.split("\n");
        String imageFile = null;

        // Only the first trimmed line starting with <href> is used, and the loop stops there even
        // without a closing tag. Example: "<href>files/map.jpg</href>" gives substring(6, 19) =
        // files/map.jpg.
        for (int i = 0; i < lines.length; i++) {
          String li = lines[i].trim();
          if (li.startsWith(key)) {
            int end = li.indexOf("</");
            if (end >= 0) {imageFile = li.substring(key.length(), end);}
            break;
          }
        }

        if (imageFile != null) {
          Bitmap decoded = null;
          InputStream input = this.archive.openEntryStream(imageFile);
          if (input != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inDither = false;
            opts.inInputShareable = true;
            // RGB_565 stores two bytes per pixel and no alpha, half of ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
              Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
              if (bitmap != null) {decoded = bitmap;}
            } catch (java.lang.Exception ex) {
              Log2.error("KmzUnZip", "Error decoding zip: ", ex);
            } catch (OutOfMemoryError e) {
              Log2.info("KmzUnZip", "OutOfMemoryError decoding zip " );
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.gc();
              }
            } finally {
              // The entry stream is closed whether decoding succeeded or not.
              try {
                input.close();
              } catch (IOException ex) {
                Log2.error("KmzUnZip", "Error closing zip entry: ", ex);
              }
            }
          } // endif input
          this.bitmap = decoded;
        } // endif imageFile
      } else { // no readable doc.kml in the archive
        // Setting 0 keeps close() from closing the archive a second time.
        this.archiveState = 0;
        this.archive.close();
      } // endif docKml
    } // endif this.archiveState

    if (this.bitmap == null) {
      return false;
    } else {
      return true;
    }
  }
}
