/*
 * Writes a small zip of mixed entries, extracts it into a temporary maps folder with extractZip,
 * then checks which files exist, which path comes back, and that a missing archive path gives
 * null.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unzip rules of a downloaded map archive (OfflineMapListFragment.extractZip). */
@RunWith(RobolectricTestRunner.class)
public class MapZipRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Only .map and .poi entries are written, none outside the maps folder; the last .map is returned; a missing archive gives null. */
	@Test
	public void extractsOnlyMapsInsideTheFolder() throws Exception {
		File maps = tmp.newFolder("maps");
		File zip = new File(tmp.getRoot(), "area.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../outside.map" would resolve beside the maps folder, in the temporary root checked
			// below; "sub/" is a directory entry.
			for (String name : new String[] {"readme.txt", "../outside.map", "a.map", "a.poi", "sub/", "sub/b.map"}) {
				out.putNextEntry(new ZipEntry(name));
				// Directory entries carry no data, so only file entries get their own name as
				// content.
				if (!name.endsWith("/"))
					out.write(name.getBytes("UTF-8"));
			}
		}
		String dir = maps.getCanonicalPath();
		// sub/b.map is the last .map entry written, after a.map, so its path is the expected
		// return value.
		assertEquals(dir + "/sub/b.map", OfflineMapListFragment.extractZip(null, dir, zip.getPath()));
		assertTrue(new File(maps, "a.map").isFile());
		assertTrue(new File(maps, "a.poi").isFile());
		assertTrue(new File(maps, "sub/b.map").isFile());
		assertFalse(new File(maps, "readme.txt").exists());
		assertFalse(new File(tmp.getRoot(), "outside.map").exists());

		assertNull(OfflineMapListFragment.extractZip(null, dir, new File(tmp.getRoot(), "gone.zip").getPath()));
	}
}
