/*
 * Decodes 256x256 tiles of an MPR map file into an RGB_565 bitmap through native functions of the
 * aftrack library. open creates the bitmap and opens the file natively, renderBitmap decodes the
 * tile at an offset and scale unless it matches the cached one, and close frees the bitmap and the
 * native file. Whatever view size is set, the bitmap stays 256x256. A decode that does not return
 * 256*256 pixels leaves the bitmap gray. Static helpers give other code the calibration, the map
 * center and a zoom-1 tile decode.
 */
package de.dortetia.aftrack.map.direct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import app.handlers.TaskHandler;

import java.util.PriorityQueue;

import app.ui.TaskRunnable;

import app.tiles3.CachedTile;
import app.tiles3.RasterImage;

import app.log.Log2;

public class MPRImage extends RasterImage {

    public final Handler callbackHandler;           // handler of the owning activity

    public String filePath = null;
	public int cachedX,cachedY;
	public double cachedScale;

	public int mprOpen = 0;

	public final TaskRunnable tileTask = new TaskRunnable(6, this);

    /**
     * Initial capacity is 49. Without a comparator, the queue orders CachedTile entries by their
     * natural order.
     */
    public final PriorityQueue<CachedTile> tileQueue;    // incoming tile queue
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler mainHandler;        // main thread handler to put tasks in

    public MPRImage( TaskHandler handler ){
    	width = 256;
		height = 256;
		cachedX = -1;
		cachedY = -1;
		cachedScale = -1;
		callbackHandler=handler;
		tileQueue = new PriorityQueue<>(49);
		mainHandler = new Handler(Looper.getMainLooper());
    }

	// true when the native library could not be loaded; open then refuses every file
	public static boolean libraryMissing;

	static {
		try {
			System.loadLibrary("aftrack");
		} catch (UnsatisfiedLinkError e) {
			Log2.i("AFTrack", "load lib error " + e.getMessage());
			libraryMissing = true;
		}
	}

	/**
	 * Decodes one tile at zoom 1 into the caller's bitmap, bypassing both the cache and the
	 * instance bitmap.
	 */
	public static int decodeTile(Bitmap bitmap, int x, int y) {
		return decodeTileRGB(bitmap, x, y, 1);
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Same zoom rule as the other images: scale 0.5 gives -2, and a scale of 1 or more gives 1.
	 * The offsets go to the decoder unchanged, and the result is checked against the fixed 256*256
	 * tile size, not width*height.
	 */
	@Override
	public Bitmap renderBitmap(int x, int y, double scale) {
		int succ=-1;
		if (x == cachedX && y ==  cachedY && scale == cachedScale) {
			return bitmap;
		}
		cachedX = x;
		cachedY = y;
		cachedScale = scale;
		
		int zoom = 1;
		if (scale < 1)
			zoom = (int) (-1.0 / scale);
		succ = decodeTileRGB(bitmap, x, y, zoom);
		if (succ != 256*256) {
			new Canvas(bitmap).drawColor(0xFFCCCCCC);
		}
        return bitmap;
    }

	public static String getCalibration() {
		return getCalibrationMPR();
	}

	public static void setCenter(double x, double y) {
		setMPRCenter(x, y);
	}

	@Override
	public boolean isOpen() {
		return bitmap != null;
	}

	@Override
	public void close() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// closeMPR runs only if openMPR reported 1.
		if (mprOpen == 1) {
			closeMPR();
		}
	}

	@Override
	public boolean open(String filename) {
    	
		filePath = filename;
		if (libraryMissing)
			return false;
		if (width==0 || height==0) {
			width = 256;
			height = 256;
		}
		cachedX = -1;
		cachedY = -1;
		cachedScale = -1;
		try {
		    // The size is fixed at 256x256 whatever width and height are; those two fields only
		    // record the view size.
		    bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (bitmap == null)
			return false;
        new Canvas(bitmap).drawColor(0xFFCCCCCC); // Gray
		mprOpen = openMPR(filePath);

		return mprOpen == 1;

	}

	@Override
	public void setViewSize(int w, int h) {
		// Records the new view size but rebuilds the same 256x256 bitmap, which drops the old
		// bitmap and its decoded content.
		if (w == 0 && h == 0)
			return;
		if (w == width && h == height)
			return;
		width = w;
		height = h;
		// MPR tiles are always 256x256
		bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		if (bitmap == null)
			return;
		new Canvas(bitmap).drawColor(0xFFCCCCCC); // Gray
	}

	private static native int openMPR(String path);

    private static native void doneMPR();

	private static native int decodeTileRGB(Bitmap paramBitmap, int paramInt1, int paramInt2, int paramInt3);

	private static native void closeMPR();

	private static native String getCalibrationMPR();
	
	private static native void setMPRCenter(double x, double y);
	
	private static native long getCenterX();
	
	private static native long getCenterY();

	private static native double[] setTiePoint(long x, long y);

	public static long getCenterX2() {
		return getCenterX();
	}
	
	public static long getCenterY2() {
		return getCenterY();
	}
	
}
