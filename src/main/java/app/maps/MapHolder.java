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

import engine.MapEngine;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import app.track.MapManager;

import cache.DiskTileCache;

import hillshading.FileSource;
import hillshading.HillShadingLayer;
import hillshading.HillShadingProvider;
import hillshading.HillShadingConfig;

import data.MapData;

import app.tile2.TileCache;
import app.tile2.TileLayerRenderer;
import app.grid.RecordHeader;
import app.soltanex.MapFile;
import app.display2.RenderConfig;
import app.display2.OverdrawLayer;
import app.log.Log2;
import render.MapRenderer;
import files.FileUtils;
import graphics.PathRenderer;
import app.paths.AppPaths;

/**
 * Loads a single map, given as a file path or a content URI, and builds its renderer, optional
 * label overlay and optional hill shading.
 */
public final class MapHolder {

	public final File file;
	public final DocumentFile document;
	
	public Messenger messenger;
	public MapFile mapReader;
	public RecordHeader mapInfo;
	public int tileSize = 256;
	public DiskTileCache renderConfig;
	public float scale;
	public MapRenderer renderer;
	public TileLayerRenderer overlay;
	public MapEngine mapEngine;
	public boolean drawLabels;
	public static MapData sharedMap;
	public String[] mapFiles;


	/**
	 * A path starting with "content:" is opened as a document, anything else as a plain file. If
	 * the target is missing or unreadable the constructor returns early, leaving tileSize at 256,
	 * drawLabels false and scale at 0.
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
			document = FileUtils.getDocumentFile(AFTrack.packageKey(), i3011);

			if (!document.exists() || !document.canRead()) 
				return;
		}
		else {
			document = null;
			this.file = new File(file);
			
			if (!this.file.exists()) 
				return;
			// Only the file branch creates a messenger, so only file-based holders can receive the
			// ready message.
			if(messageHandler != null)
				messenger = new Messenger(messageHandler);
		}
		tileSize = MapPrefs.getTileSize(AFTrack.packageKey());
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(AFTrack.packageKey());
		drawLabels = prefs.getBoolean("drawmaplabelextra", false);
		scale = 1.0f;
		sharedMap = null;

	}

	/**
	 * Any exception is logged and ends the load without the ready message, possibly with some
	 * fields already set.
	 */
	public void loadMap() {
	long start = System.currentTimeMillis();
	try 	
		{
		final String language = MapPrefs.getMapLanguage(AFTrack.packageKey());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.packageKey());
		boolean hillShading = prefs.getBoolean("hillshading", false);

		if (file != null) {
			if (!file.exists())
				return;
			mapReader = new MapFile(file, language);
			mapInfo = mapReader.info.header;
			mapFiles = mapReader.getMapFiles();
		}

		else if (document != null) {
			if (!document.exists())
				return;
			ContentResolver resolver = AFTrack.packageKey().getContentResolver();
			FileInputStream inputStream = (FileInputStream) resolver.openInputStream(document.getUri());
			mapReader = new MapFile(inputStream, language);
			mapInfo = mapReader.info.header;
			mapFiles = mapReader.getMapFiles();
		}

		// This field is static, so the most recently loaded map decides the extensions list.
		MapManager.extensions = mapFiles;



		Application app = (Application)AFTrack.packageKey();
		// Replaces the process-wide renderer instance, so holders loaded earlier share this new
		// one.
		PathRenderer.instance = new PathRenderer(app);
		mapEngine = new MapEngine();
		((OverdrawLayer) mapEngine.overdraw).setOverdrawFactor(2.5);
		// defaultScale and unitScale are static, so this resets scaling for every engine, not just
		// this one.
		synchronized (RenderConfig.class) {
			RenderConfig.defaultScale = 1.0f;
		}
		((RenderConfig) mapEngine.renderConfig).sizeOverride = tileSize;
		((RenderConfig) mapEngine.renderConfig).recalculateSize();
		RenderConfig.unitScale = 1.0f;

		
		//overlay
		TileCache overlaytilecache = null;
		if(drawLabels) {
			overlaytilecache = new TileCache(renderConfig.getStore());
		}
		
		// instantiate hill gen here
		HillShadingLayer hillShading2 = null;
		if(hillShading) {
			File hillDir = new File(AppPaths.hillShadingDir);
			// Hill shading is built only when the preference is on and the directory exists, is
			// readable and holds at least one entry. Otherwise the renderer gets null.
			if (hillDir.exists() && hillDir.isDirectory() && hillDir.canRead()) 
			if(hillDir.listFiles().length > 0) {
				FileSource source = new FileSource(hillDir);
				final HillShadingConfig hillShadingConfig = new HillShadingConfig();
				HillShadingProvider provider = new HillShadingProvider(source, hillShadingConfig, PathRenderer.instance);
				provider.enabled = true;
				hillShading2 = new HillShadingLayer(provider);
				hillShading2.prepare();
			}
		}

		// The two label flags are always opposite. Labels go either into the base tiles or onto
		// the separate overlay.
		renderer = new MapRenderer(mapReader, PathRenderer.instance, 
				renderConfig,overlaytilecache,
				!drawLabels, drawLabels, hillShading2);
		if(drawLabels) {
			overlay= new TileLayerRenderer(PathRenderer.instance, overlaytilecache);
			overlay.setConfig((RenderConfig) mapEngine.renderConfig);
		}
		else overlay = null;
		
		// tell the handler that the map is ready
		if (messenger != null) {
			Message m = Message.obtain();
			// What code 3 marks the map as ready for the receiving handler.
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
	 * All settings stay at their defaults when document is null or unreadable. file is always null
	 * here, so loadMap takes the document branch.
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
			tileSize = MapPrefs.getTileSize(AFTrack.packageKey());
			SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(AFTrack.packageKey());
			drawLabels = prefs.getBoolean("drawmaplabelextra", false);
			scale = 1.0f;
			sharedMap = null;
		}
	}
}
