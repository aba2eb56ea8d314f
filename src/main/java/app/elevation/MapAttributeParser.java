package app.elevation;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import app.log.LocaleContextWrapper;
import app.track.TrackRecorder;
import de.dortetia.aftrack.AFTrack;

/**
 * Small shared helpers: the locale context for attachBaseContext, the app's default
 * preferences, and content URI / query building.
 */
public final class MapAttributeParser {

	private MapAttributeParser() {
	}

	/** A context whose resources use the language lang, e.g. "de" or "pt_BR". */
	public static Context getLocaleResources(String lang, Context context) {
		Locale locale;
		int sep = lang.indexOf('_');
		if (sep > 0) {
			locale = new Locale(lang.substring(0, sep), lang.substring(sep + 1));
		} else {
			locale = new Locale(lang);
		}
		return LocaleContextWrapper.wrap(context, locale);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBooleanPreference(String key, boolean defValue) {
		return prefs(AFTrack.getAppContext()).getBoolean(key, defValue);
	}

	public static String getStringPreference(String key, String defValue) {
		return prefs(AFTrack.getAppContext()).getString(key, defValue);
	}

	public static void saveBooleanPreference(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void saveIntPreference(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static String textOf(EditText editText) {
		return editText.getText().toString();
	}

	public static Uri appendId(Uri uri, long id) {
		return ContentUris.withAppendedId(uri, id);
	}

	/** Sets the query's table and starts its where clause with prefix, e.g. "_id=". */
	public static StringBuilder setTablesAndBuild(SQLiteQueryBuilder queryBuilder, String table, String prefix) {
		queryBuilder.setTables(table);
		return new StringBuilder(prefix);
	}

	/**
	 * (southern bound E6 of the recorder's track - bound) / divisor + offset; with the northern
	 * bound, 2 and the northern bound it is the centre latitude in microdegrees.
	 */
	public static int computeOffset(TrackRecorder recorder, int bound, int divisor, int offset) {
		return (recorder.stats.minLatitudeE6() - bound) / divisor + offset;
	}

	/** The name of an enum constant, e.g. a geometry primitive "AREA". */
	public static String areaTypeName(Enum<?> value) {
		return value.name();
	}
}
