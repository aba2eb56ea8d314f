/*
 * Loads POI categories from a SQLite table into the inherited id-ordered map and links them into a
 * tree. Rows are read in id order, each becomes a category, and its parent id is remembered. After
 * reading, every category except the one with the highest id is added to its parent's children.
 */
package poi.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.poi.CacheException;
import app.poi.CategoryTable;
import app.poi.PoiCategory;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PoiCategoryCache extends CategoryTable {

  public static final Logger log = 
    Logger.getLogger(PoiCategoryCache.class.getName());

  public PoiCategoryCache(SQLiteDatabase database) {
    categories = new TreeMap<Integer, PoiCategory>();
    
    try {
      // Failures are logged, leaving an empty or partly filled map.
      loadCategories(database);
    } catch(CacheException ex) {
      log.log(Level.SEVERE, ex.getMessage(), ex);
    }
  }
  
  public final void loadCategories(SQLiteDatabase db) throws CacheException {
    int brandCategoryId = 0;
    HashMap<PoiCategory, Integer> lastIdMap = 
      new HashMap<PoiCategory, Integer>();
    Cursor c = null;
    
    try {
      String sql =
        "SELECT * " +
          "FROM poi_categories " +
        "ORDER BY id ASC;";
      c = db.rawQuery(sql, null);
      
      // Columns are read by position: id, name, parent id.
      while (c.moveToNext()) {
        int id = c.getInt(0);
        String name = c.getString(1);
        int parentId = c.getInt(2);
        
        PoiCategory category = new PoiCategory(name, id);
        categories.put(id, category);
        lastIdMap.put(category, parentId);
        if(id > brandCategoryId) {
          brandCategoryId = id;
        }
      }
    } catch(Exception ex) {
      // Read errors are logged and swallowed, and linking still runs over the rows read so far.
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

    // The category with the highest id is not attached to a parent.
    PoiCategory brand = getCategory(brandCategoryId);
    lastIdMap.remove(brand);
    Set<PoiCategory> keySet = lastIdMap.keySet();
    // Example: ids 1, 2 and 3 with parent ids 3, 3 and 0 leave 3 as the root and give it children
    // 1 and 2.
    for(PoiCategory group : keySet) {
      int lastId = lastIdMap.get(group);
      getCategory(lastId).children.add(group);
    }
  }


}
