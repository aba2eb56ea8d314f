/*
 * Turns a tap or selection on a map fragment's overlays into a dialog or a map change, with the
 * branch chosen by the fixed type code. dispatch takes an index and the tapped object: it opens
 * chart text in a web view, forwards notes, points the shared current fix at an aircraft or ship
 * before its dialog, or shows a waypoint. select and handleSelection take an id: they open a
 * waypoint, switch the map source, or build the wind and weather dialog. That dialog reads and
 * writes static state on MapFragmentBase, MapManager, WeatherState and LocationRegistry, so the
 * order of those writes matters to other readers.
 */
package app.ui2;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.track.AisTarget;
import app.track.Aircraft;
import app.track.AbstractItem;
import app.track.FlightRecord;
import app.track.MapManager;
import app.track.NavDataManager;
import app.track.OsmNote;
import app.track.Position;
import app.track.ShipInfo;
import app.track.TrackManager;
import app.track.WaypointManager;
import app.track.WindDataManager;
import app.track.Waypoint;
import weather.StationInfo;
import weather.WeatherState;
import app.gps.LocationRegistry;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.log.Log2;
import app.handlers.TaskHandler;
import app.ui.ActionWebViewClient;
import app.files.FileUtils;
import util.StringUtils;
import util.TileMath;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.MapPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Objects;

/**
 * Performs the actions of a map fragment's overlays when one of their objects is selected
 */
public final class MapDialogHandler {
	/**
	 * Owning fragment; every branch reads its activity and calls back into it, and the chart
	 * branch also stores its cache directory on it.
	 */
	public final MapFragmentBase fragment;
	/**
	 * Type code read by all three switches; fixed at construction, so one handler always takes the
	 * same branch.
	 */
	public final int type;

    public MapDialogHandler( MapFragmentBase fragment, int type) {
        super();
        this.type = type;
        this.fragment = fragment;
    }

