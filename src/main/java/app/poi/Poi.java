package app.poi;

import org.mapsforge.core.model.Tag;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class Poi {
	
    public final long id;
    public final double lat, lon;
    public final Set tags;
    public final Set categories;

    /**
     * editTags must be non-null and hold Tag entries, since getLocalizedName and toString
     * iterate it; a null categories set becomes an immutable empty set.
     */
    public Poi ( final long id, final double lat, final double lon, final HashSet editTags, final HashSet categories ) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.tags = editTags;
        
        if ( categories == null ) this.categories = Collections.emptySet ( );
        else this.categories = categories;
    }

    /**
     * <p>Returns the best display name / the name of this POI in the default language.</p>
     * <p>If no localized name is available, the default name will be returned. If that name is not available either, this method will return null.</p>
     */
    public final String getLocalizedName ( ) {
    	// Lookup order is name:<language>, then name:<part before '-' or '_'>, then plain name;
    	// keys compare case-insensitively and null means no match.
    	final String language = Locale.getDefault ( ).getLanguage ( );
    	final Set tagList = this.tags;
    	String nameTag = null;
    	
        if ( language 	!= null
        &&	 language.trim ( ).length ( ) > 0
        ) {
            nameTag = "name:" + language.toLowerCase ( Locale.ENGLISH );
        	for ( final Iterator it = tagList.iterator ( ); it.hasNext ( ); ) {
        		final Tag t = ( Tag ) it.next ( );
        		if ( nameTag.equalsIgnoreCase( t.key ) ) {
            		return ( t.value );
            	}
            }
            nameTag = "name:" + language.split ( "[-_]" ) [ 0 ].toLowerCase ( Locale.ENGLISH );
            
            for ( final Iterator it = tagList.iterator ( ); it.hasNext ( ); ) {
        		final Tag t = ( Tag ) it.next ( );
    			if ( nameTag.equalsIgnoreCase ( t.key ) )  {
    				return ( t.value );
        		}
            }
        }
        for ( final Iterator it = tagList.iterator ( ); it.hasNext ( ); ) {
    		final Tag t = ( Tag ) it.next ( );
    		if ( "name".equalsIgnoreCase ( t.key ) ) {
    			return ( t.value );
    		}
        }
        return ( null );
    }

    @Override
    public final boolean equals ( final Object obj ) {	
        if ( this == obj ) return true;
        if ( !( obj instanceof Poi ) ) return false;
        // Two POIs are equal when their ids match, whatever their position or tags.
        return ( this.id == ( ( Poi ) obj ).id );
    }

    @Override
    public final int hashCode ( ) {
        return ( int ) ( this.id ^ ( this.id >>> 32 ) );
    }

    @Override
    public final String toString ( ) {
    	final StringBuilder s = new StringBuilder ( "POI: (" );
        
        s.append ( this.lat );
        s.append ( ',' );
        s.append ( this.lon );
        s.append ( ") " );
        s.append ( this.tags.toString ( ) );
        
        // Each category adds a space and its id after the tag set, e.g. POI: (52.5,13.4) [...] 3
        // 7.
        for ( final Iterator it = this.categories.iterator (); it.hasNext (); ) {
            s.append ( ' ' );
            s.append (( ( PoiCategory ) it.next ( ) ).categoryId );
        }
        return ( s.toString ( ) );
    }
}
