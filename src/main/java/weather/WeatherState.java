/*
 * Each fetch runs on its own background thread: it builds the query URL, reads the whole response
 * body and hands the parsed JSON to update. update then replaces current with a new StationInfo,
 * copying maxPressure and timestamp forward from the previous one. requestRunning makes calls drop
 * out while a fetch is in progress, and lastUpdate records when an answer was last taken.
 */
package weather;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import app.log.Log2;
import de.dortetia.aftrack.AFTrack;

/**
 * The weather shared by the wind arrow, the weather dialog and the pressure reference of the GPS
 * service. requestWeather fetches the current weather for a position (OpenWeatherMap "weather"
 * JSON; the server is the preference weather_url) on a background thread.
 */
public final class WeatherState {
    public static final String DEFAULT_URL = "https://api.openweathermap.org/data/2.5/weather";

    /**
     * Stays null until the first answer is parsed; after that each answer replaces it with a new
     * object.
     */
    public static StationInfo current;
    public static volatile boolean requestRunning;
    /** Where the wind is shown for: 0 map centre, 1 position, 2 first fix, 3 boat sensors, 4 plugin. */
    public static int windType;
    public static final HashMap<String, Bitmap> iconCache = new HashMap<>();
    /**
     * Changes only after a successful parse, so a failed request leaves the old time in place.
     */
    public static volatile long lastUpdate;

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static void requestWeather(final double lat, final double lon) {
        // A call made during a running request is dropped, not queued, so that call's position is
        // never fetched.
        if (requestRunning) {
            return;
        }
        requestRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(lat, lon);
                } catch (Exception e) {
                    Log2.i("Weather", "weather request failed: " + e.getMessage());
                } finally {
                    // Cleared in finally so that a failed or throwing fetch still allows the next
                    // request.
                    requestRunning = false;
                }
            }
        }, "Weather").start();
    }

    public static void fetch(double lat, double lon) throws Exception {
        Context context = AFTrack.getAppContext();
        // Without an app context the preferences cannot be read, so the default server is used.
        String base = context == null ? DEFAULT_URL
                : PreferenceManager.getDefaultSharedPreferences(context).getString("weather_url", DEFAULT_URL);
        // Locale.US keeps '.' as the decimal mark. For example, lat 52.52 and lon 13.405 on a base
        // without '?' give "?lat=52.52000&lon=13.40500".
        String url = base + (base.indexOf('?') < 0 ? "?" : "&")
                + String.format(Locale.US, "lat=%.5f&lon=%.5f", lat, lon);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "AFTrack");
            // A non-200 reply throws, which requestWeather logs; current keeps its old value.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            update(new JSONObject(body.toString("UTF-8")));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Takes the values of one weather answer; the first answer also sets the trend reference.
     */
    public static void update(JSONObject json) {
        StationInfo info = new StationInfo();
        JSONObject main = json.optJSONObject("main");
        JSONObject wind = json.optJSONObject("wind");
        JSONArray weather = json.optJSONArray("weather");
        if (main != null) {
            info.temperature = main.optDouble("temp", 0.0);
            info.pressure = (float) main.optDouble("pressure", 0.0);
        }
        if (wind != null) {
            info.windSpeed = (float) wind.optDouble("speed", 0.0);
            info.windDirection = wind.optInt("deg", 0);
        }
        // Sections missing from the answer leave their fields at 0, or description at null.
        if (weather != null && weather.length() > 0) {
            info.description = weather.optJSONObject(0).optString("description", "");
        }
        StationInfo previous = current;
        // Only the first answer sets the trend reference. If it reads 1013 and a later answer
        // 1008, that later object holds pressure 1008 and maxPressure 1013.
        if (previous == null) {
            info.maxPressure = info.pressure;
            info.timestamp = System.currentTimeMillis();
        } else {
            info.maxPressure = previous.maxPressure;
            info.timestamp = previous.timestamp;
        }
        current = info;
        lastUpdate = System.currentTimeMillis();
    }
}
