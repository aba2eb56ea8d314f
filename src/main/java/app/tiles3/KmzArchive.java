/*
 * Wraps either a zip archive or a read-only SQLite file behind the shared fields channel and
 * database, whose types depend on mode. In zip mode the caller opens the ZipFile and sets state to
 * 1 before openEntryStream or readDocument return data. In SQLite mode openDatabase must succeed
 * before readZoomLevels can query, and close releases whichever resource the mode uses.
 */
package app.tiles3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.log.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class KmzArchive {
  public File file;
  public int state; // -1=closed or no file, 0=opening, 1=ok, 2=error
  public final int mode;
  public Object channel; // ZipFile in mode 0, Messenger in mode 1
  public Object database; // log tag in mode 0, SQLiteDatabase in mode 1

  /**
   * Leaves state at the int default 0 and channel null; the caller opens the zip.
   */
  public KmzArchive() {
    this.mode = 0; // zip file
    database = "KmzUnZip";
  }

  /**
   * Does not open the database. A Messenger is made only when the file exists and a handler is
   * given, so openDatabase may later signal nobody.
   */
  public KmzArchive(Handler handler, String path) {
    this.mode = 1; // Directly opened sqlite file
    this.state = -1;
    this.file = new File(path);

    if (!this.file.exists()) {
      this.state = -1;
    } else {
      if (handler != null) {
        this.channel = new Messenger(handler);
      }
    }
  }

  /**
   * The zip branch resets state to -1 after closing; the SQLite branch closes the database but
   * leaves state unchanged.
   */
  public void close() {
    switch (this.mode) {
      case 0: // kmz
        try {
          if ((ZipFile) this.channel != null) {
            ((ZipFile) this.channel).close();
            this.state = -1;
          }
        } catch (IOException ex) {
          Log2.error("KmzUnZip", "UnZip io error: " + ex.getMessage(), ex);
        } catch (Exception ex) {
          Log2.error("KmzUnZip", "UnZip error: " + ex.getMessage(), ex);
        }
        break;
      default: // sqlite
        if (this.database != null) {
          ((SQLiteDatabase) this.database).close();
        }
        break;
    }
  }

  /**
   * Returns null when state is not 1, when no entry has that name, or when reading fails;
   * otherwise the caller owns the stream and must close it.
   */
  public synchronized InputStream openEntryStream(String name) {
    InputStream inStream = null;
    if (this.state != 1) {
      return null;
    }

    try {
      ZipEntry entry = ((ZipFile) this.channel).getEntry(name);
      if (entry != null) {
        inStream = ((ZipFile) this.channel).getInputStream(entry);
      }
    } catch (IOException ex) {
      Log2.error("KmzUnZip", "Error getting zip stream: ".concat(name), ex);
    } catch (IllegalStateException e) {
      Log2.info("KmzUnZip", "State Error getting zip stream: ".concat(name));
    } catch (Exception ex) {
      Log2.error("KmzUnZip", "Other Error getting zip stream: ".concat(name), ex);
    }
    return inStream;
  }

  public String readDocument() {
    String element = "doc.kml";
    String document = null;
    InputStream input = openEntryStream(element);
    if (input != null) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      StringBuilder bldr = new StringBuilder();
      String line;
      try {
        // Each line gets a trailing newline, so the original line endings all become a single
        // newline; the reader decodes with the platform default charset.
        while ((line = reader.readLine()) != null) {
          bldr.append(line);
          bldr.append("\n");
        }
        document = bldr.toString();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return document;
  }

  /**
   * Returns an empty list when the info table has no rows. Each zoom is stored as 17 minus the
   * column value, so a minzoom of 3 becomes 14.
   */
  public ArrayList readZoomLevels() {
    SQLiteDatabase mydb = (SQLiteDatabase) this.database;
    Cursor rs = mydb.rawQuery(" select minzoom, maxzoom from info", (String[]) null);
    ArrayList ret = new ArrayList();
    int j;
    if (rs.moveToFirst()) {
      j = rs.getColumnIndex("minzoom");
      ret.add(Integer.valueOf(17 - rs.getInt(j)));
      j = rs.getColumnIndex("maxzoom");
      ret.add(Integer.valueOf(17 - rs.getInt(j)));
    }

    rs.close();
    return ret;
  }

  /**
   * A missing file or an SQLiteException leaves state -1 and database null without any message;
   * only success sets state 1 and sends message code 3 to the handler.
   */
  public void openDatabase() {
    try {
      if (!this.file.exists()) {
        this.state = -1;
        this.database = null;
        return;
      } else {
        this.database = SQLiteDatabase.openDatabase(this.file.getAbsolutePath(), (SQLiteDatabase.CursorFactory) null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
    } catch (SQLiteException ex) {
      this.state = -1;
      this.database = null;
      return;
    }
    this.state = 1;
    if ((Messenger) this.channel != null) { // Signal openState
      Message msg = Message.obtain();
      msg.what = 3;
      try {
        ((Messenger) this.channel).send(msg);
      } catch (RemoteException ex) {
        Log2.info("AFTrack-Lite", ex.toString());
      }
    }
  }

}
