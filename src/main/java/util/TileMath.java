package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.Log2;
import app.paths.AppPaths;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.ui2.ConfigListener;
import app.ui2.SaveDialogClickListener;
import app.units.WindRange;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.HTTPPrefs;
import app.normevo.AppUtils;

/**
 * Web-Mercator tile and pixel maths, and the app's other shared statics: position entry
 * formats, area and wind vector maths, stored credentials, plugin discovery, geocoding, the
 * export file dialog, tile cache locations and HTTP position posting.
 */
public final class TileMath {

	private static final double EARTH_RADIUS = 6378137.0;
	/** First eccentricity of the WGS84 ellipsoid, used by the Yandex (elliptical) projection. */
	private static final double WGS84_E = 0.0818191908426;

	/** Handler of the open position dialog; what -1 redraws the edited position. */
	public static Handler handler;
	/** Format of the position entry fields: 0 degrees, 1 degrees minutes, 2 d m s, 3 UTM, 4/5 grids. */
	public static int coordFormat;
	/** The Google keyboard is active; entry fields then use the locale decimal separator. */
	public static boolean googleKeyboard;
	/** Name field of the open export file dialog. */
	public static EditText inputField;
	/** Colour of the position status circle: green after a valid position was pushed, red otherwise. */
	public static int statusColor = Color.RED;
	public static double lastLatitude, lastLongitude, lastAltitude;
	/** Attribution of the active online tile source. */
	public static String attribution = "";
	/** Waypoints a plugin sent as JSON ({"wpt":[...]}), null when none. */
	public static String waypointJson;
	public static Object uvOverlay;
	public static org.mapsforge.map.layer.cache.TileCache sharedCache;
	public static android.support.v4.media.session.AppDatabase instance;
	public static android.support.v4.media.session.AppDatabase session;

	private TileMath() {
	}

	/* ------------------------------------------------------------------ tiles */

	/** Fractional tile column of a longitude. */
	public static float toTileXFloat(double longitude, int zoom) {
		return (float) ((longitude + 180.0) / 360.0 * (1 << zoom));
	}

