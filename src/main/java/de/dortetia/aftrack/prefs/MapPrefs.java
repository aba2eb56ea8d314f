/*
 * Map settings screen, plus static accessors that other code uses to read and write map values in
 * the default shared preferences. The getters parse stored strings into numbers or codes and fall
 * back to fixed defaults on unusable input; the setters write booleans through EditorApplyHelper.
 * On each resume the activity rebuilds its screen from map_prefs, fills the fallback-map and theme
 * lists and attaches click and change listeners. Results carrying a RESULT_PATH extra come back
 * through onActivityResult, which stores the chosen paths. The multimapSelected flag, set in
 * onResume, decides there which key receives a picked layout file.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.track.MapManager;

import app.settings.EditorApplyHelper;
import app.settings.MapPrefsClickListener;
import app.settings.MapTileSizeChangeListener;
import app.settings.PrefChangeListener;

import app.handlers.DirectoryTask;
import app.normevo.AppUtils;
import app.paths.AppPaths;
import app.files.FileUtils;

public class MapPrefs extends PreferenceActivity {
	/**
	 * Static copy of the scan directory, refreshed from preferences at the end of onResume and
	 * overwritten when a result for request code 106 arrives.
	 */
	public static String scanDir;
	/** Preference key of the map language (getMapLanguage, MapLanguageClickListener). */
	public static final String key = "maplanguage";

	/**
	 * True when the current map's path ends with "multimap". It is set in onResume and read in
	 * onActivityResult to send a chosen layout file to extralayouttheme instead of the general
	 * layout theme.
	 */
	public boolean multimapSelected;

	/**
	 * Reads icon_scale as a string and parses it as a float; a stored value that does not parse,
	 * e.g. "abc", leaves the default 1.
	 */
	public static float getIconScale(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String iconScale = prefs.getString("icon_scale", "1");
		float ret = 1;
		try {
			ret = Float.parseFloat(iconScale);
		} catch (final NumberFormatException nfe) {
		}
		return ret;
	}

	public static String getMapLanguage(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to "en" when no map language is stored; the literal here matches the key
		// constant above.
		return prefs.getString("maplanguage", "en");
	}

	/**
	 * Same parsing and fallback as getIconScale, applied to text_scale.
	 */
	public static float getTextScale(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String textScale = prefs.getString("text_scale", "1");
		float ret = 1;
		try {
			ret = Float.parseFloat(textScale);
		} catch (final NumberFormatException nfe) {
		}
		return ret;
	}

	/**
	 * Maps the stored list index to a pixel size: "1" gives 512, while "0" or any other number,
	 * e.g. "2", gives 256. A string that does not parse also ends at 256.
	 */
	public static int getTileSize(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String tileSize = prefs.getString("mapsforgetilesize", "0");
		try {
			final int ret = Integer.parseInt(tileSize);
			return ret == 1 ? 512 : 256;
		} catch (final NumberFormatException nfe) {
		}
		return 256;
	}

	public static boolean isWindVisible(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("windvisible", false);
	}

	public static String getScanDir(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("scandir", AppPaths.scanDir);
	}

	/**
	 * Compares the stored windspeed label ignoring case and turns it into a unit code: kn 0, mph
	 * 1, km/h 2, m/s 3, Bft 4. An unknown label or a null context gives 3, the same code as m/s.
	 */
	public static int getWindSpeedUnit(final Context context) {
		if (context != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final String windspeed = prefs.getString("windspeed", "m/s");
			if (windspeed.equalsIgnoreCase("kn")) {
				return 0;
			} else if (windspeed.equalsIgnoreCase("mph")) {
				return 1;
			} else if (windspeed.equalsIgnoreCase("km/h")) {
				return 2;
			} else if (windspeed.equalsIgnoreCase("m/s")) {
				return 3;
			} else if (windspeed.equalsIgnoreCase("Bft")) {
				return 4;
			} else {
				return 3;
			}
		}
		return 3;
	}

	/**
	 * Rebuilds the list when it has no values or its value count differs from the number of base
	 * maps. Entry 0 is "None" with value -1, and each base map follows with its zero-based index
	 * as value. For example, maps A and B give entries None, A, B with values -1, 0, 1.
	 */
	public static void fillFallbackMapEntries(final ListPreference fallbackMapList) {
		final ArrayList<String> names = MapManager.baseMaps;
		final CharSequence[] values = fallbackMapList.getEntryValues();
		if (values == null || values.length != names.size()) {
			final String[] myvalues = new String[names.size() + 1];
			final String[] valuesNum = new String[names.size() + 1];
			int i = 0;
			myvalues[i] = "None";
			valuesNum[i++] = Integer.toString(-1);
			for (final String myname : names) {
				myvalues[i] = myname;
				valuesNum[i] = Integer.toString(i - 1);
				i++;
			}

			fallbackMapList.setEntries(myvalues);
			fallbackMapList.setEntryValues(valuesNum);
		}
	}

	/**
	 * Stores the flag under windcloudoverlayvisible; EditorApplyHelper chooses how the edit is
	 * persisted.
	 */
	public static void setWindCloudOverlayVisible(final Context context, final boolean visible) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("windcloudoverlayvisible", visible);
		EditorApplyHelper.applyOrCommit(edit);
	}

	/**
	 * Same pattern as setWindCloudOverlayVisible, for the windgriboverlayvisible key.
	 */
	public static void setWindGribOverlayVisible(final Context context, final boolean visible) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("windgriboverlayvisible", visible);
		EditorApplyHelper.applyOrCommit(edit);
	}

	/**
	 * Dispatches on the request code. Each RESULT_OK branch reads RESULT_PATH from the intent
	 * extras, so it relies on data being present with extras.
	 */
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 106) {
			if (resultCode == RESULT_OK) {
				final String newFilePath = data.getExtras().getString("RESULT_PATH");
				final File newDir = new File(newFilePath);
				// The static field and the scandir preference are updated together, so both hold
				// the chosen directory.
				scanDir = newDir.getPath();
				final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
				edit.putString("scandir", scanDir);
				EditorApplyHelper.applyOrCommit(edit);
			}
		} else if (requestCode == 107 && resultCode == RESULT_OK) {
			/** We are returning from the directory chooser **/
			final String newFilePath = data.getExtras().getString("RESULT_PATH");

			final String[] dirList = new String[1];
			dirList[0] = newFilePath;
			// DirectoryTask is started on the chosen path before the cachedir preference is
			// written.
			new DirectoryTask(null).execute(dirList);

			// Only when external storage is mounted: create the directory if missing, then write a
			// one-byte .nomedia file into it. Write failures are ignored in both branches.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				final File currentDir = new File(newFilePath);
				File nomediaFile;
				if (!currentDir.exists()) {
					currentDir.mkdirs();
					nomediaFile = new File(newFilePath, ".nomedia");
					try (final FileOutputStream outstr = new FileOutputStream(nomediaFile)) {
						outstr.write(0);
					} catch (final IOException e) {
					}
				} else {
					nomediaFile = new File(newFilePath, ".nomedia");
					try (final FileOutputStream outstr = new FileOutputStream(nomediaFile)) {
						outstr.write(0);
					} catch (final IOException e) {
					}
				}
			}

			// cachedir goes through the androidx PreferenceManager, while scandir above uses the
			// framework one. Both return the app's default shared preferences file.
			final SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
			edit.putString("cachedir", newFilePath);
			EditorApplyHelper.applyOrCommit(edit);

		} else if (requestCode == 104 && resultCode == RESULT_OK) {
			final String newFilePath = data.getExtras().getString("RESULT_PATH");
			String layoutPath = null;
			final File dir = new File(newFilePath);
			final Context context = AFTrack.getAppContext();
			// The chosen file's parent folder is stored as layoutimportdir first, so it is
			// remembered even when the theme turns out unchanged below.
			final String newDirName = dir.getParentFile().getPath();
			final SharedPreferences.Editor dirEdit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
			dirEdit.putString("layoutimportdir", newDirName);
			EditorApplyHelper.applyOrCommit(dirEdit);

			// Picking the file that is already set returns early in either branch. r4menu is
			// therefore removed only when the stored theme path actually changes.
			if (this.multimapSelected) {
				final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
				final String extraMultiMap = prefs.getString("extralayouttheme", null);
				if (newFilePath.equals(extraMultiMap)) {
					return;
				}

				final SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
				edit.putString("extralayouttheme", newFilePath);
				EditorApplyHelper.applyOrCommit(edit);
			} else {
				layoutPath = FileUtils.getLayoutTheme(AFTrack.getAppContext());
				if (newFilePath.equals(layoutPath)) {
					return;
				}

				FileUtils.setLayoutTheme(AFTrack.getAppContext(), newFilePath);
			}
			final SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
			localPrefs.edit().remove("r4menu").apply();

		} else if (requestCode == 104 && resultCode == RESULT_CANCELED) {
			// Cancelling the pick while a multimap is current clears extralayouttheme by storing
			// null; without a multimap a cancel changes nothing.
			if (this.multimapSelected) {
				final SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
				edit.putString("extralayouttheme", null);
				EditorApplyHelper.applyOrCommit(edit);
			}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Every context menu registered on this activity is filled from layout_menu, whatever the
	 * view.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.layout_menu, menu);
	}

	/**
	 * The home button closes the screen, and the item is still handed to the superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * For request 102, exactly one granted permission opens the dialog from
	 * AppUtils.createNvDialog. Anything else, including an empty result array, shows the
	 * permission_id toast; other request codes are ignored.
	 */
	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 102: {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppUtils.createNvDialog(this).show();
			} else {
				Toast.makeText(this, R.string.permission_id, Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}

	/**
	 * The screen is built here rather than in onCreate, so the current map, base map list and
	 * layout styles are read again each time the activity comes to the front.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		// Rebuild the preference screen on every resume
		setPreferenceScreen(null);
		// Because the screen was cleared just above, this inflates a new hierarchy instead of
		// merging into the previous one, and every listener below is attached to the new objects.
		addPreferencesFromResource(R.xml.map_prefs);

		final Preference scanDirPref = findPreference("scandir");
		// Each MapPrefsClickListener gets this activity and an index naming its preference: 0
		// scandir, 1 scandirnow, 2 clearcachedir, 3 fallbackmap, 4 layout_select, 5 normevo.
		scanDirPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 0));

		final Preference scanDirNowPref = findPreference("scandirnow");
		scanDirNowPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 1));

		final Preference clearCacheDirPref = findPreference("clearcachedir");
		clearCacheDirPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 2));

		final ListPreference fallbackMapPref = (ListPreference) findPreference("fallbackmap");
		getParent();
		fillFallbackMapEntries(fallbackMapPref);
		fallbackMapPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 3));

		final ListPreference multiThemePref = (ListPreference) findPreference("selecttheme");
		if (multiThemePref != null) {
			// The flag reflects the map open at this resume; with no current map it is false.
			if (MapManager.currentMap != null && MapManager.currentMap.path.endsWith("multimap")) {
				this.multimapSelected = true;
			} else {
				this.multimapSelected = false;
			}
			// The theme list always has two entries, the default layout and the load-layout
			// option, with values "0" and "1" built from their positions.
			final ArrayList<String> listMultiThemes = new ArrayList<String>();
			listMultiThemes.add(getResources().getText(R.string.menu_layout_default).toString());
			listMultiThemes.add(getResources().getText(R.string.menu_layout_load).toString());

			final String entries[] = new String[listMultiThemes.size()];
			int count = 0;
			for (final String name : listMultiThemes) {
				entries[count++] = name;
			}

			final String entryValues[] = new String[listMultiThemes.size()];
			for (int i = 0; i < listMultiThemes.size(); i++) {
				entryValues[i] = Integer.toString(i);
			}

			multiThemePref.setEntries(entries);
			multiThemePref.setEntryValues(entryValues);
		}

		multiThemePref.setOnPreferenceChangeListener(new PrefChangeListener(this, 1));

		final ListPreference textScalePref = (ListPreference) findPreference("text_scale");

		final ListPreference tileSizePref = (ListPreference) findPreference("mapsforgetilesize");
		CharSequence currentTileSize = tileSizePref.getSummary();
		// The current entry is appended to the summary from the XML, e.g. "<summary>: 512".
		// Because the screen is rebuilt on each resume, the suffix never accumulates.
		currentTileSize = currentTileSize + ": " + tileSizePref.getEntry().toString();
		tileSizePref.setSummary(currentTileSize);
		tileSizePref.setOnPreferenceChangeListener(new MapTileSizeChangeListener(this, tileSizePref));

		final Preference layoutSelectPref = findPreference("layout_select");
		// Without loaded layout styles, layout_select gets no listener and is removed from the
		// mapsforge_prefs category instead.
		if (MapManager.layoutStyles != null) {
			layoutSelectPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 4));
		} else {
			final PreferenceCategory catMapsforgePrefs = (PreferenceCategory) findPreference("mapsforge_prefs");
			catMapsforgePrefs.removePreference(layoutSelectPref);
		}

		final PreferenceCategory catMapsforgePrefs = (PreferenceCategory) findPreference("mapsforge_prefs");

		final Preference normevoPref = findPreference("normevo");
		normevoPref.setOnPreferenceClickListener(new MapPrefsClickListener(this, 5));

		final PreferenceCategory catNormeVoPrefs = (PreferenceCategory) findPreference("normevo_prefs");

		// The static scanDir is refreshed last, after the screen and its listeners are in place.
		MapPrefs.scanDir = getScanDir(this);
	}
}
