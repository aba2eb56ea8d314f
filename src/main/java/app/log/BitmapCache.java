/*
 * Keeps decoded bitmaps in a hash map keyed by file path, with lookup, insert and clear
 * synchronized on the map itself. Entries arrive through putBitmap, which plain put also routes
 * to, either from loadDirectory walking a folder tree or from the loader thread the directory
 * constructor starts.
 */
package app.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import app.map4.TileMessageHandler;
import app.track.FileExtensionFilter;
import app.track.FileLoaderThread;

public final class BitmapCache extends HashMap<String,Bitmap> {
    public final int maximumBitmaps = Math.max(0,50);
    public BitmapCache()
    {
        super(50);
    }

    // Starts loading the PNG files of the given directory in the background.
    public BitmapCache(String tileDirectory) {
        super(50);
        File directoryFile = new File(tileDirectory);
        new FileLoaderThread(this, directoryFile, new TileMessageHandler(1,this), 5).start();

    }

    /**
     * Counts keys in the map's iteration order, not insertion order, and compares ignoring case;
     * when no key matches it returns 0.
     */
    public final synchronized int indexOfKey(String key)
    {
        int i=0;
        String sForeach;
        for(Iterator foreach = keySet().iterator(); foreach.hasNext(); i++)
            if((sForeach = ((String)foreach.next())).equalsIgnoreCase(key))
                return i;
        return 0;
    }

    public final synchronized Bitmap getBitmap(String key) {
        return get(key);
    }

    public final synchronized Bitmap putBitmap(String pathName, Bitmap bmp) {
        if(maximumBitmaps == 0) return null;
        return super.put(pathName, bmp);
    }

    @Override
    public final synchronized void clear() {
        super.clear();
    }
    /**
     * Recurses into each listed entry that is a directory and decodes the others, skipping files
     * for which BitmapFactory returns null. An OutOfMemoryError or any exception stops the walk
     * quietly and keeps the bitmaps already stored.
     */
    public final void loadDirectory(File directory)
    {
        try {
            File[] arrayOfFile = directory.listFiles(new FileExtensionFilter(new String[]{"png"}));
            ArrayList arrayListOfFile = new ArrayList(Arrays.asList(arrayOfFile));
            int i =0;

            for (; i < arrayListOfFile.size(); i++) {
                File file_path = (File) arrayListOfFile.get(i);
                if(file_path.isDirectory()) {
                    loadDirectory(file_path);
                }
                else {
                    String string_path = file_path.getPath();
                    Bitmap bmp_mapTile = BitmapFactory.decodeFile(string_path);
                    if (bmp_mapTile != null) {
                        putBitmap(string_path, bmp_mapTile);
                    }
                }
            }
        }
        catch(OutOfMemoryError e) {  } catch(Exception e) {  }
    }

    /**
     * Routes plain map inserts through the synchronized putBitmap, so they share its lock and its
     * zero-limit check.
     */
    @Override
    public final Bitmap put(String key, Bitmap b) {
        return  putBitmap(key,b);}
}
