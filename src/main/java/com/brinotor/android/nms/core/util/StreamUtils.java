/*
 * Copies byte streams into files, other streams or a String, with a close that tolerates null. The
 * copy helpers close only the streams they open themselves, so callers keep ownership of their
 * input. This lets a ZipInputStream stay open across entries.
 */
package com.brinotor.android.nms.core.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class StreamUtils {

  private static final String TAG = StreamUtils.class.getSimpleName();
  /**
   * 64 KiB, the read chunk size for every copy helper.
   */
  public static final int BUFFER_LEN = 1024 * 64;

  public static void copy(InputStream is, File dest) throws IOException {
    int len;
    byte[] buffer = new byte[BUFFER_LEN];
    OutputStream fout = new FileOutputStream(dest);

    try {
      // Loops until read returns -1; a zero-length read writes nothing and the loop goes on.
      while ((len = is.read(buffer, 0, BUFFER_LEN)) >= 0) {
        fout.write(buffer, 0, len);
      }

      fout.flush();
    } finally {
      close(fout);
    }
  }

  /**
   * Opens dest and always closes it; the input stays open.
   */
  public static void copyChannel(FileInputStream is, File dest) throws IOException {
    FileOutputStream fout = new FileOutputStream(dest);
    try {
      copyChannel(is, fout);
    } finally {
      close(fout);
    }
  }

  public static void copy(InputStream is, OutputStream fout) throws IOException {
    int len;
    byte[] buffer = new byte[BUFFER_LEN];

    while ((len = is.read(buffer, 0, BUFFER_LEN)) >= 0) {
      fout.write(buffer, 0, len);
    }
  }

  /**
   * Transfers size bytes from the source's current position into the destination starting at
   * offset 0; neither stream is closed here.
   */
  public static void copyChannel(FileInputStream is, FileOutputStream fout) throws IOException {
    FileChannel sourceChannel = is.getChannel();
    FileChannel destinationChannel = fout.getChannel();

    long count = 0;
    long size = sourceChannel.size();

    destinationChannel.transferFrom(sourceChannel, count, size);
  }

  /**
   * Null is ignored and a failing close is only logged, so this can run in finally blocks without
   * replacing the first exception.
   */
  public static void close(Closeable fout) {
    if (fout != null) {

      try {
        fout.close();
      } catch (IOException e) {
        Log.e(TAG, "Cannot close the stream.");
      }
    }
  }

  /**
   * Unlike copy, this closes is. The whole content is decoded with the platform default charset.
   */
  public static String copyInStringBuilder(InputStream is) throws IOException {
    int len;
    byte[] buffer = new byte[64*1024];
    StringBuilder stringBuilder = new StringBuilder();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // All bytes are gathered before decoding, so a multibyte character split across two reads
    // still decodes whole.
    while ((len = is.read(buffer, 0, BUFFER_LEN)) >= 0) {
      bytes.write(buffer, 0, len);
    }
    stringBuilder.append(new String(bytes.toByteArray()));

    close(is);
    return stringBuilder.toString();
  }
}
