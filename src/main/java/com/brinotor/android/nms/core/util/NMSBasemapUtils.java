/*
 * Puts the map files the app needs onto local storage from bundled resources and assets, with
 * target folders taken from NMSApplicationPath. checkBasemapDir makes sure the basemap folder
 * exists. copyRawProtoPlani places nav.ck and the contents of basemap/plani.zip, then reports
 * whether all three expected files are present. initBasemaps fills the rpd folder from
 * basemap/basemaps.zip, either from scratch or by restoring missing and wrong-sized files. install
 * and unzipBasemaps extract further archives through FileUtils and extractZipFile respectively.
 */
package com.brinotor.android.nms.core.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.NMSApplicationPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NMSBasemapUtils {

  private static final String TAG = NMSBasemapUtils.class.getSimpleName();

  public static final String planiFile = "PL013G08.nv2";
  public static final String protoCkAssets = "nav.ck";

  /**
   * Returns whether the basemap folder exists, trying mkdirs first when create is true; with
   * create false it only checks.
   */
  public static boolean checkBasemapDir(boolean create) {
    File file = new File(NMSApplicationPath.getInstance().basemap);
    if (!file.exists() && create) {
      file.mkdirs();
      if (file.exists())
        return true;
    }

    return file.exists();
  }

  public static final String planiAssetFile = "basemap/plani.zip";
  public static final String BASEMAP_ASSET = "basemap/basemaps.zip";

  /**
   * Each target is written only when create is true or the file is missing. nav.ck comes from the
   * raw resource. PL013G08.nv2 comes from extracting plani.zip once into the plani folder and once
   * into the basemap folder. The basemap folder must already exist, otherwise IOException.
   * FileUtils swallows extraction errors, so the final existence check alone decides the result.
   */
  public static boolean copyRawProtoPlani(Context context, boolean create) throws IOException {

    Log.i(TAG, "copyRawProtoPlani called from thread: " + Thread.currentThread().getId());

    InputStream in = null;

    NMSApplicationPath navPath = NMSApplicationPath.getInstance();
    File baseMapFolder = new File(navPath.basemap);
    File planiFolder = new File(navPath.plani);
    File planiCk = new File(planiFolder, protoCkAssets);

    File planiNV2 = new File(planiFolder, planiFile);

    if (!baseMapFolder.exists() || !baseMapFolder.isDirectory()) {
      Log.e(TAG, "destination folder doesn't exists:" + baseMapFolder.getName());
      throw new IOException("destination folder doesn't exists:" + baseMapFolder.getName());
    }

    File baseMapNV2 = new File(baseMapFolder, planiFile);

    Resources resources = context.getResources();

    // nav.ck is written straight into the plani folder without creating it. A failure here is only
    // logged and shows up as a false result below.
    if (create || !planiCk.exists()) {

      try {
        in = resources.openRawResource(R.raw.nav);

        StreamUtils.copy(in, planiCk);
      } catch (Exception exc) {
        Log.e(TAG, "Failed in copy proto from resources:" + exc.toString(), exc);
      } finally {
        if (in != null)
          in.close();
      }
    }

    // Copy also the PL013G08.nv2 file
    if (create || !planiNV2.exists()) {
      try {
        in = context.getAssets().open(planiAssetFile);
        FileUtils.extractFile(in, context, planiFolder.getAbsolutePath());
      } finally {
        if (in != null)
          in.close();
      }
    }

    // Copy also the PL013G08.nv2 file
    if (create || !baseMapNV2.exists()) {
      try {
        in = context.getAssets().open(planiAssetFile);
        FileUtils.extractFile(in, context, baseMapFolder.getAbsolutePath());
      } finally {
        if (in != null)
          in.close();
      }
    }

    boolean ret = true;

    if (!planiCk.exists() || !planiNV2.exists() || !baseMapNV2.exists()) {
      ret = false;
    }

    if (ret) {
      Log.i(TAG, "copyRawProtoPlani succesfully created files (tid:" + Thread.currentThread().getId() + ")");
    } else {
      Log.e(TAG, "copyRawProtoPlani error creating files (tid:" + Thread.currentThread().getId() + ")");
    }

    return ret;
  }

  /**
   * Writes every entry that stays inside folder, with no special case for directory entries and
   * without creating folders. A null stream or empty folder returns true without reading. Any
   * failure stops the loop and returns false. Past the guard, the stream is closed on every path.
   */
  public static boolean extractZipFile(ZipInputStream zis, String folder) {

    if (zis == null || folder == null || folder.isEmpty())
      return true;

    try {
      ZipEntry ze = null;
      try {
        while ((ze = zis.getNextEntry()) != null) {

          String zipEntryNameString = ze.getName();

          File newFile = new File(folder, zipEntryNameString);
          String canonicalPath = newFile.getCanonicalPath();
          File baseDir = new File(folder);
          String canonicalID = baseDir.getCanonicalPath();
          // Skip entries that would land outside the target directory
          try {
            if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator)) {
              Log.e(TAG, "Ignoring entry:" + zipEntryNameString + " path:" + canonicalPath);
              throw new SecurityException();
            }
          } catch (SecurityException exc) {
            continue;
          }

          Log.d(TAG, "Extracting basemap file to " + newFile.getAbsolutePath());
          StreamUtils.copy(zis, newFile);
        }
      } catch (Exception exc) {
        Log.e("TAG", "Error extracting " + ze + ": " + exc.getMessage());
        return false;
      }
    } finally {
      StreamUtils.close(zis);
    }

    return true;
  }

  /**
   * Extracts basemaps.zip into the rpd folder and returns whether any file was written. The folder
   * checkBasemapDir creates is the basemap path, not rpd.
   */
  public static boolean initBasemaps(Context context, boolean recovery) throws IOException {
    File baseMapFolder = new File(NMSApplicationPath.getInstance().rpd);

    Log.d(TAG, "initBasemaps - recovery?" + recovery + "thread:" + Thread.currentThread().getId());

    // We are not in recovery mode, begin with a cleanup
    if (!recovery && !FileUtils.cleanupDir(baseMapFolder)) {
      throw new IOException("Basemap dir cannot be cleaned up");
    }

    if (!checkBasemapDir(true)) {
      throw new IOException("Basemap dir doesn't exists and cannot be created");
    }

    InputStream in = context.getAssets().open(BASEMAP_ASSET);
    ZipInputStream zis = new ZipInputStream(in);

    boolean hasChanged = false;
    try {
      ZipEntry ze = null;
      while ((ze = zis.getNextEntry()) != null) {
        String zipEntryNameString = ze.getName();
        File newFile = new File(baseMapFolder, zipEntryNameString);
        String canonicalPath = newFile.getCanonicalPath();
        String canonicalID = baseMapFolder.getCanonicalPath();
        // Skip entries that would land outside the target directory
        try {
          if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator)) {
            Log.e(TAG, "Ignoring entry:" + zipEntryNameString + " path:" + canonicalPath);
            throw new SecurityException();
          }
        } catch (SecurityException exc) {
          continue;
        }

        // Recovery rewrites an entry only when its file is missing or its length differs from the
        // entry size; an unreadable file aborts with IOException. ZipInputStream reports -1 when
        // the local header lacks the size, so such entries always differ and are rewritten. A
        // 2048-byte file with entry size 2048 is skipped; with entry size 4096 it is copied again.
        if (recovery) {
          Log.d(TAG, "Consistency check for "+ zipEntryNameString);
          if (!newFile.exists()) {
            Log.d(TAG, "Recovering missing file "+ zipEntryNameString);
          } else if (!newFile.canRead()) {
            throw new IOException("Cannot read" + newFile.getAbsolutePath());
          } else if (newFile.length() != ze.getSize()) {
            Log.d(TAG, "Recovering corrupted file "+ zipEntryNameString);
          } else {
            continue;
          }
        } else {
          Log.d(TAG, "Extracting basemap file to " + newFile.getAbsolutePath());
        }

        // copy reads only up to the end of the current entry and leaves zis open, so the loop can
        // move on to the next entry.
        StreamUtils.copy(zis, newFile);
        hasChanged = true;
      }
    } finally {
      // The asset stream is closed through zis even when an entry fails.
      StreamUtils.close(zis);
    }

    return hasChanged;
  }

  /**
   * Installs a zip file into a destination location.
   * 
   * @param context the application context.
   * @param source the constant representing the file.
   * @param destDirectory the directory to unzip the file into.
   */
  public static void install(Context context, String source, String destDirectory) throws IOException {
    // source is a path inside the app assets. A missing asset throws here, while extraction errors
    // are only logged inside FileUtils.
    Log.i(TAG, "Install " + source + " in " + destDirectory);

    Resources res = context.getResources();
    AssetManager assets = res.getAssets();
    InputStream in = assets.open(source);

    FileUtils.extractFile(in, destDirectory);
  }

  /**
   * Extracts each .zip found directly in the basemap folder into that same folder. The path is
   * concatenated with the file name, so it must end with a separator. list returns null when the
   * folder is missing or not a folder, and then nothing happens. A failing archive is logged and
   * the next one is tried.
   */
  public static void unzipBasemaps() {
    File baseMapDir = new File(NMSApplicationPath.getInstance().basemap);
    String[] files = baseMapDir.list(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(".zip");
      }
    });

    if (files == null) {
      return;
    }

    for (String fileName : files) {
      try {
        ZipInputStream inStream = new ZipInputStream(new FileInputStream(NMSApplicationPath.getInstance().basemap + fileName));
        if (!extractZipFile(inStream, NMSApplicationPath.getInstance().basemap)) {
          Log.e(TAG, "Error extracting basemap file:" + fileName);
        } else {
          Log.i(TAG, "Extracted basemap file:" + fileName);
        }

      } catch (FileNotFoundException e) {
        Log.e(TAG, "Error extracting basemap file:" + fileName);
      }
    }

  }
}
