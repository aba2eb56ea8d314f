package app.poi;

import java.util.Vector;

/**
 * Equality and hashing stay identity-based, so two categories with the same name and id are
 * distinct set members.
 */
public final class PoiCategory {

    /**
     * Title of category.
     */
    public final String name;

    /**
     * Entity Id assigned for category on database.
     */
    public final int categoryId;

    /**
     * The collection of points in that category.
     */
    public final Vector pois;

    /**
     * The sub-categories, linked in by PoiCategoryCache.
     */
    public final Vector children = new Vector ( );
    
    /**
     * Create a category with its title and database id
     */
    public PoiCategory ( final String title, final int entityId ) {
    	this.name = title;
    	this.categoryId = entityId;
    	this.pois = new Vector ( );
    }

    @Override
	public final String toString ( ) {
    	final StringBuilder s = new StringBuilder ( );
    	
		s.append ( "DoubleLinked POICategory: ('" );
    	s.append ( this.name );
    	s.append ( "'," );
    	s.append ( this.categoryId );
    	s.append ( ") @ " );
    	// The identity hash tells apart instances that share name and id.
    	s.append ( Integer.toHexString( this.hashCode ( ) ) );
    	return ( s.toString ( ) );
    }
}