    /**
     * callbackRef must be of the class the chosen case casts to, or a ClassCastException is
     * thrown; type 1 and any code not listed fall to the default and are handled as waypoints.
     */
    public final void dispatch( int infoPosition, Object callbackRef ) {
        switch (this.type) {
            case 0:
            	this.showWaypointDialog( infoPosition, (Waypoint)callbackRef );
                break;
            case 2: {
                final FlightRecord record = (FlightRecord)callbackRef;
                if (this.fragment.getActivity() != null) {
                    // The cache directory is kept on the fragment so the chart text lookup and the
                    // page's base URL below use the same folder.
                    this.fragment.nvCacheDir = TileMath.getCacheDir(this.fragment.getActivity(), "nvcache");
                    final Dialog dialog = new Dialog(this.fragment.getActivity());
                    dialog.requestWindowFeature(1);
                    final LayoutInflater inflater = (LayoutInflater)this.fragment.getActivity().getApplicationContext()
                            .getSystemService("layout_inflater");
                    String html = null;
                    // The layout's root view must be a LinearLayout for this cast to succeed.
                    final View layout = (LinearLayout)inflater.inflate(R.layout.dialog_show_nvdata, null);
                    final ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);
                    final WebView webView = new WebView(this.fragment.getActivity());
                    // The callsign is the base URL unless the record is of kind 2, where it
                    // becomes a file inside the cache directory.
                    String baseUrl = record.callsign;
                    // Only kind 2 loads any HTML; for other kinds html stays null and the method
                    // returns below without showing the dialog.
                    if (record.kind == 2) {
                        html = NavDataManager.loadChartText(MapManager.getCurrentName(), record.callsign, this.fragment.nvCacheDir);
                        String fileName = record.callsign;
                        // No chart text means no dialog; returning here skips decoding and web
                        // view setup.
                        if (html == null) {
                            return;
                        }
                        try {
                            // URL-decodes the stored name, so "a%20b" becomes "a b"; if decoding
                            // fails, the raw name stays in use.
                            fileName = URLDecoder.decode(fileName, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // keep the undecoded name
                        }
                        // Joining the cache directory with the file name lets relative links and
                        // images in the page resolve against files in the cache.
                        baseUrl = StringUtils.concat(new StringBuilder(), this.fragment.nvCacheDir, fileName);
                        webView.setWebViewClient(new MapWebViewClient(this.fragment));
                        webView.getSettings().setDefaultTextEncodingName("UTF-8");
                    }
                    if (html == null) {
                        return;
                    }
                    webView.loadDataWithBaseURL(StringUtils.concat("file://", baseUrl), html, "text/html", "UTF-8", "about:blank");
                    scrollView.setPadding(10, 2, 10, 10);
                    scrollView.addView(webView);
                    final TextView nameView = (TextView)layout.findViewById(R.id.nvname);
                    nameView.setText(record.icao);
                    // -1 as an ARGB int is 0xFFFFFFFF, opaque white.
                    nameView.setTextColor(-1);
                    ((ImageView)layout.findViewById(R.id.cancel)).setOnClickListener(new DialogClickListener(this.fragment, dialog, 2));
                    webView.getWidth();
                    dialog.setContentView(layout);
                    dialog.show();
                }
                break;
            }
            case 3: {
            	this.fragment.onGeoObjectClicked((OsmNote) callbackRef);
                break;
            }
            case 4: {
                Aircraft aircraft;
                aircraft = (Aircraft)callbackRef;
                // Sets centre type 7, then replaces the global current fix with a new Position
                // labelled by the aircraft's ICAO code before opening its dialog.
                this.fragment.setCenterType( 7 );
                final AbstractItem adsbPos = new Position();
                adsbPos.label = aircraft.icao;
                LocationRegistry.currentFix = adsbPos;
                this.fragment.showNvDataDialog(aircraft);
                break;
            }
            case 5: {
                ShipInfo ship;
                ship = (ShipInfo)callbackRef;
                this.fragment.setCenterType( 7 );
                // Same order as the aircraft case, with an AisTarget labelled by the ship's MMSI
                // as the shared current fix.
                final AbstractItem adsbPos = new AisTarget();
                adsbPos.label = ship.mmsi;
                LocationRegistry.currentFix = adsbPos;
                this.fragment.showAisDialog(ship);
                break;
            }
            default:
            	this.showWaypointDialog( infoPosition, (Waypoint)callbackRef );
                break;
        }
    }

