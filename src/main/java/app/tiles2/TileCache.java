/*
 * Serves several unrelated roles, picked by constructor and recorded in kind, with pos and data
 * reinterpreted for each role. Kind 0 is a map-tile cache keyed by TileKey, plus a static pool of
 * released Tile objects that obtain reuses. Kind 5 is a bounded recency set of futures. Kinds 3
 * and 4 read bytes from a file or an array. Kind 2 wraps a list fragment and handles export
 * settings by building a target path and starting a background export thread. Each method casts
 * data to its own role's type, so only methods matching the constructor used may be called.
 */
package app.tiles2;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.log.Log2;
import app.settings.MapPreferencesFragment;
import app.tilecache.Tile;
import app.ui2.AreaListFragment;
import app.ui2.ConfigListener;
import app.ui2.ExportResultHandler;
import app.ui2.OrientationLockProgressDialog;
import app.ui2.OsrmRouteThread;
import app.ui2.SettingsLauncher;

import app.paths.AppPaths;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

public final class TileCache implements ConfigListener {

    /**
     * Role tag set by each constructor: 0 tile cache, 5 future set, 4 byte array, 3 file, 2 export
     * listener; only toString reads it.
     */
    public final int kind;
	/**
	 * Meaning depends on role: tile-cache window width, future-set capacity, byte-array read
	 * cursor, file XOR key, or the int passed with the fragment.
	 */
	public int pos;
	public Object data;
	/**
	 * Shared free list of Tile objects, guarded by the TileCache class lock. Every no-arg
	 * construction replaces it with a new empty list, so obtain needs that constructor to have run
	 * first.
	 */
	public static ArrayList pool;

	public TileCache() {
		kind = 0;
		// removeOutside halves this, so the kept window is 10 tiles wide with halfSize 5.
		pos = 10;
		data = new Hashtable<TileKey, Tile>();
		pool = new ArrayList();
	}

	public TileCache(final int size) {
		kind = 5;
		pos = size;
		data = null;
		// With size 0 or less no set is made, and touch then hands back its argument untracked.
		if (pos > 0)
			data = new LinkedHashSet<Future>();
	}

	/** Marks the future as most recent; returns the evicted oldest one, or null if none was evicted. */
	public Future touch(Future future) {
		// Removing and re-adding moves the future to the end of insertion order, so the iterator's
		// first element is the least recently touched. Example: capacity 2 holding A, B; touch(C)
		// gives A, B, C, size 3 > 2, so A is removed and returned.
		if (pos > 0 && future != null) {
			synchronized (((LinkedHashSet<Future>) data)) {
				((LinkedHashSet<Future>) data).remove(future);
				((LinkedHashSet<Future>) data).add(future);
				if (((LinkedHashSet<Future>) data).size() > pos) {
					Iterator iter = ((LinkedHashSet<Future>) data).iterator();
					Future future1 = (Future) iter.next();
					iter.remove();
					return future1;
				}
				return null;
			}
		}
		// Untracked case: the argument itself is returned, not null.
		return future;
	}

    /** Global static method to obtain Tile from pool or create one */
	public static synchronized Tile obtain(String url, final String dirName, final String fileName, int zoom, int x, int y, boolean onFileSystem) {
		Tile tile;
		// The first pooled tile is reset and only then taken out of the pool; if reset throws,
		// that tile stays pooled and a fresh Tile is built instead.
		if (pool.size() > 0) {
			try {
				tile = (Tile)pool.get(0);
				tile.reset(url, dirName, fileName, zoom, x, y, onFileSystem);
				pool.remove(0);
			} catch (Exception exc) {
				tile = new Tile(url, dirName, fileName, zoom, x, y, onFileSystem);
			}
		} else {
			tile = new Tile(url, dirName, fileName, zoom, x, y, onFileSystem);
		}
		return tile;
	}

