package app.paths;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.dortetia.aftrack.AFTrack_App;

/**
 * The app's directory layout, storage mode, file filters and notification channel ids.
 * All directory strings end with "/", so a file name can be appended directly.
 * With scoped storage (API 29 and up) the data directory lies in the app's external files
 * directory; before that it is AFTrack/ on the shared external storage (DATA_DIRECTORY),
 * which is also where data from older versions is found for migration.
 */
public final class AppPaths {

	/** Shared storage is reached through the storage access framework (document tree/picker). */
	public static boolean scopedStorage = Build.VERSION.SDK_INT >= 29;
	public static boolean debug = false;
	/** Logs are written on external storage when it is mounted, else in the internal files dir. */
	public static boolean useExternalStorage;

	/** Data directory of the versions before scoped storage. */
	public static final String DATA_DIRECTORY =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/AFTrack/";
	public static final String oldDbPath = DATA_DIRECTORY + "aftrack.db";
	/** Default folder for the map scan: the root of the external storage. */
	public static final String scanDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	public static String dataDir;
	public static String newDbPath;
	public static String iconDir;
	public static String mapDir;
	public static String exportDir;
	public static String cacheDir;
	public static String tempDir;
	public static String themeDir;
	public static String hillShadingDir;
	public static String polarDir;
	public static String externalLogDir;
	public static String internalLogDir;
	/** BRouter data: profiles2/, segments4/, modes/. */
	public static String brouterDir;
	public static String profilesDir;
	public static String routePath;
	/** The built-in routing profiles and the working copy of a user-chosen one. */
	public static String boatProfile;
	public static String canoeProfile;
	public static String profileCopy;

	/** Space-separated file extensions; the s57 list starts with a space so it can be appended. */
	public static final String mapExtensions = ".map .mbtiles .sqlitedb .gemf .osz .kap .tif .mpr .kmz";
	public static final String mapImportExtensions = mapExtensions + " .zip";
	public static final String s57Extensions = " .000 .031";

	public static final String alarmChannelId = "aftrack_alarm";
	public static final String silentChannelId = "aftrack_silent";

	static {
		setRoot(AFTrack_App.AppContext);
	}

	/**
	 * Sets all directories from the current storage mode and creates them. The data directory
	 * gets a .nomedia file when it is created here.
	 */
	public static void prepareDirectories() {
		setRoot(AFTrack_App.AppContext);
		File data = new File(dataDir);
		if (!data.exists() && data.mkdirs()) {
			try (FileOutputStream fos = new FileOutputStream(new File(data, ".nomedia"))) {
				fos.write(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (String dir : new String[] { iconDir, mapDir, exportDir, cacheDir, tempDir, themeDir,
				hillShadingDir, polarDir, brouterDir, profilesDir, routePath, externalLogDir }) {
			new File(dir).mkdirs();
		}
	}

	static void setRoot(Context context) {
		File root = null;
		if (scopedStorage && context != null) {
			root = context.getExternalFilesDir(null);
		}
		dataDir = root != null ? root.getAbsolutePath() + "/" : DATA_DIRECTORY;
		useExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		newDbPath = dataDir + "aftrack.db";
		iconDir = dataDir + "icons/";
		mapDir = dataDir + "maps/";
		exportDir = dataDir + "export/";
		cacheDir = dataDir + "cache/";
		tempDir = dataDir + "temp/";
		themeDir = dataDir + "themes/";
		hillShadingDir = dataDir + "hillshading/";
		polarDir = dataDir + "polars/";
		externalLogDir = dataDir + "log/";
		internalLogDir = context != null ? context.getFilesDir().getAbsolutePath() + "/" : externalLogDir;
		brouterDir = dataDir + "brouter/";
		profilesDir = brouterDir + "profiles2/";
		routePath = brouterDir + "tracks/";
		boatProfile = profilesDir + "waterway.brf";
		canoeProfile = profilesDir + "river_canoe.brf";
		profileCopy = profilesDir + "custom.brf";
	}
}
