/*
 * Opens every map file in the folder that a multimap path names and renders them together as one
 * map. The constructor cuts the extension off the path to get the folder and lists the map files
 * there. It checks only the first of them before reading the tile size and the label setting, and
 * status stays -1 until a load succeeds. loadMaps opens each map into one MultiMapData, then
 * builds the model, optional hill shading, the label overlay and a DatabaseRenderer over the
 * combined data. The caller must assign tileCache before loadMaps.
 */
package app.maps;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.MapPrefs;

import org.mapsforge.map.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import app.track.MapManager;

import org.mapsforge.map.model.DisplayModel;

import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;

import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import app.tile2.TileCache;
import app.tile2.TileLayerRenderer;
import org.mapsforge.map.reader.header.MapFileInfo;
import app.tile.provider.MultiMapData;
import app.soltanex.MapFile;
import app.log.Log2;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import app.files.FileUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import app.paths.AppPaths;

public final class MultiMapHolder {

	public File file;
	public DocumentFile document;
	public final String path;
	public final String[] mapPaths;

	public Messenger messenger;
	public RenderThemeFuture mapData;
	public MapFileInfo mapInfo;
	public int tileSize = 256;
	public org.mapsforge.map.layer.cache.TileCache tileCache;
	public float scale;
	public DatabaseRenderer renderer;
	public TileLayerRenderer overlay;
	public Model mapEngine;
	public boolean drawLabels;
	public boolean nautilusMode;
	/**
	 * -1 means not loaded or failed; only a successful file-based load in loadMaps sets it to 1.
	 */
	public int status = -1;
	public String[] mapFiles;
	public MultiMapData multiMap;
	public String renderTheme;


 	public MultiMapHolder(Handler messageHandler, String path) {
 		this.nautilusMode = false;
 		final ArrayList<String> filestrings = new ArrayList<String>();
 		// This test runs before the "content:" test, so a path containing this string takes the
 		// file route even if it is a content URI.
 		if(path.contains("gr.talent.nautiluscharts"))
 			this.nautilusMode = true;

 		if(this.nautilusMode) {
			final ArrayList<File> mapfiles = new ArrayList<File>();
			// For example, "/maps/alps.multimap" gives the folder "/maps/alps"; a path with no dot
			// makes lastIndexOf return -1 and substring throws.
			File multimapfile = new File(path.substring(0, path.lastIndexOf('.')));
			if(multimapfile.isDirectory()) {
				// Filter types 0 and 1 accept the same names, so this branch collects the same
				// files as the plain-path branch, in whatever order listFiles returns them.
				mapfiles.addAll(Arrays.asList(multimapfile.listFiles(new MapFileFilter(0))));
				for(File f:mapfiles) {
					filestrings.add(f.getAbsolutePath());
				}
  			}
		} else if(path.startsWith("content:")) {
			// Everything before ".multimap" is taken as the folder's tree URI, so a path without
			// that text makes indexOf return -1 and substring throws. The name check here requires
			// the dot, unlike MapFileFilter.
			Uri sourceTreeUri = Uri.parse(path.substring(0, path.indexOf(".multimap")));
			DocumentFile multimapfolder = FileUtils.getDocumentDir(AFTrack.getAppContext(), sourceTreeUri);
			if(multimapfolder != null && multimapfolder.exists() && multimapfolder.isDirectory()) {
				final ArrayList<DocumentFile> mapfiles = new ArrayList<DocumentFile>();
				for(DocumentFile f:multimapfolder.listFiles()) {
					if(f.isFile() && f.getName().toLowerCase().endsWith(".map"))
						mapfiles.add(f);
				}
				for(DocumentFile f:mapfiles) {
					filestrings.add(f.getUri().toString());
				}
			}
		}
		else {
			final ArrayList<File> mapfiles = new ArrayList<File>();
			File multimapfile = new File(path.substring(0, path.lastIndexOf('.')));
			if(multimapfile.isDirectory()) {
				mapfiles.addAll(Arrays.asList(multimapfile.listFiles(new MapFileFilter(1))));
				for(File f:mapfiles) {
					filestrings.add(f.getAbsolutePath());
				}
			}
		}
 		mapPaths = filestrings.toArray(new String[0]);
		this.path = path;


 		// With no maps found, file, document and messenger stay null.
 		if(mapPaths.length == 0) {
 			status = -1;
 			return;
		}

 		// Only the first map is checked for existence and readability; the others are opened
 		// unchecked in loadMaps.
 		if(path.startsWith("content:")) {
			this.file = null;
			Uri i3011 = Uri.parse(mapPaths[0]);
			document = FileUtils.getDocumentFile(AFTrack.getAppContext(), i3011);

			if (!document.exists() || !document.canRead()) {
				status = -1;
				return;
			}
		}
		else {
			document = null;
			this.file = new File(mapPaths[0]);

			if (!this.file.exists()) {
				status = -1;
				return;
			}
		}

 		if(messageHandler != null)
 			messenger = new Messenger(messageHandler);
		tileSize = MapPrefs.getTileSize(AFTrack.getAppContext());
		 SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
		 drawLabels = prefs.getBoolean("drawmaplabelextra", false);
		scale = 1.0f;
 	}