	public synchronized void moveAllToPool() {
		// Empties the whole map, dropping each tile's bitmap reference and moving the Tile to the
		// pool; it.remove is what allows deletion during the loop.
		Iterator<Map.Entry<TileKey, Tile>> it = ((Hashtable<TileKey,Tile>)data).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TileKey, Tile> entry = it.next();
			Tile tile = entry.getValue();
			if (tile != null && tile.bitmap != null) {
                tile.bitmap = null;
			}
			// Pool writes take the class lock, the same one obtain holds as a static synchronized
			// method.
			synchronized (TileCache.class) {
				pool.add(tile);
			}
			it.remove();
		}
	}

	public synchronized void remove(Tile recentTile) {
		// The key's wrap field comes from tile.inMemory, matching put, so lookups must pass that
		// same flag.
		TileKey key = new TileKey(recentTile.zoom, recentTile.x, recentTile.y, recentTile.inMemory);
       ((Hashtable<TileKey, Tile>) data).remove(key);
	}

	public synchronized Tile get(int zoom, int x, int y, boolean showLoading) {
		Tile tile = null;
		// The last argument fills the key's wrap flag, so a tile stored with inMemory true is
		// found only when showLoading is true.
		TileKey key = new TileKey(zoom, x, y, showLoading);
		// Also locks the map itself, because TileCacheCleaner synchronizes on data rather than on
		// this cache.
		synchronized (((Hashtable<TileKey,Tile>)data)) {
            tile = ((Hashtable<TileKey,Tile>)data).get(key);
		}
		// A stored tile whose own coordinates differ from its key is logged and treated as a miss.
		if (tile != null && (tile.x != x || tile.y != y)) {
			Log2.i("AFTrack-Lite","Cache tile "+x +" " + y +" != "+tile.x + " " + tile.y+" "+tile.sourceName);
			return null;
		}
		return tile;
	}

	public synchronized void put(Tile tile) {
		// Replaces any tile with the same zoom, x, y and inMemory; exceptions, such as from a null
		// tile, are swallowed and leave the map unchanged.
		try {
			TileKey key = new TileKey(tile.zoom, tile.x, tile.y, tile.inMemory);
			((Hashtable<TileKey,Tile>)data).put(key, tile);
		} catch (Exception exc) {
		}
	}

	/** Removes cached tiles outside the area around x/y in a background thread. */
	public void removeOutside(int zoom, int x, int y, boolean wrap) {
		// With width 10 the cleaner keeps columns x-5..x+4 and rows y-5..y+4; the sweep runs
		// asynchronously, so tiles may still be present when this returns.
		int halfSize = pos / 2;
		new TileCacheCleaner(this, x, halfSize, y, zoom, wrap).start();
	}

	/**
	 * Byte-array reader: pos is the read cursor for readShort, readInt, readString, hasRemaining
	 * and the hex dump.
	 */
	public TileCache(final byte[] bytes) {
		kind = 4;
		pos = 0;
		data = null;
		data = bytes;
	}

	/**
	 * The first byte becomes the XOR key in pos, and seek(0) rewinds so readByte starts at that
	 * same first byte, which reads back as 0.
	 */
	public TileCache(final File file) throws IOException {
		kind = 3;
		data = new RandomAccessFile(file, "r");
		pos = ((RandomAccessFile) data).read();
		seek(0L);
	}

	public int readByte() throws IOException {
		// Masking keeps the result in 0..255; for example key 0x5A and stored byte 0x3C give 0x66.
		return (pos ^ ((RandomAccessFile) data).read()) & 0xff;
	}

	public void seek(long position) throws IOException {
		((RandomAccessFile) data).seek(position);
	}

	public short readShort() {
		// Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. Advances pos by two and
		// throws ArrayIndexOutOfBoundsException past the end.
		return (short) ((short) (0xff & ((byte[]) data)[pos++]) | ((0xff & ((byte[]) data)[pos++]) << 8));
	}

	public int readInt() {
		// Little-endian 32-bit: bytes 01 00 00 80 give 0x80000001, a negative int; advances pos by
		// four.
		return 0xff & ((byte[]) data)[pos++] | ((0xff & ((byte[]) data)[pos++]) << 8)
				| ((0xff & ((byte[]) data)[pos++]) << 16)
				| ((0xff & ((byte[]) data)[pos++]) << 24);
	}

	public String toString() {
		switch (kind) {
			case 4: {
				// Dumps the bytes from pos onward as two-digit lowercase hex, each followed by a
				// space; 0x0A becomes "0a ".
				StringBuffer buffer = new StringBuffer();
				for (int i = pos; i < ((byte[]) data).length; i++) {
					String string = Integer.toHexString(0xff & ((byte[]) data)[i]);
					StringBuilder builder = new StringBuilder(string);
					while (builder.length() < 2) {
						builder.insert(0, "0");
					}
					buffer.append(builder.toString());
					buffer.append(" ");
				}
				return buffer.toString();
			}
			default:
				return super.toString();
		}
	}

	public boolean hasRemaining() {
		return pos < ((byte[]) data).length;
	}

	public String readString() {
		StringBuffer buffer = new StringBuffer();
		char r;
		// Maps each byte 0..255 straight to a char until a zero byte, which is consumed but not
		// appended, or the array ends. The do-while always reads one byte, so it throws when no
		// bytes remain.
		do {
			r = (char) (0xff & ((byte[]) data)[pos++]);
			if (r != '\0') {
				buffer.append(r);
			}
		} while (r != '\0' && pos < ((byte[]) data).length);
		return buffer.toString();
	}

	/**
	 * Export-listener role: data holds the fragment and pos the given int.
	 */
	public TileCache(final AreaListFragment fragment, final int i) {
		kind = 2;
		pos = 0;
		data = null;
		data = fragment;
		pos = i;
	}

