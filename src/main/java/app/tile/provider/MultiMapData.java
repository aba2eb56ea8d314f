package app.tile.provider;

import org.mapsforge.map.datastore.MultiMapDataStore;

/**
 * Several map data stores read as one; every store's data is returned.
 */
public class MultiMapData extends MultiMapDataStore {
	/** Preferred language of names, or null when the stores keep their own. */
	public String language;

	public MultiMapData() {
		super(DataPolicy.RETURN_ALL);
	}
}
