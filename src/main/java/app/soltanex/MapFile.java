package app.soltanex;

import java.io.File;
import java.io.FileInputStream;

import org.mapsforge.map.datastore.MapDataStore;

/**
 * A mapsforge map file whose preferred language for names can be changed while it is open
 * (mapsforge keeps it in a protected field that is fixed at opening).
 */
public class MapFile extends org.mapsforge.map.reader.MapFile {
	/** Preferred language of names, or null for the map's default names. */
	public String language;

	public MapFile(File file, String language) {
		super(file, language);
		this.language = language;
	}

	public MapFile(FileInputStream inputStream, String language) {
		super(inputStream, language);
		this.language = language;
	}

	@Override
	protected String extractLocalized(String s) {
		return MapDataStore.extract(s, language);
	}
}
