/*
 * Reads an MBTiles file's metadata and tile index to work out a map source's zoom range, bounds in
 * microdegrees, centre, name and attribution, which the MapOverlay getters then return. load is
 * the main entry: it opens MbTilesDatabase, takes bounds from metadata when present or else
 * derives them from the tile range at the top zoom, centres tileCache on the result and closes the
 * database again. openDatabase instead copies the same fields from MapManager.currentMap and
 * leaves the database open until close. setZoom and setCenter rely on the zoom range and tileCache
 * that these calls fill in.
 */
package app.mbtiles;

import util.StringUtils;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.views.MapOverlay;

import java.io.File;
import java.util.ArrayList;

import app.track.MapInfo;
import app.track.MapManager;

import map.projection.MapProjection;
import map.projection.TileProjection;

import app.tilecache.DrawParams;

import app.log.GeoPoint;

import app.files.FileUtils;

public final class MbTilesSource extends MapOverlay {

	public final TileProjection tileCache;
	public MbTilesDatabase database;
	public String path;
	public String name;
	public String attribution;
	public long lastModified;
	public int minZoom;
	public int maxZoom;
	/**
	 * Bounds are held as degrees times one million, truncated to int, so 0.5 degrees is stored as
	 * 500000.
	 */
	public int minLongitude;
	public int minLatitude;
	public int maxLongitude;
	public int maxLatitude;
	public int extentX;
	public int extentY;
	public int viewWidth = 0;
	public int viewHeight = 0;
	public int zoom = 13;
	/**
	 * An int flag: 0 by default and set to 1 only when the metadata type is overlay; isOverlay
	 * returns it unchanged.
	 */
	public int overlay;

	public MbTilesSource() {
		this.path = "/data/local/tmp/None.mbtiles";
		this.attribution = "";
		this.overlay = 0;
		// The projection is built once at the default zoom 13 and is later re-centred rather than
		// replaced.
		this.tileCache = new TileProjection(this.zoom);
	}

	@Override
	public final double getMetersPerPixel() {
		// Reads the value tileCache holds after its last setCenterAndZoom call, so it follows the
		// zoom used there.
		return this.tileCache.metersPerPixel;
	}

	@Override
	public final void draw(Canvas canvas) {

	}

	@Override
	public final void setCenter(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
		// Passes the view size as the centre arguments together with the current zoom.
		this.tileCache.setCenterAndZoom(this.viewWidth, this.viewHeight, this.zoom);
	}

	@Override
	public final void setSize(GeoPoint size) {
		// latE6 is used as the width and lonE6 as the height.
		setCenter(size.latE6, size.lonE6);
	}

