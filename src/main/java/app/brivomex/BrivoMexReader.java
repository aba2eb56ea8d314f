package app.brivomex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State holder shared by three users, chosen by the kind passed to the constructor:
 * 0 the USB serial reader (config, context, usbManager, readerThread, ready),
 * 1 a GEMF archive (callback = loaded path, context = open file, usbManager = tile records,
 * usbReceiver = map names by key, owner = flags by key, ready = file sizes, readerThread = file paths),
 * 2 the bitmap drawing helper of a path renderer (paint, fillBitmap, sourceRect, targetRect,
 * scratchCanvas, scratchBitmap, matrix).
 */
public final class BrivoMexReader {
    public final int kind;
    public Object config;
    public Object context;
    public Object usbManager;
    public Object usbReceiver;
    public Object readerThread;
    public Object ready;
    public Object owner;
    public String callback;
    public Object paint;
    public Object fillBitmap;
    public Object sourceRect;
    public Object targetRect;
    public Object matrix;
    public Object scratchBitmap;
    public Object scratchCanvas;

    public BrivoMexReader(int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                config = new SerialConfig();
                ready = Boolean.FALSE;
                break;
            case 1:
                usbManager = new ArrayList<>();
                usbReceiver = new HashMap<Integer, String>();
                owner = new HashMap<>();
                ready = new ArrayList<>();
                readerThread = new ArrayList<>();
                break;
            default:
                paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // a single opaque white pixel, stretched over the clip for fills without a bitmap
                Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                pixel.eraseColor(Color.WHITE);
                fillBitmap = pixel;
                sourceRect = new Rect();
                targetRect = new Rect();
                scratchCanvas = new Canvas();
                break;
        }
    }

    /**
     * Closes the open archive file, if any.
     */
    public final void close2() {
        if (context instanceof RandomAccessFile) {
            try {
                ((RandomAccessFile) context).close();
            } catch (IOException e) {
                // already closed
            }
            context = null;
        }
    }
}
