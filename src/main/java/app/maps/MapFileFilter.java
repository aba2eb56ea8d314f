/*
 * Accepts visible files that are not directories, judged by how the lower-cased name ends; the
 * type fixed at construction picks the ending.
 */
package app.maps;

import java.io.File;
import java.io.FileFilter;

public final class MapFileFilter implements FileFilter {

	public final int type;

	public MapFileFilter(int filterType) {
		type = filterType;
	}

	// types 0 and 1 accept map files, any other type accepts xml files
	@Override public boolean accept(File file) {
		switch (type) {
			// The ending is matched without a dot, so a name such as "roadmap" also passes.
			case 0: return !file.isDirectory() && !file.isHidden() && file.getName().toLowerCase().endsWith("map");
			case 1: return !file.isDirectory() && !file.isHidden() && file.getName().toLowerCase().endsWith("map");
			default: return !file.isDirectory() && !file.isHidden() && file.getName().toLowerCase().endsWith("xml");
		}
	}
}