 	/**
 	 * The first map decides the branch: file when file is set, content when document is set. If
 	 * the constructor returned early, neither branch runs, multiMap stays null and status stays
 	 * -1.
 	 */
 	public void loadMaps() {
 		long time;
 		boolean hillShading;
	 	time = System.currentTimeMillis();
 		if (file != null) {
 			try {
					if (!file.exists())	{
						status = -1;
						return;
					}

			final String language = MapPrefs.getMapLanguage(AFTrack.getAppContext());
			multiMap = new MultiMapData();
			// Each map overwrites mapInfo and mapFiles, so with three maps they hold the third
			// map's values after the loop.
			for(String mapPath:mapPaths) {
					MapFile map = new MapFile(new File(mapPath), language);
					mapInfo = map.getMapFileInfo();
					mapFiles = map.getMapLanguages();
					multiMap.addMapDataStore(map, true, true);
				}
					MapManager.extensions = mapFiles;
					status = 1;
				} catch (Exception e) {
					status = -1;
					return;
				}
		}
				else if (document != null) {
					final String language = MapPrefs.getMapLanguage(AFTrack.getAppContext());
					// This branch never sets status to 1, so maps loaded from content URIs get a
					// renderer but no ready message.
					try {
						multiMap = new MultiMapData();
						for (String mapPath : mapPaths) {
							ContentResolver resolver = AFTrack.getAppContext().getContentResolver();
							FileInputStream inputStream = (FileInputStream) resolver.openInputStream(Uri.parse(mapPath));
							MapFile map = new MapFile(inputStream, language);
							mapInfo = map.getMapFileInfo();
							mapFiles = map.getMapLanguages();
							multiMap.addMapDataStore(map, true, true);
						}
						MapManager.extensions = mapFiles;
					} catch (FileNotFoundException e) {
						// A missing URI ends the loop here, and rendering continues with the maps
						// already added; other exceptions are not caught and propagate out of
						// loadMaps.
						e.printStackTrace();
					}
				}


		HillsRenderConfig hillShading2 = null;


		hillShading = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean("hillshading", false);

			Application app = (Application)AFTrack.getAppContext();
			AndroidGraphicFactory.createInstance(app);

			mapEngine = new Model();

			mapEngine.displayModel.setFixedTileSize(tileSize);
			synchronized (DisplayModel.class) {
				DisplayModel.setDefaultUserScaleFactor(1.0f);
			}
			DisplayModel.setDeviceScaleFactor(1.0f);



			//overlay
			TileCache overlaytilecache = null;
			if(drawLabels) {
				// The overlay cache copies the first-level capacity of tileCache, which must be
				// assigned when drawLabels is on.
				overlaytilecache = new TileCache(tileCache.getCapacityFirstLevel());
			}
			// instantiate hill gen here
					if (hillShading) {
						File hillDir = new File(AppPaths.hillShadingDir);
						// Hill shading needs a readable directory with at least one entry;
						// otherwise hillShading2 stays null.
						if (hillDir.exists() && hillDir.isDirectory() && hillDir.canRead())
							if(hillDir.listFiles().length > 0) {
								DemFolderFS source = new DemFolderFS(hillDir);
								MemoryCachingHgtReaderTileSource provider = new MemoryCachingHgtReaderTileSource(source, new SimpleShadingAlgorithm(), AndroidGraphicFactory.INSTANCE);
								provider.setEnableInterpolationOverlap(true);
								hillShading2 = new HillsRenderConfig(provider);
								hillShading2.indexOnThread();
							}
					}

			// The renderer reads the combined MultiMapData. Its two label flags take opposite
			// values from drawLabels, and the overlay cache is the object the TileLayerRenderer
			// below reads from.
			renderer = new DatabaseRenderer(multiMap, AndroidGraphicFactory.INSTANCE, tileCache, overlaytilecache,
					!drawLabels, drawLabels, hillShading2);
			time = System.currentTimeMillis();
			if(drawLabels) {
				overlay= new TileLayerRenderer(AndroidGraphicFactory.INSTANCE, overlaytilecache);
				overlay.setDisplayModel(mapEngine.displayModel);
			}
			else overlay = null;

			// tell the handler that the maps are ready
			if (status == 1 && messenger != null) {
			Message m = Message.obtain();
			m.what = 3;
			try {
				messenger.send(m);
			} catch (RemoteException e) {
				Log2.i("AFTrack-Lite",e.toString());
			}
		}
 	}
}