	@Override
	public final boolean openDatabase(String path) {
		this.path = path;
		File mbTiles = new File(this.path);
		this.database = new MbTilesDatabase(null, this.path);

		// Fields are copied from the map currently selected in MapManager, mapped as written here;
		// when there is none they keep their previous values.
		MapInfo map = MapManager.currentMap;
		if (map != null) {
			this.minZoom = map.minZoom;
			this.maxZoom = map.maxZoom;
			this.maxLongitude = map.east;
			this.minLongitude = map.west;
			this.minLatitude = map.south;
			this.maxLatitude = map.north;
			this.extentX = map.offsetY;
			this.extentY = map.tileWidth;
			this.name = map.title;
			this.attribution = map.description;
			this.overlay = map.offsetX;
		}
		// Opens with false here, unlike the true used in load; the database stays open until
		// close, and the method returns false in every case.
		this.database.open(false);
		return false;
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final void setViewport(DrawParams p) {

	}

	@Override
	public final void onTileSizeChanged(int w, int h) {
	}

	@Override
	public final void onViewChanged(int w, int h) {

	}

	@Override
	public final int setZoom(int newZoom) {
		// Clamps into the range minZoom to maxZoom: with 5 and 14, a request for 17 gives 14 and 2
		// gives 5. Until load or openDatabase sets the range both are 0, so every request yields
		// 0.
		this.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, newZoom));
		return this.zoom;
	}

	@Override
	public final boolean load(String path) {
		this.path = path;
		TileMetadata meta = null;
		File mbTiles = new File(this.path);
		this.lastModified = mbTiles.lastModified();
		FileUtils.persistUriPermission(AFTrack.getAppContext(), Uri.parse(path));
		this.database = new MbTilesDatabase(null, this.path);
		this.database.open(true);
		try {
			// Metadata versions are tried newest first, 1.2 then 1.1 then 1.0; a failing version
			// only prints its stack trace before the next is tried, so meta stays null if all
			// three fail.
			meta = this.database.readMetadata("1.2");
		} catch (MbTilesException e) {
			e.printStackTrace();
		}
		if (meta == null) {
			try {
				meta = this.database.readMetadata("1.1");
			} catch (MbTilesException e) {
				e.printStackTrace();
			}
		}
		if (meta == null) {
			try {
				meta = this.database.readMetadata("1.0");
			} catch (MbTilesException e) {
				e.printStackTrace();
			}
		}

		boolean valid = false;
		if (meta != null) {
			// Starting at 0 and 20 means an empty level list leaves maxZoom 0 and minZoom 20.
			int zMax = 0;
			int zMin = 20;
			ArrayList<Integer> levels = this.database.getZoomLevels();
			for (Integer level : levels) {
				if (level > zMax) {
					zMax = level;
				}
				if (level < zMin) {
					zMin = level;
				}
			}
			this.minZoom = zMin;
			this.maxZoom = zMax;

			String metaName = meta.name;
			Float[] bounds = meta.bounds;
			if (bounds != null) {
				// bounds is in west, south, east, north order; each float degree is scaled by a
				// million and truncated, so 0.5 becomes 500000.
				this.maxLatitude = ((int) (bounds[3].floatValue() * 1000000.0D));
				this.minLongitude = ((int) (bounds[0].floatValue() * 1000000.0D));
				this.minLatitude = ((int) (bounds[1].floatValue() * 1000000.0D));
				this.maxLongitude = ((int) (bounds[2].floatValue() * 1000000.0D));

				this.extentX = StringUtils.midpoint(this.maxLatitude, this.minLatitude, 2, this.minLatitude);
				this.extentY = StringUtils.midpoint(this.maxLongitude, this.minLongitude, 2, this.minLongitude);

				if (metaName != null) {
					this.name = metaName;
				}
				// Only metadata with bounds counts as valid; without them control falls through to
				// the tile-range path below even when meta was read.
				valid = true;
			}
			if (valid) {
				// A name of My Map, in any case, is replaced by the file name.
				if (metaName != null && metaName.equalsIgnoreCase("My Map")) {
					this.name = mbTiles.getName();
				}
				String metaAttribution = meta.description;
				if (metaAttribution != null) {
					if (metaAttribution.contains("Maperitive")) {
						this.attribution = "OpenStreetMap contributors";
					} else if (metaAttribution.startsWith("(c)")) {
						this.attribution = metaAttribution.substring(3);
					}
					// The NOAA checks run after the rules above and override their attribution; a
					// NOAA publisher also appends the description to the name unless the
					// description already mentions NOAA.
					if (metaAttribution.contains("NOAA")) {
						this.attribution = "NOAA";
						this.name = metaName;
					}
					if (meta.publisher.contains("NOAA")) {
						this.attribution = "NOAA";
						this.name = metaName;
						if (!metaAttribution.contains("NOAA")) {
							this.name = (metaName + " " + metaAttribution);
						}
					}
				} else {
					this.name = metaName;
					this.attribution = "OpenStreetMap contributors";
				}

				// The comparison ignores case, so Overlay and OVERLAY both set the flag.
				if (meta.type.equalsIgnoreCase("overlay")) {
					this.overlay = 1;
				}
				// Centres the projection on the two extents at the highest zoom, then closes and
				// drops the database, so a later close call does nothing.
				this.tileCache.setCenterAndZoom(this.extentX, this.extentY, this.maxZoom);
				this.database.close();
				this.database = null;

				return true;
			}
		}
		// No usable bounds in the metadata: derive them from the tile range at the highest zoom level
		int zMax = 0;
		int zMin = 20;
		ArrayList<Integer> levels = this.database.getZoomLevels();
		for (Integer level : levels) {
			if (level > zMax) {
				zMax = level;
			}
			if (level < zMin) {
				zMin = level;
			}
		}
		this.minZoom = zMin;
		this.maxZoom = zMax;
		// Unlike the metadata path, this path never lets minZoom drop below 2.
		if (zMin < 2) {
			this.minZoom = 2;
		}
		Rect coord = this.database.getTileRange(zMax);
		int minLatTile = coord.top;
		int minLonTile = coord.left;
		int maxLatTile = coord.bottom;
		int maxLonTile = coord.right;
		// MBTiles numbers tile rows from the bottom. This flips the row to top-down numbering, so
		// at zoom 3 row 0 becomes 7.
		// getTileRange keeps rows in left/right and columns in top/bottom, so x takes the column.
		Point sw = new Point(minLatTile, (1 << this.maxZoom) - 1 - minLonTile);
		// The +1 takes the far edge of the last tile rather than its corner, so the whole tile
		// lies inside the bounds: the south edge of the lowest row, the east edge of the last column.
		this.minLatitude = ((int) (FileUtils.tileToLatitude(sw.y + 1, this.maxZoom) * 1000000.0D));
		this.minLongitude = ((int) (FileUtils.tileToLongitude(sw.x, this.maxZoom) * 1000000.0D));
		Point ne = new Point(maxLatTile, (1 << this.maxZoom) - 1 - maxLonTile);
		this.maxLatitude = ((int) (FileUtils.tileToLatitude(ne.y, this.maxZoom) * 1000000.0D));
		this.maxLongitude = ((int) (FileUtils.tileToLongitude(ne.x + 1, this.maxZoom) * 1000000.0D));
		// Swapping keeps maxLatitude >= minLatitude.
		if (this.maxLatitude < this.minLatitude) {
			int tmp = this.maxLatitude;
			this.maxLatitude = this.minLatitude;
			this.minLatitude = tmp;
		}
		this.extentX = StringUtils.midpoint(this.maxLatitude, this.minLatitude, 2, this.minLatitude);
		this.extentY = StringUtils.midpoint(this.maxLongitude, this.minLongitude, 2, this.minLongitude);
		this.attribution = "OpenStreetMap contributors";
		// The file name becomes the name here, and an overlay type then replaces it with the
		// metadata name.
		this.name = mbTiles.getName();
		if ((meta != null) && (meta.type.equalsIgnoreCase("overlay"))) {
			this.overlay = 1;
			this.name = meta.name;
		}
		this.tileCache.setCenterAndZoom(this.extentX, this.extentY, this.maxZoom);
		this.database.close();
		this.database = null;

		// Returns false only when metadata was read and declares the pbf format; when no version
		// could be read meta is null and the result is true.
		return !(meta != null && meta.format.equals("pbf"));
	}

	@Override
	public final void close() {
		// After load the field is already null, so this only closes a database left open by
		// openDatabase; the field itself is not cleared.
		if (this.database != null) {
			this.database.close();
		}
	}

	@Override
	public final int getExtentX() {
		return this.extentX;
	}

	@Override
	public final int getExtentY() {
		return this.extentY;
	}

	@Override
	public final String getAttribution() {
		return this.attribution;
	}

	@Override
	public final long getLastModified() {
		return this.lastModified;
	}

	@Override
	public final String getPath() {
		return this.path;
	}

	@Override
	public final GeoPoint getViewSize() {
		// Builds a new GeoPoint on each call, with the width as the first argument and the height
		// as the second.
		return new GeoPoint(this.viewWidth, this.viewHeight);
	}

	@Override
	public final int getViewWidth() {
		return this.viewWidth;
	}

	@Override
	public final int getViewHeight() {
		return this.viewHeight;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final int getMaxLatitude() {
		return this.maxLatitude;
	}

	@Override
	public final int getMaxLongitude() {
		return this.maxLongitude;
	}

	@Override
	public final int getMaxZoom() {
		return this.maxZoom;
	}

	@Override
	public final int getMinLatitude() {
		return this.minLatitude;
	}

	@Override
	public final int getMinLongitude() {
		return this.minLongitude;
	}

	@Override
	public final int getMinZoom() {
		return this.minZoom;
	}

	@Override
	public final int isOverlay() {
		return this.overlay;
	}

	@Override
	public final MapProjection getCache() {
		// Returns the same TileProjection instance every time, so callers see the centre and zoom
		// last set by load or setCenter.
		return this.tileCache;
	}
}
