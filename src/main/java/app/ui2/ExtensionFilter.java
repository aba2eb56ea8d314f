/*
 * Filename filter that accepts names ending in any of a set of extensions, ignoring case.
 */
package app.ui2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.TreeSet;

public final class ExtensionFilter implements FilenameFilter
{

	public final TreeSet<String> extensions;

	public ExtensionFilter(String[] extensions) {
		this.extensions = new TreeSet<>();
		for (String ext : Arrays.asList(extensions)) {
			this.extensions.add("."+ext.toLowerCase().trim());
		}
		// Blank entries become "." and are dropped, so {" GPX", ""} leaves only ".gpx", and an
		// all-blank list accepts every name.
		this.extensions.remove(".");
	}

	@Override
	public boolean accept(File dir, String name) {
		/* no extensions specified: accept all */
		if (extensions.size() == 0) return true;

		String lname = name.toLowerCase();
		for (String ext : extensions) {
			if (lname.endsWith(ext))
				return true;
		}
		return false;
	}
}
