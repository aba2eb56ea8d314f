/*
 * Builds the SQL for a bounding-box POI search with optional category filters, and turns each
 * row's stored data string into a set of Tag objects; subclasses supply the category cache and
 * fill results.
 */
package app.poi;

import org.mapsforge.core.model.Tag;
import poi.cache.PoiCategoryCache;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class PoiSearch {
	
	public PoiCategoryCache database = null;
	public final ArrayList results = new ArrayList ( );
	
	/**
	 * builds the search query for the right length of category list
	 */
	public static String buildSearchQuery ( final int length ) {
		final StringBuilder query = new StringBuilder ( "SELECT poi_index.id, poi_index.lat, poi_index.lon, poi_data.data FROM poi_index JOIN poi_data ON poi_index.id = poi_data.id WHERE poi_index.lat <= ? AND poi_index.lon <= ? AND poi_index.lat >= ? AND poi_index.lon >= ?" );

		// For length 2 this appends " AND (poi_data.data LIKE ? OR poi_data.data LIKE ?)", while
		// length 0 adds no filter. Parameters bind as max lat, max lon, min lat, min lon, then one
		// per category, then the limit.
		for (int i = 0; i < length; i++) {
			query.append ( ( i == 0 ) ? " AND (" : " OR " );
			query.append ( "poi_data.data LIKE ?" );
			if ( ( i == length - 1 ) ) query.append ( ")" );
		}
		query.append ( " LIMIT ?;" );
		return ( query.toString ( ) );
	}
	
	/**
	 *  parses the retrieved data string into a set of key/value tags
	 */
	public static HashSet parseTags ( String data ) {
		final HashSet set = new HashSet ( );
		
		final String[] keyValues = data.split ( "\r" );
		String key;
		String value;
		
		for ( final String element : keyValues ) {
			/*
			 * split key value pairs
			 */
            if ( element.indexOf ( '=' ) > -1 ) {
          
         	   // Key is the text before the first '=' and value is everything after it, so "a=b=c"
         	   // gives key a and value b=c; elements without '=' are dropped.
         	   key = element.split ( String.valueOf ( '=' ) ) [ 0 ];
         	   value = element.substring ( key.length ( ) + 1 );
         
               set.add ( new Tag ( key, value ) );
            }
        }
		return set;
    }
}
