/*
 * Unpacks zip archives onto local storage and empties folders. Each extractFile variant walks a
 * ZipInputStream entry by entry. It resolves each entry name against a target folder and drops any
 * entry whose canonical path falls outside that folder. It then makes folders for directory
 * entries and streams file entries to disk. The two stream variants swallow every exception, while
 * the variant that opens a zip from disk reports IOException as false. cleanupDir deletes the
 * direct children of a folder.
 */
package com.brinotor.android.nms.core.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Util functions for unzipping a file.
 */
public class FileUtils {

  private static final String TAG = FileUtils.class.getSimpleName();

  /** Extracts maps zip archive. Extracted contents are placed in mapsDir. */
  public static void extractFile(InputStream nmsMapsInputStream, Context context, String mapsDir) {
    // The caller's stream is read entry by entry and closed at the end through zinputstream. Any
    // exception is logged and not rethrown, so a caller learns what was written only by checking
    // the files afterwards.
    Log.d(TAG, "Extracting to " + mapsDir);
    File dir = new File(mapsDir);
    try {
      ZipInputStream zinputstream = new ZipInputStream(nmsMapsInputStream);
      try {
        ZipEntry zentry = null;

        // getNextEntry positions the stream at the next entry's data, so the read loop below
        // returns -1 at the end of that entry rather than at the end of the archive.
        while ((zentry = zinputstream.getNextEntry()) != null) {
          File f = new File(dir, zentry.getName());
          String canonicalPath = f.getCanonicalPath();
          String canonicalID = dir.getCanonicalPath();
          // Skip entries that would land outside the target directory
          try {
            // An entry passes only if it is the target folder itself or lies below it. With target
            // /data/maps, entry a/b.nv2 gives /data/maps/a/b.nv2 and is kept, while ../x gives
            // /data/x and is skipped. The trailing separator also rejects ../mapsX/y, which gives
            // /data/mapsX/y.
            if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator))
            {
              Log.e(TAG, "Ignoring entry:" + zentry.getName() + " path:" + canonicalPath);
              // The exception is caught right below; throwing it only leads to the continue that
              // skips this entry.
              throw new SecurityException();
            }
          } catch (SecurityException se) {
            continue;
          }

          // The parent is cut at the last separator, so /data/maps/a/b.nv2 gives /data/maps/a. It
          // is created with any missing ancestors, so nested entries can be written even when the
          // archive lists no directory entry for them.
          String parent = f.getAbsolutePath();
          int lastSep = parent.lastIndexOf(File.separator);
          parent = parent.substring(0, lastSep);
          File parentFile = new File(parent);
          if (!parentFile.exists())
            parentFile.mkdirs();

          if (zentry.isDirectory()) {
            f.mkdir();
            continue;

          }

          if (f.exists()) {
            f.delete();
          }

          // Closing in finally releases the file even when a read fails; that failure then ends
          // the whole extraction through the outer catch.
          FileOutputStream fileoutputstream = new FileOutputStream(f);
          BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 1024);

          try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = zinputstream.read(buf, 0, 1024)) != -1) {
              bufferedoutputstream.write(buf, 0, len);
            }

            bufferedoutputstream.flush();
          } finally {
            bufferedoutputstream.close();
          }
        }

      } finally {
        zinputstream.close();
      }
    } catch (Exception exception) {
      Log.e(TAG, "Exception when extracting:" + exception.getMessage(), exception);
    }
  }
  
  /** Extracts maps zip archive. Extracted contents are placed in mapsDir. */
  public static void extractFile(InputStream nmsMapsInputStream, String mapsDir) {
    // Same steps as the overload above, without a context argument.
    Log.d(TAG, "Extracting to " + mapsDir);
    File dir = new File(mapsDir);
    try {
      ZipInputStream zinputstream = new ZipInputStream(nmsMapsInputStream);
      try {
        ZipEntry zentry = null;

        while ((zentry = zinputstream.getNextEntry()) != null) {
          File f = new File(dir, zentry.getName());
          String canonicalPath = f.getCanonicalPath();
          String canonicalID = dir.getCanonicalPath();
          // Skip entries that would land outside the target directory
          try {
            if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator))
            {
              Log.e(TAG, "Ignoring entry:" + zentry.getName() + " path:" + canonicalPath);
              throw new SecurityException();
            }
          } catch (SecurityException se) {
            continue;
          }

          String parent = f.getAbsolutePath();
          int lastSep = parent.lastIndexOf(File.separator);
          parent = parent.substring(0, lastSep);
          File parentFile = new File(parent);
          if (!parentFile.exists())
            parentFile.mkdirs();

          if (zentry.isDirectory()) {
            f.mkdir();
            continue;

          }

          if (f.exists()) {
            f.delete();
          }

          FileOutputStream fileoutputstream = new FileOutputStream(f);
          BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 1024);

          try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = zinputstream.read(buf, 0, 1024)) != -1) {
              bufferedoutputstream.write(buf, 0, len);
            }

            bufferedoutputstream.flush();
          } finally {
            bufferedoutputstream.close();
          }
        }

      } finally {
        zinputstream.close();
      }
    } catch (Exception exception) {
      Log.e(TAG, "Exception when extracting:" + exception.getMessage(), exception);
    }
  }

  /**
   * Opens baseDirPath + zipFileName and extracts it into baseDirPath. Paths are built by plain
   * concatenation, so baseDirPath must end with a separator: /sdcard/nms/ and maps.zip give
   * /sdcard/nms/maps.zip. Returns false on any IOException, otherwise true, even when entries were
   * skipped.
   */
  public static boolean extractFile(String baseDirPath, String zipFileName) {

    InputStream is = null;

    try {

      is = new FileInputStream(baseDirPath + zipFileName);

      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
      ZipEntry ze;

      byte[] buffer = new byte[1024];

      while ((ze = zis.getNextEntry()) != null) {

        String zipEntryNameString = ze.getName();

        File f = new File(baseDirPath + zipEntryNameString);
        String canonicalPath = f.getCanonicalPath();
        File baseDir = new File(baseDirPath);
        String canonicalID = baseDir.getCanonicalPath();
        // Skip entries that would land outside the target directory
        try {
          if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator))
          {
            Log.e(TAG, "Ignoring entry:" + zipEntryNameString + " path:" + canonicalPath);
            throw new SecurityException();
          }
        } catch (SecurityException exc) {
          continue;
        }

        // In this variant only directory entries create folders. A file entry whose folder no
        // earlier entry created fails to open, and the method returns false.
        if (ze.isDirectory()) {
          f.mkdirs();
          continue;
        } 

        FileOutputStream fout = new FileOutputStream(baseDirPath + zipEntryNameString);

        try {
          int count;

          while ((count = zis.read(buffer)) != -1) {
            fout.write(buffer, 0, count);
          }
        } finally {
          fout.close();
        }

        zis.closeEntry();
      }

      zis.close();
    } catch (IOException e) {
      Log.d(TAG, "Exception during unzipping " + e);
      return false;
    }

    finally {

      // is is closed on every path; on success zis.close has already closed it, and closing a
      // FileInputStream again has no effect.
      try {
        if (is != null)
          is.close();
      } catch (IOException e) {
        Log.e(TAG, "Exception during unzipping ", e);
      }

    }

    return true;

  }

  /**
   * Deletes the direct children of dir and keeps dir. A missing dir counts as success and a plain
   * file as failure. File.delete removes only files and empty folders, so a non-empty subfolder is
   * logged and left like any other undeletable entry, and the result is still true.
   */
  public static boolean cleanupDir(File dir) {
    if (!dir.exists()) {
      return true;
    }

    if (!dir.isDirectory()) {
      Log.e(TAG, "dir is a file:" + dir.getName());
      return false;
    }

    String[] entries = dir.list();
    for (int pos = 0; pos < entries.length; pos++) {
      File f = new File(dir, entries[pos]);
      try {
        boolean deleted = f.delete();
        if (!deleted) {
          Log.e(TAG, "cannot delete:" + entries[pos]);
        }
      } catch (Exception exc) {
        Log.e(TAG, "Exception:" + exc.toString() + " while deleting" + entries[pos]);
      }
    }

    return true;

  }
}
