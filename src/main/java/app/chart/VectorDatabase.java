/*
 * Reads rows of a vector chart file's nkvt key/value table, either as icons or as UTF-8 text,
 * inflating compressed rows. The constructor checks whether the map plugin package can be loaded
 * and sets the plugin flags. It also redirects any file name that is not core.x57db to maps.x57db
 * in the same directory. open must run before loadIcon or readEntry. It sets database and
 * openState and, if a messenger exists, sends the handler message code 3.
 */
package app.chart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.dortetia.aftrack.AFTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import app.log.Log2;

// vector chart database
public final class VectorDatabase
{
    public SQLiteDatabase database;
    /**
     * Created only when a handler is given and the redirected file exists.
     */
    public Messenger messenger;
    public ArrayList entries;
    public final File file;
    /**
     * -1 until open succeeds and 1 afterwards. A missing file or a failed open sets it back to -1.
     */
    public int openState = -1;
    public boolean pluginMissing = true;
    /**
     * Starts true and is cleared only when the plugin package is found.
     */
    public boolean fallbackMissing = true;

    public VectorDatabase(Handler handler, String name)
    {
        messenger = null;
        Context pluginContext = null;
        try
        {
            // CONTEXT_INCLUDE_CODE with CONTEXT_IGNORE_SECURITY lets the plugin's classes be
            // loaded. NameNotFoundException just leaves the context null.
            pluginContext = AFTrack.getAppContext().createPackageContext("org.example.navapp.mapplugin.s57", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        }
        catch (PackageManager.NameNotFoundException pacName) 
        {
           // plugin not installed
        }
        if (pluginContext != null)
        {
            pluginMissing = false;
            fallbackMissing = false;
        }
        else
        {
            pluginMissing = true;
        }

        // Any name other than core.x57db is redirected to maps.x57db in the same directory, so
        // /c/ab12.x57db becomes /c/maps.x57db. Core files are opened as given.
        if(!name.contains("core.x57db"))
        {
            String mapsName = name.substring(0, name.lastIndexOf("/") + 1) + "maps.x57db";
            String bundleName = name.substring(name.lastIndexOf("/") + 3, name.lastIndexOf("."));
            name = mapsName;
        }

        file = new File(name);
        // A missing file leaves messenger null, so no open notice can be sent later.
        if(!file.exists())
        {
            openState = -1;
            return;
        }
        
        if(handler != null)
            messenger = new Messenger(handler);
    }

    // get an icon from a ChartDataBase
    public final Bitmap loadIcon(String name)
    {
        Bitmap icon = null;
        try
        {
            // LIKE with a leading % matches keys ending in name, and the first such row is used.
            // Any % or _ inside name also acts as a wildcard.
            Cursor cursor = database.rawQuery("SELECT v FROM nkvt WHERE k like ?;", new String[] { "%" + name });
            if(cursor.moveToFirst())
            {
                byte []vsector = cursor.getBlob(cursor.getColumnIndex("v"));

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inDither = false;
                opts.inInputShareable = true;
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

    // read an entry, inflated when it is stored compressed (p == 2)
    public final String readEntry(String key)
    {
        String entry = null;
        try
        {
            // Column 1 is the byte length of v, and column 2 is the storage flag p.
            Cursor cursor =  database.rawQuery("SELECT v, length(cast(v as blob)),p FROM nkvt WHERE k=? ;", new String[] { String.valueOf(key) });
            try
            {
                if(cursor.moveToFirst())
                {
                    byte []data = cursor.getBlob(cursor.getColumnIndex("v"));
                    byte []v = new byte[cursor.getInt(1)];
                    if(cursor.getInt(2) == 2)
                    {
                        // true selects raw deflate data with no zlib header or checksum.
                        Inflater inflator = new Inflater(true);
                        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                        InflaterOutputStream infl = new InflaterOutputStream(inflated, inflator);
                        try
                        {
                            // The whole blob is written in one call, then the inflated bytes are
                            // decoded as UTF-8.
                            infl.write(data);
                            entry = new String(inflated.toByteArray(), Charset.forName("UTF-8"));
                        }
                        finally
                        {
                            try
                            {
                                infl.close();
                            }
                            finally
                            {
                                // An InflaterOutputStream given its own Inflater does not end it
                                // on close, so end releases the Inflater's native memory here.
                                inflator.end();
                                inflated.close();
                            }
                        }
                    }
                    else
                    {
                        // Flags other than 2 are read as plain UTF-8 text.
                        entry = (new String(data, Charset.forName("UTF-8")));
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        catch(SQLException | IOException dbf)
        {
            // Only SQL and I/O errors are caught here. A null database throws a
            // NullPointerException out of this method.
            dbf.printStackTrace();
        }
        // Null when the key is missing or reading failed.
        return entry;
    }


    public final void close()
    {
        if(database != null)
            database.close();
    }

    public final void open()
    {
        String path = null;
        try
        {
            if(!file.exists())
            {
                openState = -1;
                database = null;
                return;
            }
            path = file.getAbsolutePath();
            // Opens read-only with no localized collators.
            database =  SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch(SQLiteException failed)
        {
            openState = -1;
            database = null;
            return;
        }
        openState = 1;

        new ConcurrentSkipListMap();

        // A fresh empty list on every successful open.
        entries = new ArrayList();

        // openState is always 1 here, so only the messenger decides whether the handler is told.
        if(openState == 1 && messenger != null)
        {
            // tell the handler that the database is open
            Message msg = Message.obtain();
            msg.what = 3;
            try
            {
                messenger.send(msg);
            }
            catch(RemoteException notSent)
            {
                Log2.i("NVVectorHolder", notSent.toString());
            }
        }
    }
}