    /**
     * For type 0 this marks the waypoint current by index and hands it to the fragment; every
     * other type builds a plugin data dialog giving distance and bearing to the waypoint from the
     * position in the map settings.
     */
    public final void showWaypointDialog(int index, Waypoint waypoint) {
		switch (this.type) {
			case 0: {
				WaypointManager.setCurrentWaypointByIndex(index);
				this.fragment.showWaypointDialog(index, waypoint);
				break;
			}
			default: {
				final int curWptNo = MapFragmentBase.curWptNo;
				if (this.fragment.getActivity() != null) {
                    (new Message()).what = 5;
                    final FragmentActivity activity = this.fragment.getActivity();
                    final TaskHandler handler = new TaskHandler(this.fragment);
                    final ShipInfo aisTarget = WaitDialog.waypoint;
                    final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
                    final WaitDialog dialog = new WaitDialog(activity);
                    dialog.requestWindowFeature(1);
                    final View layout = inflater.inflate(R.layout.dialog_show_plugin_data, null);
                    layout.setMinimumWidth(200);
                    // The static host activity is set before the dialog is shown, so anything
                    // reading WaitDialog.hostActivity during its lifetime sees this activity.
                    WaitDialog.hostActivity = activity;
                    final int distFormat = GPSPrefs.getDistFormat(activity);
                    final double bearing = TrackManager.bearingBetween(AFTrack.getMapSettings(), waypoint.toRoutePoint());
                    // distanceBetween returns metres, so 2500 m becomes 2.5 km before formatting
                    // in the user's distance unit.
                    final double distKm = TrackManager.distanceBetween(AFTrack.getMapSettings(), waypoint.toRoutePoint()) / 1000.0;
                    final ScrollView s = (ScrollView)layout.findViewById(R.id.scrollView1);
                    // The description is passed through sanitizeMarkup first, then the distance
                    // and bearing lines are added with localized labels.
                    String text = "<html><body>" + sanitizeMarkup(waypoint.description) + "<br/>\n" + activity.getResources().getText(R.string.wpt_dialog_dist) + ": " + GeoFormat.formatDistanceWithUnit(distKm, distFormat) + "<br/>\n" + activity.getResources().getText(R.string.wpt_dialog_bearing) + ": " + GeoFormat.formatBearingDegrees(bearing) + "</body></html>";
                    final WebView webView = new WebView(activity);
                    // Link navigation inside the page is handled by an ActionWebViewClient built
                    // with code 5 and this activity.
                    webView.setWebViewClient(new ActionWebViewClient(5, activity));
                    s.addView(webView);
                    // The page is loaded as UTF-8 text without a base URL.
                    webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
                    ((TextView)layout.findViewById(R.id.nvname)).setText(waypoint.name);
                    ((ImageView)layout.findViewById(R.id.navigate)).setOnClickListener(new ActionClickListener5(waypoint, handler, dialog));
                    ((ImageView) layout.findViewById(R.id.cancel)).setOnClickListener(new ActionClickListener3(2, dialog));
                    dialog.setContentView(layout);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Round-trips the markup through a Spanned, keeping only the markup Html can represent;
     * because of String.valueOf, a null description becomes the text "null".
     */
    private static String sanitizeMarkup(final String markup) {
        return Html.toHtml(Html.fromHtml(String.valueOf(markup)));
    }

    /**
     * Every case calls handleSelection with the same id, so the result is the same whatever the
     * type.
     */
    public final boolean select( Long id ) {
        switch( this.type ) {
            case 7: {
                return handleSelection(id);
            }
            case 8: {
                return handleSelection(id);
            }
            default:
                return handleSelection(id);
        }
    }

    /**
     * Returns false when the id is rejected and true when the selection is consumed; the default
     * branch also ends at the final return true when no waypoint matches.
     */
    public final boolean handleSelection( Long id ) {
        switch( this.type ) {
            default:
                // Negative ids are not waypoints; returning false leaves the selection unconsumed.
                if (id.longValue() < 0L)
                    return false;
                Waypoint wpt = WaypointManager.findWaypointById(id);
                if (wpt != null)
                    this.fragment.showWaypointDialog(-2, wpt);
                break;
            case 7: {
                // Id -2 selects the map source at the current map zoom; any other negative id
                // returns false, and a non-negative id becomes the current online map. Both paths
                // set MapManager.flag first and refresh the fragment afterwards.
                if (id.longValue() == -2L) {
                    AFTrack.mapLoader.getClass();
                    MapManager.flag = true;
                    this.fragment.selectMapSource(MapManager.mapZoom);
                } else {
                    if (id < 0L)
                        return false;

                    AFTrack.mapLoader.getClass();
                    MapManager.flag = true;
                    MapManager.setCurrentMapId(id);
                    this.fragment.selectOnlineMap(id);
                }
                this.fragment.refreshAll();
                return true;
            }
            case 8: {
                if (id < 0L)
                    return false;

                Objects.toString(this.fragment.attachedActivity);
                Objects.toString(this.fragment.getActivity());
                Objects.toString(this.fragment.hostActivity);

                // Without an activity, without a host activity, or while the app is not resumed,
                // no dialog can be shown; true is still returned so the tap counts as handled.
                if (this.fragment.attachedActivity == null && this.fragment.getActivity() == null ||
                        this.fragment.hostActivity == null || AFTrack.resumed == false)
                    return true;
                // With wind use enabled and wind type 3, the fragment's own wind dialog replaces
                // this one.
                if (GPSPrefs.isWindUse(this.fragment.attachedActivity)) {
                    if (MapFragmentBase.windType == 3) {
                        this.fragment.showWindDialog();
                        return true;
                    }
                }
                final int speedUnit = MapPrefs.getWindSpeedUnit(this.fragment.attachedActivity);
                GeoPoint currentWeatherLocation = null;
                // Wind type picks both the sample location and the text shown: types 0, 3 and 4
                // use the map centre, 1 and 2 use the map settings position; types 3 and 4 switch
                // to sensor and grib text. Any other value leaves the location null and shows
                // station weather.
                switch (MapFragmentBase.windType) {
                    case 0:
                        currentWeatherLocation = new GeoPoint(MapFragmentBase.getCenterLocation());
                        MapFragmentBase.showMapOverlay = true;
                        break;
                    case 1:
                        currentWeatherLocation = new GeoPoint(AFTrack.getMapSettings());
                        MapFragmentBase.showMapOverlay = true;
                        break;
                    case 2:
                        currentWeatherLocation = new GeoPoint(AFTrack.getMapSettings());
                        MapFragmentBase.showMapOverlay = true;
                        break;
                    case 3:
                        currentWeatherLocation = new GeoPoint(MapFragmentBase.getCenterLocation());
                        MapFragmentBase.showMapOverlay = false;
                        break;
                    case 4:
                        currentWeatherLocation = new GeoPoint(MapFragmentBase.getCenterLocation());
                        MapFragmentBase.showMapOverlay = false;
                        break;
                    default:
                        MapFragmentBase.showMapOverlay = true;
                        break;
                }

                // If the title feature request or inflation throws, the error is logged and true
                // is returned without a dialog.
                final Dialog dialog = new Dialog(this.fragment.hostActivity);
                View layout;
                try {
                    dialog.requestWindowFeature(1);
                    final LayoutInflater inflater = (LayoutInflater) this.fragment.hostActivity.getApplicationContext()
                            .getSystemService("layout_inflater");
                    layout = inflater.inflate(R.layout.dialog_weather, null);
                    layout.setMinimumWidth(300);
                }
                catch (Exception ex) {
                    Log2.error("MapFragmentBase", "Exception.", ex);
                    return true;
                }
                dialog.setContentView(layout);
                final TextView textWeather = (TextView) layout.findViewById(R.id.textWeather);

                // Station weather from WeatherState; a missing station yields "None" and zero
                // readings rather than an exception.
                if (MapFragmentBase.showMapOverlay) {
                    StringBuilder weatherBuf = new StringBuilder();
                    StationInfo station = WeatherState.current;
                    final int windSpeedUnit = MapPrefs.getWindSpeedUnit(AFTrack.getContext());
                    final long timeDiff = System.currentTimeMillis();
                    station = WeatherState.current;
                    // Age of the reading split into whole hours and the remaining minutes: 150
                    // minutes gives hours 2 and minutes 30, printed later as "2:30". With no
                    // station the timestamp is taken as 0, so the age is measured from the epoch.
                    final long minutes = (timeDiff - (station == null ? 0L : station.timestamp)) / 1000L / 60L % 60L;
                    final long timeDiff2 = System.currentTimeMillis();
                    station = WeatherState.current;
                    final long hours = (timeDiff2 - (station == null ? 0L : station.timestamp)) / 1000L / 60L / 60L;
                    StringBuilder line = new StringBuilder();
                    station = WeatherState.current;
                    line.append(station == null ? "None" : station.description).append("<br/>")
                            .append(GeoFormat.formatTime(WeatherState.getLastUpdate())).append("<br/>");
                    station = WeatherState.current;
                    line.append(station == null ? 0.0F : station.windSpeed).append(" m/s");
                    String s22;
                    // For wind speed unit 3 only the m/s value is shown; other units add a
                    // Beaufort form in parentheses.
                    if (windSpeedUnit == 3) {
                        s22 = "";
                    } else {
                        station = WeatherState.current;
                        s22 = new StringBuilder(" (").append(GeoFormat.formatBeaufortWithUnit(station == null ? 0.0F : station.windSpeed, windSpeedUnit)).append(")").toString();
                    }
                    line.append(s22).append("<br/>");
                    station = WeatherState.current;
                    line.append(station == null ? 0 : station.windDirection).append("°<br/>");
                    station = WeatherState.current;
                    // Temperature is in kelvin and is shifted by 273.15, so 288.15 is shown as
                    // 15.0 with the label from the second entry of the temperature format array.
                    final double kelvin = station == null ? 0.0F : station.temperature;
                    final Resources resources = AFTrack.getContext().getResources();
                    line.append(new StringBuffer().append(GeoFormat.oneDecimalFormat.format(kelvin - 273.15)).append(' ').append(resources.getStringArray(R.array.entryvalues_list_tempformat)[1]).toString()).append("<br/>");
                    station = WeatherState.current;
                    line.append(station == null ? 0.0F : station.pressure).append(" hPa (");
                    station = WeatherState.current;
                    // The parenthesis holds the difference between the station's maximum pressure
                    // and current pressure, followed by the age as hours:minutes.
                    weatherBuf.append(line.append(station == null ? 0.0F : station.maxPressure - station.pressure).append(" hPa ")
                            .append(String.format("%d:%02d", hours, minutes))
                            .append(")<br/>© <a href=\"https://OpenWeatherMap.org\">OpenWeatherMap.org</a><br/>")
                            .toString());

                    // Tile attribution is appended only while the settings screen is open.
                    if (AFTrack.isSettingsOpen) {
                        weatherBuf.append("<br>");
                        weatherBuf.append(TileMath.attribution);
                    }
                    textWeather.setText(Html.fromHtml(weatherBuf.toString()));
                    // Makes the anchors in the weather text clickable.
                    textWeather.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    ((TextView)layout.findViewById(R.id.nvname)).setText("Wind");
                    final StringBuilder sb = new StringBuilder("Sensor ");
                    float sensorSpeed;
                    // A negative target speed is shown as 0.
                    if ((sensorSpeed = AFTrack.getMapSettings().targetSpeed) < 0.0F) {
                        sensorSpeed = 0.0F;
                    }
                    sb.append((int) AFTrack.getMapSettings().targetBearing);
                    sb.append("° ");
                    sb.append(GeoFormat.formatBeaufortWithUnit( sensorSpeed, speedUnit));
                    sb.append("<br/>");
                    // The one-hour average and change lines are added only when the mean direction
                    // is non-zero.
                    if (AFTrack.getGpsTracker().periodicFilter.getMeanDegrees() != 0.0) {
                        sb.append("1h Avg. ");
                        sb.append((int) AFTrack.getGpsTracker().periodicFilter.getMeanDegrees());
                        sb.append("°<br/>");
                        sb.append(String.format("1h Chg. %3.1f", AFTrack.getGpsTracker().periodicFilter.getCircularMeanDegrees()));
                        sb.append("°<br/>");
                    }
                    // 9.9999E24f marks a value missing from the grib data
                    try {
                        // Any exception in the grib lookups below is logged by the catch, and the
                        // text built up to that point is still shown.
                        final PluginWindData windFile = WindDataManager.getWindData(10);
                        if (windFile != null && windFile.bounds.contains(currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude())) {
                            final float[] values = FileUtils.interpolateVector(windFile, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude(), null);
                            float windDir = values[0];
                            if (windDir != 9.9999E24f) {
                                final float windSpeed = values[1];
                                if (windSpeed != 9.9999E24f) {
                                    // Brings the direction into range with one wrap each way: -30
                                    // becomes 330 and 370 becomes 10.
                                    if (windDir < 0.0f) {
                                        windDir += 360.0f;
                                    }
                                    values[0] = windDir;
                                    if (windDir > 360.0f) {
                                        windDir -= 360.0f;
                                    }
                                    values[0] = windDir;
                                    sb.append(String.format("Grib Wind %d° %s", (int)windDir, GeoFormat.formatBeaufortWithUnit(windSpeed, speedUnit)));
                                    // Gusts come from grib field 18 and appear in parentheses
                                    // after the wind speed only when a value is present.
                                    final PluginWindData windFile2 = WindDataManager.getWindData(18);
                                    if (windFile2 != null) {
                                        final float gust = FileUtils.interpolateScalar(windFile2, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                        if (gust != 9.9999E24f) {
                                            sb.append(String.format(" (%s) ", GeoFormat.formatBeaufortWithUnit(gust, speedUnit)));
                                        }
                                    }
                                    sb.append("<br/>");
                                }
                            }
                        }
                        final PluginWindData curFile = WindDataManager.getWindData(11);
                        if (curFile != null && curFile.bounds.contains(MapFragmentBase.getCenterLocation().getLatitude(), MapFragmentBase.getCenterLocation().getLongitude())) {
                            final float[] values = FileUtils.interpolateVector(curFile, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude(), null);
                            final float curDir = values[0];
                            if (curDir != 9.9999E24f) {
                                final float curSpeed = values[1];
                                if (curSpeed != 9.9999E24f) {
                                    // The current direction is turned by 180 degrees before
                                    // wrapping, so 90 becomes 270 and 200 becomes 380, then 20.
                                    // Its speed is formatted with unit 0, not the user's unit.
                                    float windDir2 = curDir + 180.0f;
                                    values[0] = windDir2;
                                    if (windDir2 < 0.0f) {
                                        windDir2 += 360.0f;
                                    }
                                    values[0] = windDir2;
                                    if (windDir2 > 360.0f) {
                                        windDir2 -= 360.0f;
                                    }
                                    values[0] = windDir2;
                                    sb.append(String.format("Grib Current %d° %s<br/>", (int)windDir2, GeoFormat.formatBeaufortWithUnit(curSpeed, 0)));
                                }
                            }
                        }
                        // Coverage is tested at the map centre, while values are sampled at
                        // currentWeatherLocation.
                        final PluginWindData waveFile = WindDataManager.getWindData(12);
                        if (waveFile != null && waveFile.bounds.contains(MapFragmentBase.getCenterLocation().getLatitude(), MapFragmentBase.getCenterLocation().getLongitude())) {
                            float val = FileUtils.interpolateScalar(waveFile, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                            if (val != 9.9999E24f) {
                                if (val < 0.0f) {
                                    val += 360.0f;
                                }
                                // Wave direction wraps like the wind, so 365 is printed as 5.
                                float wVeil = val;
                                if (val > 360.0f) {
                                    wVeil = val - 360.0f;
                                }
                                sb.append(String.format("Grib Wave %d° ", (int)wVeil));
                                final PluginWindData data = WindDataManager.getWindData(13);
                                if (data != null) {
                                    val = FileUtils.interpolateScalar(data, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                    // Locale.US keeps a decimal point in the height whatever the
                                    // device locale.
                                    if (val != 9.9999E24f) sb.append(String.format(Locale.US, "%3.1f m ", val));
                                }
                                final PluginWindData data2 = WindDataManager.getWindData(17);
                                if (data2 != null) {
                                    val = FileUtils.interpolateScalar(data2, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                    if (val != 9.9999E24f) sb.append(String.format(Locale.US, "(%3.1f m) ", val));
                                }
                                final PluginWindData data3 = WindDataManager.getWindData(14);
                                if (data3 != null) {
                                    val = FileUtils.interpolateScalar(data3, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                    // Adding 0.5 before the int cast rounds the period, so 7.6 s
                                    // is printed as 8 s.
                                    if (val != 9.9999E24f) sb.append(String.format(Locale.US, "%d s ", (int)(val + 0.5)));
                                }
                                sb.append("<br/>");
                            }
                        }
                        final PluginWindData swellFile = WindDataManager.getWindData(15);
                        // Swell is the only grib block that checks currentWeatherLocation for null
                        // before sampling.
                        if (swellFile != null && currentWeatherLocation != null) {
                            if (swellFile.bounds.contains(MapFragmentBase.getCenterLocation().getLatitude(), MapFragmentBase.getCenterLocation().getLongitude())) {
                                float val = FileUtils.interpolateScalar(swellFile, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                if (val != 9.9999E24f) {
                                    // Swell direction is turned by 180 degrees, then wrapped: 250
                                    // becomes 430, printed as 70.
                                    if ((val += 180.0f) < 0.0f) {
                                        val += 360.0f;
                                    }
                                    float wVeil = val;
                                    if (val > 360.0f) {
                                        wVeil = val - 360.0f;
                                    }
                                    sb.append(String.format("Grib Swell %d° ", (int)wVeil));
                                    final PluginWindData data4 = WindDataManager.getWindData(16);
                                    if (data4 != null) {
                                        val = FileUtils.interpolateScalar(data4, System.currentTimeMillis(), currentWeatherLocation.getLatitude(), currentWeatherLocation.getLongitude());
                                        if (val != 9.9999E24f) sb.append(String.format(Locale.US, "%3.1f m ", val));
                                    }
                                    sb.append("<br/>");
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log2.error("MapFragmentBase", "Exception.", ex);
                    }
                    // In this branch, links are made clickable only when the attribution is added.
                    if (AFTrack.isSettingsOpen) {
                        sb.append("<br>");
                        sb.append(TileMath.attribution);
                        textWeather.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    textWeather.setText(Html.fromHtml(sb.toString()));
                }
                final RadioGroup rg = (RadioGroup)layout.findViewById(R.id.rg);
                final RadioButton radioButton = (RadioButton) layout.findViewById(R.id.rb1);
                final RadioButton radioButton2 = (RadioButton) layout.findViewById(R.id.rb2);
                final RadioButton radioButton3 = (RadioButton) layout.findViewById(R.id.rb3);
                final RadioButton radioButton4 = (RadioButton) layout.findViewById(R.id.rb4);
                final RadioButton radioButton5 = (RadioButton) layout.findViewById(R.id.rbgrib);
                boolean wfp = false;
                // The grib radio button is hidden unless the plugin package is installed;
                // getPackageInfo throws NameNotFoundException when it is absent, and a saved wind
                // type of 4 then falls back to 3.
                final PackageManager packageManager = this.fragment.hostActivity.getPackageManager();
                try {
                    packageManager.getPackageInfo("de.dortetia.aftrack.overlay.plugin.grib", 1);
                    wfp = true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    wfp = false;
                }
                if (!wfp) {
                    radioButton5.setVisibility(View.GONE);
                    if (MapFragmentBase.windType == 4) {
                        MapFragmentBase.windType = 3;
                    }
                }
                radioButton.setSelected(true);
                // The checked radio button follows the wind type; a value outside 0 to 4 leaves
                // this switch without checking any button.
                switch (MapFragmentBase.windType) {
                    case 0: {
                        rg.check(radioButton.getId());
                        break;
                    }
                    case 1: {
                        rg.check(radioButton2.getId());
                        break;
                    }
                    case 2: {
                        rg.check(radioButton3.getId());
                        break;
                    }
                    case 3: {
                        rg.check(radioButton4.getId());
                        break;
                    }
                    case 4: {
                        rg.check(radioButton5.getId());
                        break;
                    }
                }
                final ImageView imageWind = (ImageView)layout.findViewById(R.id.wind);
                final ImageView imageClose = (ImageView)layout.findViewById(R.id.close);
                // The wind icon gets a listener built with code 3; the close icon's listener
                // receives the radio group, all five buttons and the dialog.
                imageWind.setOnClickListener(new DialogClickListener(this.fragment, dialog, 3));
                imageClose.setOnClickListener(new MapTypeListener(this.fragment, rg, radioButton, radioButton2, radioButton3, radioButton4, radioButton5, dialog));
                // Touches outside the window do not close the dialog; only its own controls
                // dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return true;
            }
        }
        return true;
    }
}