	/** Fractional tile row of a latitude (spherical Mercator). */
	public static float toTileYFloat(double latitude, int zoom) {
		double lat = Math.toRadians(latitude);
		return (float) ((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * (1 << zoom));
	}

	public static int toTileX(double longitude, int zoom) {
		return clampTile((int) Math.floor(toTileXFloat(longitude, zoom)), zoom);
	}

	public static int toTileY(double latitude, int zoom) {
		return clampTile((int) Math.floor(toTileYFloat(latitude, zoom)), zoom);
	}

	/** Fractional tile row in the elliptical Mercator projection Yandex uses. */
	public static float latToTileYYandexExact(double latitude, int zoom) {
		return (float) latToTileYYandexDouble(latitude, zoom);
	}

	private static double latToTileYYandexDouble(double latitude, int zoom) {
		double lat = Math.toRadians(latitude);
		double esin = WGS84_E * Math.sin(lat);
		double y = Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0) * Math.pow((1.0 - esin) / (1.0 + esin), WGS84_E / 2.0));
		return (1.0 - y / Math.PI) / 2.0 * (1 << zoom);
	}

	public static int latToTileYYandex(double latitude, int zoom) {
		return clampTile((int) Math.floor(latToTileYYandexExact(latitude, zoom)), zoom);
	}

	private static int clampTile(int tile, int zoom) {
		return Math.max(0, Math.min((1 << zoom) - 1, tile));
	}

	/** Pixel offset of the longitude inside its tile. */
	public static int toPixelX(double longitude, int zoom, int tileSize) {
		double x = (longitude + 180.0) / 360.0 * (1 << zoom);
		// measured from the tile callers take from the float column, so both agree at a tile edge
		return (int) ((x - Math.floor(toTileXFloat(longitude, zoom))) * tileSize);
	}

	/** Pixel offset of the latitude inside its tile. */
	public static int toPixelY(double latitude, int zoom, int tileSize) {
		double y = yToPixel(latitude, 1L << zoom);
		return (int) ((y - Math.floor(toTileYFloat(latitude, zoom))) * tileSize);
	}

	public static int latToPixelYYandex(double latitude, int zoom, int tileSize) {
		double y = latToTileYYandexDouble(latitude, zoom);
		return (int) ((y - Math.floor(latToTileYYandexExact(latitude, zoom))) * tileSize);
	}

	/** Latitude of the top edge of a tile row. */
	public static double tileToLat(int y, int zoom) {
		double n = Math.PI - 2.0 * Math.PI * y / (1 << zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** Longitude of the left edge of a tile column. */
	public static double tileToLon(int x, int zoom) {
		return x / (double) (1 << zoom) * 360.0 - 180.0;
	}

	/** Side of the whole map in pixels at a zoom level. */
	public static long getMapSize(byte zoom, int tileSize) {
		return (long) tileSize << zoom;
	}

	public static double xToPixel(double longitude, long mapSize) {
		return (longitude + 180.0) / 360.0 * mapSize;
	}

	public static double yToPixel(double latitude, long mapSize) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * mapSize;
	}

	public static double pixelToX(double pixelX, long mapSize) {
		return 360.0 * (pixelX / mapSize - 0.5);
	}

	public static double pixelToY(double pixelY, long mapSize) {
		double y = 0.5 - pixelY / mapSize;
		return 90.0 - 360.0 * Math.atan(Math.exp(-y * 2.0 * Math.PI)) / Math.PI;
	}

	/* ------------------------------------------------------------------ position entry */

	/**
	 * Parses one coordinate of the entry formats 0 to 2: signed degrees, "deg min" or
	 * "deg min sec", with '.' or ',' as decimal mark and an optional N/S/E/W letter.
	 * axis 0 is a latitude, 1 a longitude. Throws NumberFormatException when invalid.
	 */
	public static double parseCoordinate(int axis, String text) {
		String s = text.trim().replace(',', '.').toUpperCase(Locale.ROOT);
		double sign = 1.0;
		if (s.endsWith("S") || s.endsWith("W")) {
			sign = -1.0;
		}
		s = s.replaceAll("[NSEW°'\"]", " ").trim();
		if (s.startsWith("-")) {
			sign = -sign;
			s = s.substring(1).trim();
		}
		String[] parts = s.split("\\s+");
		if (parts.length == 0 || parts.length > 3 || parts[0].length() == 0) {
			throw new NumberFormatException("invalid coordinate: " + text);
		}
		double value = 0.0;
		double unit = 1.0;
		for (String part : parts) {
			value += Double.parseDouble(part) / unit;
			unit *= 60.0;
		}
		if (value > (axis == 0 ? 90.0 : 180.0)) {
			throw new NumberFormatException("coordinate out of range: " + text);
		}
		return sign * value;
	}

	/**
	 * Latitude and longitude as the two entry field texts in the given format. Formats 0 to 2
	 * are signed numbers; with the Google keyboard the locale decimal separator is used.
	 * The other formats are those of GeoFormat.formatLocation (UTM, grids).
	 */
	public static String[] formatCoordinates(double latitude, double longitude, int format, boolean googleKeyboard) {
		if (format >= 3) {
			Location location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			String[] text = GeoFormat.formatLocation(location, format);
			return new String[] { text[0], text[1] };
		}
		DecimalFormatSymbols symbols = googleKeyboard ? DecimalFormatSymbols.getInstance()
				: DecimalFormatSymbols.getInstance(Locale.ROOT);
		return new String[] { formatEntry(latitude, format, symbols), formatEntry(longitude, format, symbols) };
	}

	public static String[] formatCoordinates(int format, double latitude, double longitude) {
		return formatCoordinates(latitude, longitude, format, googleKeyboard);
	}

	private static String formatEntry(double value, int format, DecimalFormatSymbols symbols) {
		String sign = value < 0 ? "-" : "";
		double v = Math.abs(value);
		if (format == 0) {
			return sign + new DecimalFormat("0.000000", symbols).format(v);
		}
		int degrees = (int) v;
		double minutes = (v - degrees) * 60.0;
		if (format == 1) {
			return sign + degrees + " " + new DecimalFormat("00.0000", symbols).format(minutes);
		}
		int wholeMinutes = (int) minutes;
		double seconds = (minutes - wholeMinutes) * 60.0;
		return sign + degrees + " " + new DecimalFormat("00", symbols).format(wholeMinutes) + " "
				+ new DecimalFormat("00.00", symbols).format(seconds);
	}

	/** Degrees as an EXIF rational triple "d/1,m/1,s/1000". */
	public static String formatCoordinate(double degrees) {
		int d = (int) degrees;
		double m = (degrees - d) * 60.0;
		int wholeMinutes = (int) m;
		long s = Math.round((m - wholeMinutes) * 60.0 * 1000.0);
		return d + "/1," + wholeMinutes + "/1," + s + "/1000";
	}

	/* ------------------------------------------------------------------ geometry */

	/**
	 * Area in square metres of the polygon through the points (TrackPoint or GeoPoint), on a
	 * sphere of the WGS84 equatorial radius. The polygon is closed implicitly.
	 */
	public static double computeArea(List<?> points) {
		return computeArea(points, points.size() - 1);
	}

	/** Area of the polygon through points 0 to lastIndex. */
	public static double computeArea(List<?> points, int lastIndex) {
		int n = Math.min(lastIndex + 1, points.size());
		if (n < 3) {
			return 0.0;
		}
		double sum = 0.0;
		for (int i = 0; i < n; i++) {
			double[] p1 = latLon(points.get(i));
			double[] p2 = latLon(points.get((i + 1) % n));
			sum += Math.toRadians(p2[1] - p1[1])
					* (2.0 + Math.sin(Math.toRadians(p1[0])) + Math.sin(Math.toRadians(p2[0])));
		}
		return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2.0);
	}

	private static double[] latLon(Object point) {
		if (point instanceof TrackPoint) {
			return new double[] { ((TrackPoint) point).latitude, ((TrackPoint) point).longitude };
		}
		GeoPoint g = (GeoPoint) point;
		return new double[] { g.getLatitude(), g.getLongitude() };
	}

	/**
	 * True wind from apparent wind: windSpeed (knots) at windAngle (degrees off the bow), boat
	 * speed (knots) and bearing (degrees). out[0] = true wind speed in knots, out[1] = true wind
	 * direction in degrees 0..360, as the wind readers (dock slot, lay lines) take it.
	 */
	public static void destinationPoint(double windSpeed, double windAngle, double boatSpeed, double bearing, double[] out) {
		double angle = Math.toRadians(windAngle);
		double u = windSpeed * Math.cos(angle) - boatSpeed;
		double v = windSpeed * Math.sin(angle);
		out[0] = Math.sqrt(u * u + v * v);
		out[1] = GeoFormat.normalizeDegrees(bearing + Math.toDegrees(Math.atan2(v, u)));
	}

	/** Unit vector of a direction in degrees: out = {cos, sin}. */
	public static void toVector(double degrees, double[] out) {
		out[0] = Math.cos(Math.toRadians(degrees));
		out[1] = Math.sin(Math.toRadians(degrees));
	}

	/** The range widened by delta on both sides. */
	public static WindRange shift(double delta, WindRange range) {
		return new WindRange(range.direction - delta, range.speed + delta);
	}

	/** Rotation of the vector (x, y, 0) about the x axis: y is scaled by cos(degrees). */
	public static void rotateX(double degrees, double[] v) {
		v[1] = v[1] * Math.cos(Math.toRadians(degrees));
	}

	/** Rotation of the vector (x, y, 0) about the y axis: x is scaled by cos(degrees). */
	public static void rotateY(double degrees, double[] v) {
		v[0] = v[0] * Math.cos(Math.toRadians(degrees));
	}

	/** Rotation of the vector in its plane by degrees. */
	public static void rotateZ(double degrees, double[] v) {
		double a = Math.toRadians(degrees);
		double x = v[0] * Math.cos(a) - v[1] * Math.sin(a);
		double y = v[0] * Math.sin(a) + v[1] * Math.cos(a);
		v[0] = x;
		v[1] = y;
	}

	/** Polar (radius, angle in degrees) to cartesian: out = {x, y}. */
	public static void toCartesian(double radius, double degrees, double[] out) {
		out[0] = radius * Math.cos(Math.toRadians(degrees));
		out[1] = radius * Math.sin(Math.toRadians(degrees));
	}

	/** Cartesian to polar: out = {radius, angle in degrees}. */
	public static void toPolar(double x, double y, double[] out) {
		out[0] = Math.hypot(x, y);
		out[1] = Math.toDegrees(Math.atan2(y, x));
	}

	/** Records a pushed position; the status colour shows whether it was a valid position. */
	public static void updatePosition(double latitude, double longitude, double altitude) {
		lastLatitude = latitude;
		lastLongitude = longitude;
		lastAltitude = altitude;
		boolean valid = Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0
				&& !(latitude == 0.0 && longitude == 0.0);
		statusColor = valid ? Color.GREEN : Color.RED;
	}

	public static <T> LinkedList<T> toLinkedList(Collection<T> items) {
		return new LinkedList<T>(items);
	}

	/** A colour after the map's colour filter (an enum NONE, GRAYSCALE, GRAYSCALE_INVERT, INVERT). */
	public static int applyFilter(int color, Enum<?> filter) {
		int a = Color.alpha(color), r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		switch (filter.name()) {
			case "GRAYSCALE": {
				int grey = (int) (0.213f * r + 0.715f * g + 0.072f * b);
				return Color.argb(a, grey, grey, grey);
			}
			case "GRAYSCALE_INVERT": {
				int grey = 255 - (int) (0.213f * r + 0.715f * g + 0.072f * b);
				return Color.argb(a, grey, grey, grey);
			}
			case "INVERT":
				return Color.argb(a, 255 - r, 255 - g, 255 - b);
			default:
				return color;
		}
	}

	/* ------------------------------------------------------------------ stored credentials */

	/** Encoding of a user name or password before it is stored in the preferences. */
	public static String encode(String value) {
		return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** The stored value back in clear text; a value that is not encoded is returned as is. */
	public static String decode(String stored) {
		try {
			return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return stored;
		}
	}

	/**
	 * The password as the GpsGate protocol sends it: reversed, digits mirrored (d -> 9-d) and
	 * letters mirrored in the alphabet with their case swapped; other characters are dropped.
	 * Applying it twice gives the clear text again.
	 */
	public static String encodePassword(String password) {
		StringBuilder b = new StringBuilder();
		for (int i = password.length() - 1; i >= 0; i--) {
			char c = password.charAt(i);
			if (c >= '0' && c <= '9') {
				b.append((char) ('9' - (c - '0')));
			} else if (c >= 'a' && c <= 'z') {
				b.append((char) ('Z' - (c - 'a')));
			} else if (c >= 'A' && c <= 'Z') {
				b.append((char) ('z' - (c - 'A')));
			}
		}
		return b.toString();
	}

	/* ------------------------------------------------------------------ plugins, native lib */

	/** Activities that declare the plugin category, with their intent filters. */
	public static ArrayList<ResolveInfo> queryPlugins(Context context, String category) {
		Intent intent = new Intent();
		intent.addCategory(category);
		return new ArrayList<ResolveInfo>(context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER));
	}

	/** True when the native library "aftrack" is already loaded in this process. */
	public static boolean skipNativeLoad(Context context) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.endsWith("/libaftrack.so")) {
					return true;
				}
			}
		} catch (IOException e) {
			Log2.warn("TileMath", "maps: " + e);
		}
		return false;
	}

	/* ------------------------------------------------------------------ waypoints, SMS, sound */

	/** Stores the plugin waypoints (JSON) and redraws the map. */
	public static void setWaypoints(String json) {
		waypointJson = json;
		AFTrack.refreshMapView();
	}

	/**
	 * Imports a position message as a waypoint. Returns the new waypoint's row id, or -1 when
	 * the text holds no position.
	 */
	public static long addSms(String message, boolean unread) {
		if (WaypointManager.importWaypointFromSms(AFTrack.getAppContext(), "", message)
				&& WaypointManager.currentWaypoint != null) {
			return WaypointManager.currentWaypoint.rowId;
		}
		return -1;
	}

	/** Plays the notification sound once. */
	public static void playSound(Context context) throws IOException {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			player.release();
			throw e;
		}
	}

	/* ------------------------------------------------------------------ tile caches */

	/** Root of the tile caches: the "cachedir" setting, by default AppPaths.cacheDir. */
	public static File getStorageDir(Context context) {
		return new File(PreferenceManager.getDefaultSharedPreferences(context).getString("cachedir", AppPaths.cacheDir));
	}

	/** Path of one cache below the cache root, e.g. "online". */
	public static String getCacheDir(Context context, String name) {
		return new File(getStorageDir(context), name).getAbsolutePath();
	}

	/** Creates the cache directory of the given network mode ("online") below the cache root. */
	public static void setNetworkMode(Context context, String mode) {
		new File(getCacheDir(context, mode)).mkdirs();
	}

	/** Empties the shared rendered-tile cache, so a changed theme or layout is drawn anew. */
	public static void clearCache() {
		if (sharedCache != null) {
			// purge is not synchronized in mapsforge, put and get are: a tile still being rendered broke its iteration
			synchronized (sharedCache) {
				sharedCache.purge();
			}
		}
	}

	/** Hex MD5 of a file. */
	public static String checksum(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md5.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Would rebuild a routing segment from the old file and a server delta. The delta format
	 * belongs to the routing engine, which is not part of this app; the IOException makes the
	 * caller report the failed update.
	 */
	public static void applyDiff(File oldFile, File diffFile, File outFile, btools.routingapp.DownloadService service) throws IOException {
		throw new IOException("segment delta " + diffFile.getName() + " cannot be applied: no delta decoder");
	}

	/* ------------------------------------------------------------------ geocoding */

	public static List<Address> geocode(int maxResults, String query) {
		try {
			return new Geocoder(AFTrack.getAppContext()).getFromLocationName(query, maxResults);
		} catch (IOException | IllegalArgumentException e) {
			Log2.warn("TileMath", "geocode: " + e);
			return new ArrayList<Address>();
		}
	}

	/**
	 * Returns text unchanged at once and looks the address of the position up in the background;
	 * the handler then gets a message whose data holds the address lines under "result".
	 */
	public static String reverseGeocode(final double latitude, final double longitude, String text, final Handler resultHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder result = new StringBuilder();
				try {
					List<Address> list = new Geocoder(AFTrack.getAppContext()).getFromLocation(latitude, longitude, 1);
					if (list != null && !list.isEmpty()) {
						Address address = list.get(0);
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							if (i > 0) {
								result.append('\n');
							}
							result.append(address.getAddressLine(i));
						}
					}
				} catch (IOException | IllegalArgumentException e) {
					Log2.warn("TileMath", "reverse geocode: " + e);
				}
				if (resultHandler != null) {
					Message msg = Message.obtain(resultHandler, 0);
					Bundle data = new Bundle();
					data.putString("result", result.toString());
					msg.setData(data);
					msg.sendToTarget();
				}
			}
		}).start();
		return text;
	}

	/* ------------------------------------------------------------------ export dialog */

	/**
	 * The export file dialog: file name (inputField), with showSelection the choice all / area /
	 * filtered, the share/upload check box and its target (0 share, 1 OSM, 2 Wikiloc, read by every
	 * ExportResultHandler as success and mode), and the file format list. showOptions (bOneFile at
	 * the map export's call) has no widget: no listener reads such a value.
	 * OK passes the choices to listener.applySettings.
	 */
	public static AlertDialog createExportDialog(Activity activity, String title, boolean showSelection, boolean showOptions,
			String fileName, ArrayList<String> formats, ConfigListener listener, int selectedFormat) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(activity);
		inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		inputField.setText(fileName);
		layout.addView(inputField);

		RadioGroup group = new RadioGroup(activity);
		RadioButton all = new RadioButton(activity);
		all.setText("All");
		RadioButton area = new RadioButton(activity);
		area.setText("Area");
		RadioButton filtered = new RadioButton(activity);
		filtered.setText("Filter");
		group.addView(all);
		group.addView(area);
		group.addView(filtered);
		all.setChecked(true);
		layout.addView(group);
		group.setVisibility(showSelection ? LinearLayout.VISIBLE : LinearLayout.GONE);

		CheckBox thin = new CheckBox(activity);
		thin.setText(activity.getString(R.string.share) + " / upload");
		Spinner thinKind = new Spinner(activity);
		thinKind.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item,
				new String[] { activity.getString(R.string.share), activity.getString(R.string.osmupload), "Wikiloc" }));
		layout.addView(thin);
		layout.addView(thinKind);

		Spinner format = new Spinner(activity);
		format.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, formats));
		if (selectedFormat >= 0 && selectedFormat < formats.size()) {
			format.setSelection(selectedFormat);
		}
		layout.addView(format);

		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok,
						new SaveDialogClickListener(listener, all, area, filtered, thin, thinKind, format))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/* ------------------------------------------------------------------ HTTP position */

	/**
	 * Sends the position to the URL of the active HTTP profile ("httpurl") as a GET request in
	 * the background. The parameter names come from the profile ("httpkeylat", "httpkeylon",
	 * "httpkeyalt", "httpkeyspeed", "httpkeybearing", "httpkeytime", "httpkeyid" with the device
	 * id shown under "used_imei", and "httpkeytext" for the comment); "http_with_log" logs the request.
	 */
	public static void sendLocationText(final Context context, final Location location, final String comment) {
		final SharedPreferences profile = HTTPPrefs.getProfilePrefs(context);
		final String base = profile.getString("httpurl", "");
		if (base.length() == 0 || location == null) {
			Log2.showToast(context, "No HTTP URL");
			return;
		}
		final StringBuilder url = new StringBuilder(base);
		char sep = base.indexOf('?') < 0 ? '?' : '&';
		try {
			sep = addParam(url, sep, profile.getString("httpkeylat", "lat"), String.valueOf(location.getLatitude()));
			sep = addParam(url, sep, profile.getString("httpkeylon", "lon"), String.valueOf(location.getLongitude()));
			sep = addParam(url, sep, profile.getString("httpkeyalt", "alt"), String.valueOf(location.getAltitude()));
			sep = addParam(url, sep, profile.getString("httpkeyspeed", "speed"), String.valueOf(location.getSpeed()));
			sep = addParam(url, sep, profile.getString("httpkeybearing", "bearing"), String.valueOf(location.getBearing()));
			sep = addParam(url, sep, profile.getString("httpkeytime", "time"), String.valueOf(location.getTime()));
			sep = addParam(url, sep, profile.getString("httpkeyid", "id"), profile.getString("used_imei", AppUtils.getBuildDeviceId()));
			addParam(url, sep, profile.getString("httpkeytext", ""), comment);
		} catch (UnsupportedEncodingException e) {
			Log2.error("TileMath", "url", e);
			return;
		}
		final boolean withLog = profile.getBoolean("http_with_log", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url.toString()).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					int code = connection.getResponseCode();
					if (withLog) {
						Log2.i("HTTP", url + " -> " + code);
					}
					Log2.showToast(context, code == HttpURLConnection.HTTP_OK ? "Position sent" : "HTTP error " + code);
				} catch (IOException e) {
					Log2.error("HTTP", "send position", e);
					Log2.showToast(context, "HTTP error " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	private static char addParam(StringBuilder url, char sep, String key, String value) throws UnsupportedEncodingException {
		if (key == null || key.length() == 0 || value == null) {
			return sep;
		}
		url.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		return '&';
	}
}
