/*
 * Renders parts of a BSB chart file into a reusable RGB_565 bitmap through native functions of the
 * aftrack library, naming the chart by an integer handle. open creates the bitmap and opens the
 * file natively, and setViewSize resizes the bitmap. renderBitmap draws the area at a given offset
 * and scale, and close frees both the bitmap and the native chart. The last x, y and scale are
 * cached so that a repeated render returns the existing bitmap; open and every size change reset
 * them to -1. When the native render does not fill every pixel, the bitmap is painted gray
 * instead.
 */
package de.dortetia.aftrack.map.direct;

import util.TileMath;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;

import app.tiles3.RasterImage;

import app.log.Log2;

public class BSB3Image extends RasterImage {

    // true when the native library could not be loaded
    public static boolean libraryLoaded;

	static {
        // skipNativeLoad can skip loading here. If loadLibrary fails, a second attempt loads
        // libaftrack.so from the lib folder beside the files directory. libraryLoaded becomes true
        // only when that attempt also fails, and open and initNvc then refuse to work.
        try {
            if (!TileMath.skipNativeLoad(AFTrack.getAppContext()))
                System.loadLibrary("aftrack");
            libraryLoaded = false;
        } catch (java.lang.UnsatisfiedLinkError ule) {
			ContextWrapper cw = new ContextWrapper(AFTrack.getAppContext());
			String dest = cw.getFilesDir().getParentFile().getPath() + "/lib/libaftrack.so";
			Log2.i("AFTrack", "load lib error " + AFTrack.getAppContext().getApplicationInfo().dataDir);
			try {
                System.load(dest);
				libraryLoaded = false;
			} catch (java.lang.UnsatisfiedLinkError ule2) {
				Log2.error("AFTrack", "load lib error " + dest, ule2);
				Toast.makeText(AFTrack.getAppContext(), "Load lib problem", Toast.LENGTH_LONG).show();
				libraryLoaded = true;
			}
        }
    }

	/**
	 * Render target reused by every call. After an allocation failure it is replaced by a 1x1
	 * bitmap.
	 */
	public Bitmap bitmap = null;
    public int width, height;
	public String filePath = null;
    public int lastX, lastY;
    public double lastScale;
	/**
	 * Identifies this chart in every native call.
	 */
	public int handle;
	/**
	 * openStatus is 1 only after openBSB succeeded, and close uses it to decide whether closeBSB
	 * is needed. isEap is passed to the renderer as 0 or 1.
	 */
	public int openStatus = 0, isEap = 0;

    /**
     * Used only by getInstance. width and height stay 0 here, and open replaces them with 256.
     */
    private BSB3Image() {
    }

    public BSB3Image(int i) {
        this.width = 256;
        this.height = 256;
        this.lastX = -1;
        this.lastY = -1;
        this.lastScale = -1.0d;
        this.handle = i;
	}
	
	public static BSB3Image instance = null;

	/**
	 * Lazily builds one shared image, whose handle is 0.
	 */
	public static BSB3Image getInstance() {
		if (instance == null)
			instance = new BSB3Image();
		return instance;
	}
	
    @Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public Bitmap cropScaled(Rect paramRect, float paramFloat) {
		return renderBitmap(paramRect.left, paramRect.top, paramFloat);
    }

    /**
     * Zoom is 1 for a scale of 1 or more. Below 1 it is the negated reciprocal: scale 0.5 gives -2
     * and 0.25 gives -4. The offsets are negated before the native call, and a return value other
     * than width*height pixels is treated as a failed render.
     */
    @Override
    public Bitmap renderBitmap(int x, int y, double scale) {
		int succ=-1;
		if (x == lastX && y ==  lastY && scale == lastScale) {
			return bitmap;
		}
		lastX = x;
		lastY = y;
		lastScale = scale;
		int zoom = 1;
		if (scale < 1)
			zoom = (int) (-1.0 / scale);
		succ = renderBSBpart(bitmap, -x, -y, zoom, isEap, this.handle);
		if (succ != width*height) {
            new Canvas(bitmap).drawColor(0xFFCCCCCC);
		}
        Message msg = new Message();
        msg.what = 2;
        return bitmap;
    }

    public String getCalibration() {
        return getCalibrationBSB(this.handle);
    }

    public double[] getGeoRef2(int paramInt) {
        return getGeoRef(paramInt, this.handle);
    }

    public boolean setGeoRef2() {
        return setGeoRef(this.handle) == 1;
    }

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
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
		if (this.openStatus == 1) {
			closeBSB(this.handle);
		}
	}

	@Override
	public boolean open(String filename) {
		
		filePath = filename;
		// The extension is taken after the last dot. With no dot, lastIndexOf returns -1 and the
		// whole name is compared.
		int p = filename.lastIndexOf('.');
		String ext = filename.substring(p+1);
		isEap = ext.equalsIgnoreCase("eap") ? 1 : 0;
		if (libraryLoaded)
			return false;
		if (width==0 || height==0) {
			width = 256;
			height = 256;
		}
		// Resets the render cache so that the first renderBitmap after open always draws.
		lastX = -1;
		lastY = -1;
		lastScale = -1;
		try {
		    bitmap = Bitmap.createBitmap(width, height,	Bitmap.Config.RGB_565);
		} catch (java.lang.OutOfMemoryError e) {
			Log2.i("AFTrack-Lite", "OutOfMemoryError set directBitmap");
			Toast.makeText(AFTrack.getAppContext(), "OutOfMemory Error!", Toast.LENGTH_LONG).show();
			// A 1x1 bitmap keeps getBitmap and getWidth usable, but open reports false and the
			// chart is never opened natively.
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			return false;
		} catch (Exception e) {
			return false;
		}
        new Canvas(bitmap).drawColor(0xFFCCCCCC); // Gray
		this.openStatus = openBSB(this.filePath, this.handle);
		return openStatus == 1;
	}

	@Override
	public void setViewSize(int w, int h) {
		// A 0x0 size is ignored, and an unchanged size keeps the existing bitmap and cache.
		if (w == 0 && h == 0)
			return;
		if (w == this.width && h == this.height)
			return;
		this.width = w;
		this.height = h;
		lastX = -1;
		lastY = -1;
		lastScale = -1;
		try {
		    bitmap = Bitmap.createBitmap(w, h,	Bitmap.Config.RGB_565);
		} catch (java.lang.OutOfMemoryError e) {
			Log2.i("AFTrack-Lite", "OutOfMemoryError directBitmap " + w +"x"+h);
			Toast.makeText(AFTrack.getAppContext(), "OutOfMemory Error!", Toast.LENGTH_LONG).show();
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        } catch (Exception e) {
			Log2.i("AFTrack-Lite", "Exception directBitmap " + e.getMessage());
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
        new Canvas(bitmap).drawColor(0xFFCCCCCC);
    }

    private static native int openBSB(String str, final int handle);

    private static native String getCalibrationBSB(int handle);

    private static native double[] getGeoRef(int i, int handle);

    private static native int setGeoRef(int handle);

    private static native int renderBSBpart(Bitmap bitmap, int i, int i2, int zoom, int isEap, int handle);

    private static native void closeBSB(int handle);

    private static native String getEncKey();

    private static native String getEncTileKey(String key);

    private static native int nvcInit(int mode, String s1, String s2, String s3, String s4);

    public static String getEncryptedTileKey(String key) {
        return getEncTileKey(key);
    }

    public static int initNvc(int mode, String s1, String s2, String s3, String s4) {
	    // Returns -1 instead of calling into a library that is missing.
	    if (libraryLoaded) return -1;
        return nvcInit(mode, s1, s2, s3, s4);
    }
}
