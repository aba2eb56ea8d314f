package app.img;

import android.graphics.Canvas;

import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Garmin IMG map file as a map entry. Opening reads the file header (every byte XORed with the
 * first one): the "DSKIMG" signature at 0x10 and the map description at 0x49 and 0x65. The file
 * has no renderer here, so nothing is drawn.
 */
public final class ImgMapSource extends MapOverlay {

	public String path;
	public String description = "";
	public long lastModified;

	@Override
	public final boolean openFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		byte[] header = new byte[0x84];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.readFully(header);
		} catch (IOException e) {
			return false;
		}
		int key = header[0];
		for (int i = 0; i < header.length; i++) {
			header[i] ^= key;
		}
		if (!"DSKIMG".equals(new String(header, 0x10, 6))) {
			return false;
		}
		String name = (new String(header, 0x49, 20) + new String(header, 0x65, 31)).trim();
		int end = name.indexOf(0);
		this.description = end >= 0 ? name.substring(0, end).trim() : name;
		this.path = path;
		this.lastModified = file.lastModified();
		return true;
	}

	@Override
	public final void draw(Canvas canvas) {
		// no renderer for IMG maps
	}

	@Override
	public final String getFilePath() {
		return path;
	}

	@Override
	public final String getFileName() {
		return description.length() > 0 ? description : new File(path).getName();
	}

	@Override
	public final long getLastModified() {
		return lastModified;
	}
}
