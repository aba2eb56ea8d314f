/*
 * Reads chart metadata and icons from one SQLite chart file whose kvt table holds key/value rows.
 * The constructor only records the file and, if the file exists and a handler is given, a
 * Messenger. open must run before any reader, because every query goes through the database field
 * it sets. Each reader catches its own failures, logs them and returns null or an empty string.
 * tileKey is a static helper that packs tile coordinates and zoom into one decimal key.
 */
package app.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.nio.charset.Charset;

import app.log.Log2;

public final class ChartDatabase
{
    /**
     * Null until open succeeds, and null again after a failed open. Every reader queries it
     * directly, so a reader called on a null handle fails inside its own catch and returns its
     * default.
     */
    public SQLiteDatabase database;
    /**
     * Stays null when no handler is given or the file did not exist at construction, so no open
     * notice is sent.
     */
    public Messenger messenger;
    public final File file;
    
    public ChartDatabase(Handler handler, String name)
    {
        this.file = new File(name);
        // Returning here leaves messenger null. open will then see the missing file and set
        // database to null.
        if(!this.file.exists())
            return;
        
        if(handler != null)
            messenger = new Messenger(handler);
    }

    /**
     * Opens read-only first. With writable set, it switches to a read-write handle only to stamp
     * version 1 on a file whose version differs, so a file already at version 1 stays read-only.
     */
    public final void open(boolean writable)
    {
        String path = null;
        try
        {
            if(!file.exists())
            {
                database = null;
                return;
            }
            path = file.getAbsolutePath();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch(SQLiteException failed)
        {
            database = null;
            return;
        }
        
        if(messenger != null)
        {
            // tell the handler that the database is open
            Message msg = Message.obtain();
            // Code 3 is the open notice the handler receives. It is sent before any version
            // upgrade.
            msg.what = 3;
            try
            {
                messenger.send(msg);
            }
            catch(RemoteException notSent)
            {
                Log2.i("NavApp", notSent.toString());
            }
        }

        if(!writable)
            return;
        
        // getVersion reads the SQLite user_version header. Any value other than 1 starts the
        // upgrade below.
        if(database.getVersion() != 1)
        {
            // A failed read-write open keeps the read-only handle.
            SQLiteDatabase readWrite;
            try
            {
                readWrite = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            catch(SQLiteException failed)
            {
                return;
            }
            // The read-only handle is closed only after the read-write open has succeeded, so
            // database is never null on this path.
            database.close();
            database = readWrite;
            // setVersion runs in a transaction that ends in finally, so an exception rolls the
            // version back instead of leaving the transaction open.
            database.beginTransaction();
            try
            {
                database.setVersion(1);
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
    }

    /**
     * get unique key to the tile of a grid
     * 
     * @param tileX  tile x coordinate
     * @param tileY  tile y coordinate
     * @param zoom   zoom level
     * @param mapID  no key is built when 0
     * @return    the key, or null when mapID is 0 or zoom is 3
     */
    public static String tileKey(double tileX, double tileY, double zoom, int mapID)
    {
        if(mapID == 0 || zoom == 3.0)
            return null;
        
        // Packs zoom at 2^40 and tileY at 2^20, with tileX as the low part, then truncates to
        // long. For example, tileX 5, tileY 2 and zoom 1 give 1099511627776 + 2097152 + 5 =
        // 1099513724933.
        return String.valueOf(((long)((tileY * 0x100000) + (zoom * 0x10000000000L) + (tileX))));
    }

    // get an icon from a ChartDataBase
    public final Bitmap loadIcon(String name)
    {
        Bitmap icon = null;
        try
        {
            // String.valueOf turns a null name into the text "null", so the bound argument is
            // never null.
            Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k=?;", new String[] { String.valueOf(name) });
            if(cursor.moveToFirst())
            {
                byte []vsector = cursor.getBlob(cursor.getColumnIndex("v"));

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inDither = false;
                opts.inInputShareable = true;
                // RGB_565 stores two bytes per pixel with no alpha channel, so transparent icon
                // pixels are not kept.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                icon = BitmapFactory.decodeByteArray(vsector, 0, vsector.length, opts);
            }
            cursor.close();
        }
        catch(Exception e)
        {
            Log2.i("NavApp", "getChartDataValueIcon " + e.toString());
        }
        return icon;
    }

    // get the chart list of the database as JSON string
    public final String getChartList()
    {
        byte []vsector = null;
        try
        {
            Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k='chartlist';", null);
            if(cursor.moveToFirst())
                vsector = cursor.getBlob(cursor.getColumnIndex("v"));
            cursor.close();
            // With no chartlist row, vsector stays null and the String constructor throws. The
            // catch then returns an empty string.
            return new String(vsector, Charset.forName("UTF-8"));
        }
        catch(Exception e)
        {
            Log2.i("NavApp", "getChartList " + e.toString());
            return "";
        }
    }

    // load chart settings
    public final String getSettings()
    {
        String settings = "";
        try
        {
            // Unlike the other readers, this one reads v with getString, not getBlob.
            Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k='settings';", null);
            if(cursor.moveToFirst())
                settings = cursor.getString(cursor.getColumnIndex("v"));
            cursor.close();
        }
        catch(Exception e)
        {
            Log2.i("NavApp", "getSettings " + e.toString());
        }
        return settings;
    }

    public final String getTileSettings()
    {
        String tileSettings = "";
        try
        {
            Cursor cursor = database.rawQuery("SELECT v FROM kvt WHERE k='avtiles2' ", null);
            // The count check and moveToFirst both guard against an empty result, which leaves the
            // empty-string default.
            if(cursor.getCount() > 0 && cursor.moveToFirst())
            {
                byte []vsector = cursor.getBlob(cursor.getColumnIndex("v"));
                tileSettings = new String(vsector, Charset.forName("UTF-8"));
            }
            cursor.close();
        }
        catch(Exception e)
        {
            Log2.i("NavApp", "getTileSettings " + e.toString());
        }
        return tileSettings;
    }


    /**
     * Does nothing when open never produced a handle.
     */
    public final void close()
    {
        if(database != null)
            database.close();
    }
}
