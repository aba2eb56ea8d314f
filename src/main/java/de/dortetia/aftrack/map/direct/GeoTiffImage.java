/*
 * Renders parts of a GeoTIFF file into an RGB_565 bitmap through native functions of the aftrack
 * library. The native calls take no handle, only a path or nothing. renderBitmap and cropScaled
 * each open the file by path, decode into the bitmap and close it again. renderBitmap caches by
 * offset and scale, and cropScaled by rectangle and scale. Both paint the bitmap gray when the
 * decoded pixel count does not match the bitmap area.
 */
package de.dortetia.aftrack.map.direct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;

import app.tiles3.RasterImage;

import app.log.Log2;

public class GeoTiffImage extends RasterImage {

	public String filePath = null;
	public int cachedX,cachedY;
	public double cachedScale;
	/**
	 * Last rectangle drawn by cropScaled. It is compared with equals so that a repeated request
	 * skips decoding.
	 */
	public final Rect cachedRect;
	/**
	 * 1 while the native TIFF is open; close calls closeTiff only then.
	 */
	public int tiffOpen = 0;

    public GeoTiffImage() {
		width = 256;
		height = 256;
		cachedX = -1;
		cachedY = -1;
		cachedScale = -1;
		cachedRect = new Rect(0, 0, 0, 0);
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

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The output size is the rectangle size, scaled down when the scale is below 1: a 512x512
	 * rectangle at 0.5 gives a 256x256 bitmap and zoom -2. The compound multiplication truncates
	 * to int. The old bitmap is recycled and a new one is built for each decode. A zero-sized
	 * result keeps the old bitmap and returns it.
	 */
	@Override
	public Bitmap cropScaled(Rect paramRect, float paramFloat) {
		int succ=0;
		if (!paramRect.equals(cachedRect) || cachedScale != paramFloat) {
			cachedRect.set(paramRect);
			cachedScale = paramFloat;
			
			int zoom = 1;
			if (paramFloat < 1)
				zoom = (int) (-1.0F / paramFloat);
			int w,h;
			w = paramRect.width();
			h = paramRect.height();
			if (cachedScale < 1) {
				w *= cachedScale;
				h *= cachedScale;
			}

			if (w != 0 && h != 0){
				try {
					bitmap.recycle();
					bitmap = Bitmap.createBitmap(w, h,	Bitmap.Config.RGB_565);
					tiffOpen = openTiff(filePath);
					if (tiffOpen == 1) {
						if (cachedScale < 1)
							succ = decodeTileRGB(bitmap, paramRect.left,	paramRect.top, zoom);
						else
							succ = decodeTileRGB(bitmap, paramRect.left,	paramRect.top, zoom);
						closeTiff();
						tiffOpen = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The decoder returns a pixel count. Any other value than w*h leaves a gray
				// bitmap, including 0 when the file did not open.
				if (succ != w*h) {
					Log2.i("AFTrack","Tiff getBitmap error: " + succ);
					new Canvas(bitmap).drawColor(0xFFCCCCCC);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Uses the same zoom rule as cropScaled, with negated offsets. A count other than
	 * width*height, including 0 when openTiff fails, paints the bitmap gray.
	 */
	@Override
	public Bitmap renderBitmap(int x, int y, double scale) {
		int succ=0;
		if (x == cachedX && y ==  cachedY && scale == cachedScale) {
			return bitmap;
		}
		cachedX = x;
		cachedY = y;
		cachedScale = scale;
		
		int zoom = 1;
		if (scale < 1)
			zoom = (int) (-1.0 / scale);
		tiffOpen = openTiff(filePath);
		if (tiffOpen == 1) {
			succ = decodeTileRGB(bitmap, -x, -y, zoom);
			closeTiff();
			tiffOpen = 0;
		}
        
		if (succ != width*height) {
			Log2.i("AFTrack","Tiff getBitmap: " + succ);
			new Canvas(bitmap).drawColor(0xFFCCCCCC);
		}
        return bitmap;
    }

	public static String getCalibration() {
		return getCalibrationGeoTiff();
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
		if (tiffOpen == 1) {
			closeTiff();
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
		    bitmap = Bitmap.createBitmap(width, height,	Bitmap.Config.RGB_565);
		} catch (Exception e) {
			bitmap = null;
			e.printStackTrace();
		}
		
		// Null here only after the catch above, so an allocation failure means no file is opened.
		if (bitmap == null)
			return false;

        new Canvas(bitmap).drawColor(0xFFCCCCCC); // Gray
		// open leaves the file open with tiffOpen set to 1. The next render opens it again by path
		// and closes it afterwards.
		tiffOpen = openTiff(filePath);

		return tiffOpen == 1;
	}

	@Override
	public void setViewSize(int w, int h) {
		// 0x0 and unchanged sizes are ignored. On allocation failure, a 1x1 bitmap takes the place
		// of the old one.
		if (w == 0 && h == 0)
			return;
		if (w == width && h == height)
			return;
		width = w;
		height = h;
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
		new Canvas(bitmap).drawColor(0xFFCCCCCC); // Gray
    }

	private static native int openTiff(String paramString);

	private static native int decodeTileRGB(Bitmap paramBitmap, int paramInt1, int paramInt2, int paramInt3);

	private static native void closeTiff();

	private static native String getCalibrationGeoTiff();
	
	private static native void setGeoTiffCenter(double x, double y);
	
	private static native long getCenterX();
	
	private static native long getCenterY();

	private static native double[] setTiePoint(long x, long y);

	
}