@Override
public void onReset() {
	((AreaListFragment) data).getActivity().removeDialog(R.layout.file_dialog);
}

@Override
public void applySettings(final String fileName, final boolean bRoute,
		final boolean bCopy, final boolean bObstacle, final boolean withDialog, final int action, final int format) {
		((AreaListFragment) data).getActivity().removeDialog(R.layout.file_dialog);
		// Format codes 0..5 pick an extension; any other code leaves the name as given.
		String extension = null;
		switch (format) {
		case 0:
			extension = ".gpx";
			break;
		case 1:
			extension = ".kml";
			break;
		case 2:
			extension = ".kml.txt";
			break;
		case 3:
			extension = ".ovl";
			break;
		case 4:
			extension = ".igc";
			break;
		case 5:
			extension = ".tcx";
			break;
		default:
			extension = "";
			break;
		}
		final String name = fileName + extension;
		String filePath;
		// On API 29+ with scoped storage, the export directory is a URI from preferences. Its
		// string form is used as a plain path if writable; otherwise the tree URI goes through
		// DocumentFile.
		if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29) {
			Uri exportDir = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
			File folder = new File(exportDir.toString());
			if (folder.canWrite()) {
				filePath = folder.getAbsolutePath()+"/"+name;
			} else {
				DocumentFile folderDoc = DocumentFile
						.fromTreeUri(((AreaListFragment) data).getActivity(), exportDir);
				Objects.toString(folderDoc.getUri());
				folderDoc.canRead();
				folderDoc.canWrite();
				// Without write access the user sees a dialog whose OK button is handled by a
				// SettingsLauncher, and no export starts.
				if (!folderDoc.canWrite()) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							((AreaListFragment) data).getActivity())
							.setIcon(R.drawable.icon)
							.setTitle(R.string.app_name)
							.setMessage(
									((AreaListFragment) data).getString(R.string.no_export_directory))
							.setPositiveButton(R.string.ok, new SettingsLauncher(0, this))
							.setNegativeButton(R.string.cancel, null)
							.create();
					alertDialog.show();
					return;
				}
				// A file of the same name is deleted first, so the new file takes its place.
				DocumentFile file = folderDoc.findFile(name);
				if (file != null) {
					Objects.toString(file.getUri());
					file.canRead();
					file.canWrite();
					file.delete();
				}
				DocumentFile createdFile = DocumentFile.fromTreeUri(AFTrack.getAppContext(),
						exportDir).createFile("", name);
				Objects.toString(createdFile.getUri());
				createdFile.canRead();
				createdFile.canWrite();
				// Here filePath holds a content URI string, not a file-system path.
				filePath = createdFile.getUri().toString();
			}
		} else {
			// The name is appended to exportDir with no separator added.
			filePath = AppPaths.exportDir + name;
		}

		// A non-cancelable progress dialog stays up during the export; the result handler receives
		// it with the path and action.
		final OrientationLockProgressDialog pd = new OrientationLockProgressDialog(
				((AreaListFragment) data).getActivity());
		pd.setMessage(((AreaListFragment) data).getResources().getText(
				R.string.waiting_while_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		
		final ExportResultHandler handler = new ExportResultHandler(this, pd, withDialog, action, filePath, 0);
		// The export runs on its own thread and reports to the handler; this method returns at
		// once.
		new OsrmRouteThread(this, format, filePath, handler, 0).start();
	}
}
