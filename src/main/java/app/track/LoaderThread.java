/*
 * Runs one of three background loading jobs, chosen by mode. Mode 0 fills AisShipStore.ships from
 * the ships table and then sets shipsEnabled. Mode 1 parses maps.xml in the data directory to pick
 * the map source for mapIndex, then publishes it as MapManager.worldMapSet. Any other mode loads
 * the polar table for RouteCalculator. The single-int constructor always selects mode 1, while the
 * named constructor takes any mode with mapIndex 0. Results are handed over only through static
 * fields of other classes.
 */
package app.track;

import android.database.Cursor;

import app.log.Log2;
import app.tilecache.DrawParams;
import app.tilecache.OsmTileSource;

import app.paths.AppPaths;

import de.dortetia.aftrack.AFTrack;

import app.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import polar.PolarData;
import util.StringUtils;

public final class LoaderThread extends Thread {
	public final int mode;
	public final int mapIndex;

	/**
	 * Map-loading thread: mode is fixed at 1 and the argument becomes the map index, where -1
	 * leaves worldMapSet null.
	 */
	public LoaderThread(int type) {
		mode = 1;
		this.mapIndex = type;
	}

	public LoaderThread(String name, int mode) {
		super(name);
		this.mode = mode;
		this.mapIndex = 0;
	}

	@Override
	public void run() {
		switch (mode) {
		case 0: {
			// Ship loading runs at the lowest thread priority so it yields to other work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

			// Load ship names from database
			Cursor cursor = AisShipStore.database.rawQuery("select mmsi, name, callsign, type, length, width, grp from ships", null);

			// An empty table skips the loop, but shipsEnabled is still set afterward. Column
			// indices are looked up only while still -1, so later runs reuse the cached ones.
			if (cursor.moveToFirst()) {
				if (AisShipStore.mmsiIndex == -1) {
					AisShipStore.mmsiIndex = cursor.getColumnIndex("mmsi");
				}
				if (AisShipStore.nameIndex == -1) {
					AisShipStore.nameIndex = cursor.getColumnIndex("name");
				}
				if (AisShipStore.callsignIndex == -1) {
					AisShipStore.callsignIndex = cursor.getColumnIndex("callsign");
				}
				if (AisShipStore.typeIndex == -1) {
					AisShipStore.typeIndex = cursor.getColumnIndex("type");
				}
				if (AisShipStore.lengthIndex == -1) {
					AisShipStore.lengthIndex = cursor.getColumnIndex("length");
				}
				if (AisShipStore.widthIndex == -1) {
					AisShipStore.widthIndex = cursor.getColumnIndex("width");
				}
				if (AisShipStore.grpIndex == -1) {
					AisShipStore.grpIndex = cursor.getColumnIndex("grp");
				}
				while (!cursor.isAfterLast()) {
					ShipRecord entry = new ShipRecord();

					entry.mmsi = cursor.getString(AisShipStore.mmsiIndex);
					entry.name = cursor.getString(AisShipStore.nameIndex);
					entry.callsign = cursor.getString(AisShipStore.callsignIndex);
					entry.type = cursor.getInt(AisShipStore.typeIndex);
					entry.length = cursor.getInt(AisShipStore.lengthIndex);
					entry.width = cursor.getInt(AisShipStore.widthIndex);
					entry.group = cursor.getInt(AisShipStore.grpIndex);
					// Keyed by mmsi, so a row with a duplicate mmsi replaces the earlier entry and
					// the last row read wins.
					AisShipStore.ships.put(entry.mmsi, entry);
					cursor.moveToNext();
				}
			}
			cursor.close();
			AisShipStore.shipsEnabled = true;
			
			break;
		}
		case 1: {
			MapInfo mapInfo = MapManager.currentMap;
			DrawParams src = null;
			int mapIndex = this.mapIndex;

			// With mapIndex -1 no parse happens and worldMapSet is set to null.
			if (mapIndex != -1) {
				String xmlPath = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "maps.xml");
				File mapFile = new File(xmlPath);

				MapManager.copyAsset(mapFile);
				OsmTileSource defaultSource = new OsmTileSource();
				SAXParserFactory factory = SAXParserFactory.newInstance();
		
				try {
					SAXParser parser = factory.newSAXParser();
		
					// If newSAXParser yields null, the default OSM source is used without reading
					// the file.
					if (parser != null) {
						InputStream fin = new FileInputStream(mapFile);
						try {
							MapSourceXmlHandler handler = new MapSourceXmlHandler(defaultSource, mapIndex);
		
							// src is assigned only after parse returns, so a parse failure caught
							// below leaves src null and worldMapSet becomes null.
							parser.parse(fin, handler);
							src = handler.source;
						} finally {
							fin.close();
						}
					} else {
						src = defaultSource;
					}
				} catch (Exception e) {
					Log2.warn("AFTrack-Lite", "SAXParser: " + e);
				}
			}
			MapManager.worldMapSet = src;
			break;
		}
		default: {
			String polarName = FileUtils.findPolarFile(AFTrack.getAppContext());

			// A null or empty polar file name leaves the polar table untouched.
			if (polarName != null && polarName.length() >= 1) {
				try {
					RouteCalculator.polarTable.load(AppPaths.polarDir + polarName);
					// computeOptimums runs only after a successful load; a NumberFormatException
					// or other non-IO failure from either call is only printed.
					RouteCalculator.polarTable.computeOptimums();
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				} catch (IOException ioe) {
					// Set up a default polar table
					PolarData polar = RouteCalculator.polarTable;
					// When the file cannot be read, the table is filled with zero speeds for winds
					// 5 to 25 in steps of 5 and directions 10 to 360 in steps of 10, giving 5 x 36
					// = 180 entries.
					for (int wind = 5; wind <= 25; wind += 5) {
						for (int direction = 10; direction <= 360; direction += 10) {
							polar.putValue(direction, wind, 0.0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		}
	}
}
