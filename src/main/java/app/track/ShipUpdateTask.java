/*
 * Processes one AIS ship report or one display refresh, chosen by the task type. Type 0 opens the
 * ship database and imports group assignments on first use, then starts the loader thread and the
 * cleanup timer. It then merges the report into the ship already held in
 * AisShipStore.pendingShips, or registers a new ship and its map target with LocationRegistry.
 * After a merge it posts a type 1 task to the UI thread. Any type other than 0 re-keys the ship's
 * registry entry under its new distance and refreshes the map.
 */
package app.track;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.gps.LocationRegistry;
import app.log.GeoPoint;
import app.log.Log2;
import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Timer;

public final class ShipUpdateTask implements Runnable {
	/**
	 * 0 merges or registers a report; every other value re-keys the registry entry.
	 */
	public final int taskType;
	public final ShipInfo target;
	
	public ShipUpdateTask(int type, ShipInfo target_) {
		taskType = type;
		target = target_;
	}
	@Override
	public final void run() {
		switch (taskType) {
		case 0:
			// Initialization is skipped once initialized is set, and while a load is in progress
			// this report is dropped rather than queued.
			if (AisShipStore.database == null && !AisShipStore.initialized) {
				if (AisShipStore.loading) {
					return;
				} else {
					AisShipStore.openDatabase();
					if (AisShipStore.database == null) {
						// initialized stays false, so the next task retries opening the database.
						return;
					}
					File grpFile = new File(AppPaths.dataDir, "aisgroup.txt");
					if (grpFile.exists()) {
						// each line holds "mmsi[,group]"; the group defaults to 1
						FileInputStream s = null;
						BufferedReader in;
						SQLiteDatabase db = AisShipStore.database;
						try {
							s = new FileInputStream(grpFile);
							in = new BufferedReader(new InputStreamReader(s));
							String line = in.readLine();
							String grpStr;
							// All group rows share one transaction; setTransactionSuccessful is
							// reached only after the whole file is read, so a read error rolls
							// every row back when the finally block ends the transaction.
							db.beginTransaction();
							while (line != null) {
								// For "123, 4" the mmsi is "123" and the group is 4 after
								// trimming, while "123,x" falls back to 1; the mmsi part itself is
								// not trimmed.
								grpStr = line.split(",")[0];
								int grp;
								if (line.split(",").length > 1) {
									try {
										grp = Integer.valueOf(line.split(",")[1].trim()).intValue();
									} catch (NumberFormatException ne) {
										grp = 1;
									}
								} else {
									grp = 1;
								}
								ContentValues ship = new ContentValues();
								ship.put("grp", grp);
								// An update is tried first and an insert happens only when no row
								// matched, so an mmsi listed twice keeps its last group.
								if (db.update("ships", ship, "mmsi=?", new String[] { grpStr }) == 0L) {
									ship.put("mmsi", grpStr);
									db.insert("ships", null, ship);
								}
								line = in.readLine();
							}
							db.setTransactionSuccessful();
						} catch (FileNotFoundException fe) {
							fe.printStackTrace();
						} catch (IOException ie) {
							ie.printStackTrace();
						} finally {
							db.endTransaction();
							try {
								if (s != null) {
									s.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Without the file, every ship's group is reset to 0.
						AisShipStore.database.execSQL("UPDATE ships SET grp = 0;");
					}
				}
				if (AisShipStore.database != null) {
					AisShipStore.initialized = true;
					new LoaderThread("AISManager-Thread", 0).start();
					// The timer is created only once and runs CleanupTask(1) after 5 seconds, then
					// every 60 seconds.
					if (AisShipStore.cleanupTimer == null) {
						AisShipStore.cleanupTimer = new Timer();
						AisShipStore.cleanupTimer.schedule(
							new CleanupTask(1),
							5000L, 60000L);
					}
				}
			}
			// pendingShips is keyed by mmsi; a hit merges into the known ship and a miss creates a
			// new one.
			ShipInfo existingShip = (ShipInfo) AisShipStore.pendingShips.get(target.mmsi);
			
			if (existingShip != null) {
				// Types 21 and 9 and mmsi values starting with 199 skip the store; types above 4
				// other than 18 go to storeShipInfo and the rest go to loadShipInfo.
				if (target.msgType != 21 && target.msgType != 9 && !target.mmsi.startsWith("199")) {
					if (target.msgType > 4 && target.msgType != 18) {
						AisShipStore.storeShipInfo(target);
					} else {
						AisShipStore.loadShipInfo(target);
					}
				}
				// A field is copied only when the new report carries a value. Empty strings, zero
				// or negative numbers (or zero alone for coordinates and altitude) and -128 for
				// specialManeuver count as absent. A partial report therefore never blanks earlier
				// data, and a reading of exactly 0 leaves the old value in place.
				if (target.shipName.length() > 0) {
					existingShip.shipName = target.shipName;
				}
				if (target.callsign.length() > 0) {
					existingShip.callsign = target.callsign;
				}
				if (target.destination.length() > 0) {
					existingShip.destination = target.destination;
				}
				if (target.imo.length() > 1) {
					existingShip.imo = target.imo.trim();
				}
				if (target.toBow > 0) {
					existingShip.toBow = target.toBow;
				}
				if (target.toStern > 0) {
					existingShip.toStern = target.toStern;
				}
				if (target.toPort > 0) {
					existingShip.toPort = target.toPort;
				}
				if (target.toStarboard > 0) {
					existingShip.toStarboard = target.toStarboard;
				}
				if (target.length > 0) {
					existingShip.length = target.length;
				}
				if (target.width > 0) {
					existingShip.width = target.width;
				}
				if (target.draught > 0) {
					existingShip.draught = target.draught;
				}
				if (target.shipType > 0) {
					existingShip.shipType = target.shipType;
				}
				if (target.msgType > 0) {
					existingShip.msgType = target.msgType;
				}
				if (target.course > 0.0D) {
					existingShip.course = target.course;
				}
				// Above 360 (511) the report carries no heading, e.g. every type 5 report.
				if (target.heading > 0.0D && target.heading <= 360.0D) {
					existingShip.heading = target.heading;
				}
				if (target.latitude != 0.0D) {
					existingShip.latitude = target.latitude;
				}
				if (target.longitude != 0.0D) {
					existingShip.longitude = target.longitude;
				}
				if (target.altitude != 0.0D) {
					existingShip.altitude = target.altitude;
				}
				if (target.navStatus > 0) {
					existingShip.navStatus = target.navStatus;
				}
				if (target.speed > 0.0D) {
					existingShip.speed = target.speed;
				}
				if (target.specialManeuver != -128) {
					existingShip.specialManeuver = target.specialManeuver;
				}
				if (target.timestamp > 0L) {
					existingShip.timestamp = target.timestamp;
				}
				if (target.eta > 0L) {
					existingShip.eta = target.eta;
				}
				if (target.rateOfTurn > 0.0D) {
					existingShip.rateOfTurn = target.rateOfTurn;
				}
				if (target.trueHeading > 0.0D) {
					existingShip.trueHeading = target.trueHeading;
				}
				if (target.weatherInfo.length() > 0) {
					existingShip.weatherInfo = target.weatherInfo;
				}
				// sequence is the only field that is overwritten unconditionally.
				existingShip.sequence = target.sequence;
				
				// The location is rebuilt from the merged coordinates, so minDistance reflects
				// kept values as well as new ones.
				existingShip.location.setLatitude(existingShip.latitude);
				existingShip.location.setLongitude(existingShip.longitude);
				double existingDist = existingShip.location.distanceTo(AFTrack.getMapSettings());
				existingShip.minDistance =
					StringUtils.scaleValue(existingDist, existingDist, existingDist, existingDist, 1852.0);
				// The switch tests the merged msgType. Only types 1, 2, 3, 9, 18 and 19 extend the
				// history and recompute CPA, and a zero latitude skips the history point but not
				// the CPA. The history list's own monitor guards the add because the ship is
				// already in the shared pendingShips map.
				switch (existingShip.msgType) {
					case 1: case 2: case 3: case 9: case 18: case 19:
						if (existingShip.latitude != 0.0D) {
							synchronized (existingShip.history) {
								existingShip.history.add(
									new GeoPoint(existingShip.latitude, existingShip.longitude));
							}
						}
						AisShipStore.computeCpa(existingShip, AFTrack.getMapSettings());
						break;
					default:
						break;
				}
				((AFTrack)AisShipStore.context).runOnUiThread(new ShipUpdateTask(1, existingShip));
			} else {
				// Distance is set first because ais.value below reads minDistance.
				target.location.setLatitude(target.latitude);
				target.location.setLongitude(target.longitude);
				double targetDist = target.location.distanceTo(AFTrack.getMapSettings());
				target.minDistance =
					StringUtils.scaleValue(targetDist, targetDist, targetDist, targetDist, 1852.0);
				// For a new ship, type 8 is also kept out of the store, while the 199 prefix is
				// not checked.
				if (target.msgType != 21 && target.msgType != 9 && target.msgType != 8) {
					if (target.msgType > 4 && target.msgType != 18) {
						AisShipStore.storeShipInfo(target);
					} else {
						AisShipStore.loadShipInfo(target);
					}
				}
				// Once the ship is stored here, the next report with this mmsi takes the merge
				// branch.
				AisShipStore.pendingShips.put(target.mmsi, target);
				// The map entry uses the mmsi as both id and label. Its name follows the message
				// type, and its value holds minDistance, or 0 for type 14.
				AisTarget ais = new AisTarget();
				ais.id = (ais.label = target.mmsi);
				// A type 4 report from mmsi 123 is named "Base Station 123"; type 8 gets a weather
				// name only for data type 11 or 31 and otherwise falls through to the ship name.
				if (target.msgType == 9) {
					ais.shipName = ("Aircraft " + target.mmsi);
				} else if (target.msgType == 4) {
					ais.shipName = ("Base Station " + target.mmsi);
				} else if (target.msgType == 8 && (target.dataType == 11 || target.dataType == 31)) {
					ais.shipName = ("Weather " + target.mmsi);
				} else if (target.msgType == 14) {
					ais.shipName = ("Safety Msg " + target.mmsi);
				} else if (target.msgType == 21) {
					ais.shipName = target.shipName;
					ais.destination = "AtoN";
				} else {
					ais.shipName = target.shipName;
					ais.destination = AisShipStore.navStatusName(target.shipType);
				}
				ais.callsign = target.callsign;
				ais.speed = target.speed;
				ais.data = target;
				if (target.msgType == 14) {
					ais.value = 0.0D;
				} else {
					ais.value = target.minDistance;
				}
				switch (target.msgType) {
					case 1: case 2: case 3: case 9: case 18: case 19:
						if (target.latitude != 0.0D) {
							target.history.add(new GeoPoint(target.latitude, target.longitude));
						}
						AisShipStore.computeCpa(target, AFTrack.getMapSettings());
						break;
					default:
						break;
				}
				// The default branch later finds this entry again by matching the mmsi against the
				// key's name.
				LocationRegistry.register(AisShipStore.context, target.mmsi, ais);
			}
			break;
		default:
			// re-key the registry entry of this ship with its current distance
			NamedValue foundKey = null;
			// Each key holds a distance as well as a name, so the entry is found by a linear scan
			// over names, and the first match wins.
			Iterator<NamedValue> iterator = LocationRegistry.fixesByLocation.keySet().iterator();
			while (iterator.hasNext()) {
				NamedValue key = (NamedValue)iterator.next();
				if (key.name.equals(target.mmsi)) {
					foundKey = key;
					break;
				}
			}
			AisTarget old = null;
			if (foundKey != null) {
				old = (AisTarget)LocationRegistry.fixesByLocation.get(foundKey);
				if (old == null) {
					Log2.i("", "update test " + target.mmsi + " " + LocationRegistry.fixesByLocation.size());
				}
				if (old != null) {
					// Removing the old key before putting a new NamedValue keeps one entry per
					// ship while the distance part of its key changes.
					LocationRegistry.fixesByLocation.remove(foundKey);
					if (target.msgType == 9) {
						old.shipName = ("Aircraft " + target.mmsi);
					} else if (target.msgType == 4) {
						old.shipName = ("Base Station " + target.mmsi);
					} else if (target.msgType == 8 && (target.dataType == 11 || target.dataType == 31)) {
						old.shipName = ("Weather " + target.mmsi);
					} else if (target.msgType == 14) {
						old.shipName = ("Safety Msg " + target.mmsi);
					} else if (target.msgType == 21) {
						old.shipName = target.shipName;
						old.destination = "AtoN";
					} else {
						old.shipName = target.shipName;
						old.destination = AisShipStore.navStatusName(target.shipType);
					}
					// These prefix checks run after the type naming, so names for 970, 972 and 974
					// replace any type-based name.
					if (target.mmsi.startsWith("970")) {
						old.shipName = ("SART " + target.mmsi);
					} else if (target.mmsi.startsWith("972")) {
						old.shipName = ("MOB " + target.mmsi);
					} else if (target.mmsi.startsWith("974")) {
						old.shipName = ("EPIRB " + target.mmsi);
					}
					old.callsign = target.callsign;
					old.speed = target.speed;
					double range = target.minDistance;
					old.value = range;
					// old.label is the mmsi set at registration; it is paired with the fresh range
					// to form the new key.
					LocationRegistry.fixesByLocation.put(new NamedValue(old.label, range), old);
					// The map refreshes only when an entry was re-keyed; a ship without a registry
					// entry is ignored.
					AFTrack.refreshMapView();
				}
			}
			break;
		}
	}
}
