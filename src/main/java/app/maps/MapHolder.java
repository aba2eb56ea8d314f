/*
 * Opens one mapsforge map, given as a file path or a content URI, and builds the model, tile
 * renderer and optional label overlay that draw it. The string constructor resolves the source,
 * then reads the tile size and the label setting from preferences. loadMap then opens the map,
 * sets display scaling and optional hill shading, creates the DatabaseRenderer, and posts a ready
 * message through the messenger. The caller must assign tileCache before loadMap, because the
 * renderer and, with labels on, the overlay cache are built from it.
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
import java.util.ArrayList;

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
import app.soltanex.MapFile;
import app.log.Log2;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import app.files.FileUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import app.paths.AppPaths;

public final class MapHolder {

	public final File file;
	public final DocumentFile document;
	
	public Messenger messenger;
	public MapFile mapReader;
	public MapFileInfo mapInfo;
	public int tileSize = 256;
	public org.mapsforge.map.layer.cache.TileCache tileCache;
	public float scale;
	public DatabaseRenderer renderer;
	public TileLayerRenderer overlay;
	public Model mapEngine;
	public boolean drawLabels;
	/**
	 * Static, so it is shared by every holder; each constructor that passes its checks resets it
	 * to null.
	 */
	public static RenderThemeFuture sharedMap;
	public String[] mapFiles;


	/**
	 * A string starting with "content:" becomes a DocumentFile, and anything else becomes a File.
	 * A missing source returns early, leaving tileSize at 256, drawLabels false and scale at 0.
	 */
	public MapHolder(Handler messageHandler, String file ) 
	{
		final ArrayList<String> filestrings = new ArrayList<String>();
		filestrings.add(file);
		String[] files = new String[filestrings.size()];	
		files = filestrings.toArray(files);	


		if(file.startsWith("content:")) {
			this.file = null;
		
			Uri i3011 = Uri.parse(file);
			document = FileUtils.getDocumentFile(AFTrack.getAppContext(), i3011);

			if (!document.exists() || !document.canRead()) 
				return;
		}
		else {
			document = null;
			this.file = new File(file);
			
			if (!this.file.exists()) 
				return;
			// Only the file branch creates a messenger, so a map opened from a content URI never
			// posts the ready message from loadMap.
			if(messageHandler != null)
				messenger = new Messenger(messageHandler);
		}
		tileSize = MapPrefs.getTileSize(AFTrack.getAppContext());
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
		drawLabels = prefs.getBoolean("drawmaplabelextra", false);
		scale = 1.0f;
		sharedMap = null;

	}

	public void loadMap() {
	long start = System.currentTimeMillis();
	// Any failure in the body, such as an unreadable map or an unset tileCache, is logged by the
	// catch below. Fields assigned before the failure keep their values, and no ready message is
	// sent.
	try 	
		{
		final String language = MapPrefs.getMapLanguage(AFTrack.getAppContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
		boolean hillShading = prefs.getBoolean("hillshading", false);

		if (file != null) {
			if (!file.exists())
				return;
			mapReader = new MapFile(file, language);
			mapInfo = mapReader.getMapFileInfo();
			mapFiles = mapReader.getMapLanguages();
		}

		else if (document != null) {
			if (!document.exists())
				return;
			ContentResolver resolver = AFTrack.getAppContext().getContentResolver();
			// The resolver's stream is cast to FileInputStream; a stream of another type throws
			// ClassCastException, which the outer catch logs.
			FileInputStream inputStream = (FileInputStream) resolver.openInputStream(document.getUri());
			mapReader = new MapFile(inputStream, language);
			mapInfo = mapReader.getMapFileInfo();
			mapFiles = mapReader.getMapLanguages();
		}

		// Publishes the map's language list in a static MapManager field, so the most recently
		// loaded holder sets it for all readers.
		MapManager.extensions = mapFiles;



		Application app = (Application)AFTrack.getAppContext();
		AndroidGraphicFactory.createInstance(app);
		mapEngine = new Model();
		mapEngine.frameBufferModel.setOverdrawFactor(2.5);
		// Both scale factors are static in DisplayModel, so setting them to 1.0 affects every
		// display model in the process, not only mapEngine's.
		synchronized (DisplayModel.class) {
			DisplayModel.setDefaultUserScaleFactor(1.0f);
		}
		mapEngine.displayModel.setFixedTileSize(tileSize);
		DisplayModel.setDeviceScaleFactor(1.0f);

		
		//overlay
		TileCache overlaytilecache = null;
		if(drawLabels) {
			// The overlay cache copies the first-level capacity of tileCache, so tileCache must
			// already be assigned here.
			overlaytilecache = new TileCache(tileCache.getCapacityFirstLevel());
		}
		
		// instantiate hill gen here
		HillsRenderConfig hillShading2 = null;
		if(hillShading) {
			File hillDir = new File(AppPaths.hillShadingDir);
			// Hill shading is built only for an existing, readable directory with at least one
			// entry; otherwise hillShading2 stays null and the renderer gets no relief.
			if (hillDir.exists() && hillDir.isDirectory() && hillDir.canRead()) 
			if(hillDir.listFiles().length > 0) {
				DemFolderFS source = new DemFolderFS(hillDir);
				final SimpleShadingAlgorithm hillShadingConfig = new SimpleShadingAlgorithm();
				MemoryCachingHgtReaderTileSource provider = new MemoryCachingHgtReaderTileSource(source, hillShadingConfig, AndroidGraphicFactory.INSTANCE);
				provider.setEnableInterpolationOverlap(true);
				hillShading2 = new HillsRenderConfig(provider);
				hillShading2.indexOnThread();
			}
		}

		// The two label flags always take opposite values from drawLabels, and the overlay cache
		// passed here is the same object the TileLayerRenderer below reads from.
		renderer = new DatabaseRenderer(mapReader, AndroidGraphicFactory.INSTANCE, 
				tileCache,overlaytilecache,
				!drawLabels, drawLabels, hillShading2);
		if(drawLabels) {
			overlay= new TileLayerRenderer(AndroidGraphicFactory.INSTANCE, overlaytilecache);
			overlay.setDisplayModel(mapEngine.displayModel);
		}
		else overlay = null;
		
		// tell the handler that the map is ready
		if (messenger != null) {
			Message m = Message.obtain();
			// Code 3 tells the handler the map is ready; reaching this point means every earlier
			// step finished without an exception.
			m.what = 3;
			try {
				messenger.send(m);
			} catch (RemoteException e) {
				Log2.i("AFTrack-Lite",e.toString());
			}
		}
	}
	catch(Exception e) { Log2.i("MapsForge060Holder", " "+e.getMessage()); return;}
	
}

	/**
	 * Builds from an already resolved DocumentFile. When it is null or unreadable, only file and
	 * document are assigned, so messenger stays null and tileSize keeps 256.
	 */
	public MapHolder(DocumentFile document, Handler messageHandler)
	{
		this.file = null;
		this.document = document;
		if (document != null && document.canRead()) {
			final ArrayList<String> filestrings = new ArrayList<String>();
			filestrings.add(document.getUri().toString());
			String[] files = new String[filestrings.size()];
			files = filestrings.toArray(files);
			if(messageHandler != null)
				messenger = new Messenger(messageHandler);
			tileSize = MapPrefs.getTileSize(AFTrack.getAppContext());
			SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
			drawLabels = prefs.getBoolean("drawmaplabelextra", false);
			scale = 1.0f;
			sharedMap = null;
		}
	}
}
