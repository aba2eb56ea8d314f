/*
 * Opens a POI SQLite file read-only, checks that its five expected tables exist, builds the
 * category cache over it, and runs bounding-box searches. A file that fails the check is closed
 * and its handle set to null, so later queries fail inside their try blocks and return an empty
 * list. queryPois refills the inherited results list on every call and returns that same list.
 */
package poi.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.poi.Poi;
import app.poi.PoiSearch;

import org.mapsforge.core.model.BoundingBox;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PoiDatabase extends PoiSearch {

  public static final Logger log = 
      Logger.getLogger(PoiDatabase.class.getName());

  public SQLiteDatabase database2 = null;
  
  public PoiDatabase(String path) {   
    int count = 0;
    Cursor c = null;
    
    try {
      database2 = SQLiteDatabase.openDatabase(path, null, 
          SQLiteDatabase.OPEN_READONLY);
    } catch(Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    }

    // If opening failed the handle is null, rawQuery throws, the error is logged and count stays
    // 0.
    try {
      final String validateSql =
        "SELECT count(name) " +
          "FROM sqlite_master " +
          "WHERE name IN ('metadata', 'poi_categories', 'poi_data', " +
                         "'poi_index', 'poi_category_map');";
        c = database2.rawQuery(validateSql, null);
        if(c.moveToNext()) {
          count = c.getInt(0);
        }
    } catch(Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      if(c != null) {
        try {
          c.close();
        } catch(Exception ex) {
          log.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    }
    
    // Exactly five matching names must be present; a null handle skips the close.
    if(count != 5 && database2 != null) {
      log.severe("Not a valid POI database: " + path);
      database2.close();
      database2 = null;
    }
    
    // Built even when the handle is null; the cache's loader then logs the failed query.
    database = new PoiCategoryCache(database2);
  }

  @SuppressWarnings("unchecked")
  public final ArrayList queryPois(BoundingBox bounds) {
    final int poiLimit = 25;
    
    // Clears the results of the previous call, so a list returned earlier changes too.
    results.clear();
    Cursor c = null;
    try {
      final String searchSql = PoiSearch.buildSearchQuery(0);

      ArrayList<String> args = new ArrayList<String>();
      // Bound in the order of the query's placeholders: max latitude, max longitude, min
      // latitude, min longitude, limit 25.
      args.add(String.valueOf(bounds.maxLatitude));
      args.add(String.valueOf(bounds.maxLongitude));
      args.add(String.valueOf(bounds.minLatitude));
      args.add(String.valueOf(bounds.minLongitude));
      args.add(String.valueOf(poiLimit));
      
      c = database2.rawQuery(searchSql, 
          args.toArray(new String[0]));
      // Columns by position: id, latitude, longitude, and tag text that parseTags turns into the
      // Poi's tags.
      while(c.moveToNext()) {
        long id = c.getLong(0);
        double latitude = c.getDouble(1);
        double longitude = c.getDouble(2);
        String tags = c.getString(3);
        
        
        Poi poi = new Poi(id, latitude, longitude, parseTags(tags), null);
        results.add(poi);
      }
    } catch(Exception ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      if(c != null) {
        try {
          c.close();
        } catch(Exception ex) {
          log.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    }
    
    return results;
  }
  
}
