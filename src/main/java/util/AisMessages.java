package util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListMap;

import app.track.Aircraft;
import app.track.CleanupTask;

/**
 * Store of the aircraft received as ADS-B messages in the SBS-1 (BaseStation) text format,
 * keyed by ICAO address. A timer drops aircraft not heard for a minute (CleanupTask 0), and
 * the handler gets what=1000 after each change.
 */
public final class AisMessages {

	public static final ConcurrentSkipListMap<String, Aircraft> aircraft = new ConcurrentSkipListMap<String, Aircraft>();
	public static Context context;
	public static Handler handler;
	public static Timer timer;

	public AisMessages(Context context, Handler handler) {
		AisMessages.context = context;
		AisMessages.handler = handler;
		aircraft.clear();
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("aircraft-cleanup", true);
		timer.schedule(new CleanupTask(0), 10000L, 10000L);
	}

	/**
	 * Reads one SBS-1 line, e.g. "MSG,3,1,1,4CA2D6,1,2024/01/01,12:00:00.000,2024/01/01,
	 * 12:00:00.000,,37000,,,51.4,-0.5,,,0,0,0,0". Fields: 4 ICAO address, 10 callsign,
	 * 11 altitude (ft), 12 ground speed (kts), 13 track, 14 latitude, 15 longitude.
	 * Empty fields keep the aircraft's previous values; other lines are ignored.
	 */
	public static void parseLine(String line) {
		if (line == null || !line.startsWith("MSG,")) {
			return;
		}
		String[] f = line.split(",", -1);
		if (f.length < 16 || f[4].trim().length() == 0) {
			return;
		}
		String icao = f[4].trim().toUpperCase();
		Aircraft a = aircraft.get(icao);
		if (a == null) {
			a = new Aircraft();
			a.icao = icao;
		}
		try {
			if (f[10].trim().length() > 0) {
				a.flight = f[10].trim();
			}
			if (f[11].trim().length() > 0) {
				a.altitude = (int) Double.parseDouble(f[11].trim());
			}
			if (f[12].trim().length() > 0) {
				a.speed = (int) Double.parseDouble(f[12].trim());
			}
			if (f[13].trim().length() > 0) {
				a.heading = (int) Double.parseDouble(f[13].trim());
			}
			if (f[14].trim().length() > 0 && f[15].trim().length() > 0) {
				a.latitude = Double.parseDouble(f[14].trim());
				a.longitude = Double.parseDouble(f[15].trim());
			}
		} catch (NumberFormatException e) {
			return;
		}
		record(a);
	}

	/** Stores or refreshes an aircraft and tells the handler. */
	public static void record(Aircraft a) {
		a.lastSeen = System.currentTimeMillis();
		aircraft.put(a.icao, a);
		Handler h = handler;
		if (h != null) {
			Message.obtain(h, 1000).sendToTarget();
		}
	}
}
