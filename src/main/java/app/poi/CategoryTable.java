/*
 * Looks up PoiCategory objects in the categories map, keyed by Integer id, either by exact id or
 * by title substring. A miss throws CacheException instead of returning null. The map must be set
 * before any lookup.
 */
package app.poi;

import java.util.Iterator;
import java.util.TreeMap;

public abstract class CategoryTable {
   
	public TreeMap categories = null;
	
	/**
	 *  returns the category to the id
	 */
	public final PoiCategory getCategory ( final int cid ) throws CacheException {
		if ( this.categories.get ( cid ) == null ) throw new CacheException ( );
		return ( ( PoiCategory ) this.categories.get ( cid ) );
	}

	/**
	 *  searches for category matching the given title
	 */
	public final PoiCategory findCategory ( final String categoryName ) throws CacheException {
		int cat;
		
		// TreeMap keys iterate in ascending order, so the lowest id whose name contains the text
		// wins; an empty text matches the first entry.
		for ( final Iterator iterator = this.categories.keySet ( ).iterator ( ); iterator.hasNext ( ); ) {
	    	cat = ( ( Integer ) iterator.next ( ) ).intValue ( );
			
			if ( ( ( PoiCategory ) this.categories.get ( cat ) ).name.contains ( categoryName ))
				return ( ( PoiCategory ) this.categories.get ( cat ) );
	    }
	    // category not found
	    throw new CacheException ( );
	}
}
