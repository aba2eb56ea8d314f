/*
 * Plays two roles. It is a connection callback that starts background registration and shutdown
 * for GpsdService, and it decodes delta-encoded path bytes into a linked list of PathPoints.
 * Several fields are shared between the roles with different types: source is either a pool of
 * preallocated points or a sentence string, and cachedKey is either the service or the last
 * decoded byte array. decodePath relies on the fields set by the no-argument constructor.
 */
package app.tiles;

import android.os.Handler;

import app.gps.ConnectionCallback;
import app.gps.GpsdHandler;
import app.gps.RegisterTask;
import app.handlers.TaskHandler;
import app.net.ConnectionRunnable;
import app.tiles.base.ByteReader;
import app.track.BackgroundTask;
import coding.NetworkRequest2;
import de.dortetia.aftrack.gps.GpsdService;

import java.io.Serializable;
import java.net.Socket;

public final class GpsSession implements ConnectionCallback {
    /**
     * The number of pooled points. Points decoded beyond this count are freshly allocated.
     */
    public final int bufferSize;
    public final Serializable source;
    public Object cachedKey;
    public Object decodeState;
    public Object prevNode;
    public boolean flushed;
    
    public GpsSession() {
        decodeState = new ByteReader(null);
        bufferSize = 128;
        // The pool is reused by every decodePath call, so a list that was returned earlier is
        // overwritten once different input is decoded.
        source = new PathPoint[128];
        for (int i = 0; i < bufferSize; i++) {
            ((PathPoint[]) source)[i] = new PathPoint();
        }
    }
    
    @Override
    public void onError(String msg) {}
    
    @Override
    public final void start() {
        TaskHandler h = new TaskHandler(21, this);
        BackgroundTask task = new BackgroundTask(this, h, 4);
        task.start();
    }
    
    @Override
    public void onClosed() {
        // Sets the static stop flag before tearing down the request.
        GpsdService.stopRequested = true;
        Object stream = decodeState;
        if (stream != null) {
            NetworkRequest2 req = (NetworkRequest2)stream;
            Socket s = req.socket;
            // When the request still holds a socket, a ConnectionRunnable with argument 1 is
            // posted to the Handler kept in req.values.
            if (s != null) ((Handler)req.values).post(new ConnectionRunnable(req, 1));
        }
    }
    
    public GpsSession(GpsdService svc, String nmeaSentence, int bufferMax) {
        cachedKey = svc;
        source = nmeaSentence;
        bufferSize = bufferMax;
        flushed = false;
        System.currentTimeMillis();
        GpsdHandler h = new GpsdHandler(this);
        RegisterTask task = new RegisterTask(this, svc, nmeaSentence, h);
        task.start();
    }
    
    public final PathPoint decodePath(byte[] rawBytes, TileNode source, TileNode startNode, boolean flag) {
        // Compares the array by reference, not by content. The same array with the same flag
        // returns the cached list, even if the array's bytes were changed in place.
        if ((byte[])cachedKey != rawBytes || flushed != flag) {
            prevNode = null;
            
            // With flag set, decoding starts from startNode instead of source.
            if (flag) source = startNode;
            ByteReader stream = (ByteReader)decodeState;
            stream.data = rawBytes;
            stream.position = 0;
            int maxVal;
            if (rawBytes == null) {
                maxVal = 0;
            } else {
                maxVal = rawBytes.length;
            }
            // A null array gives a limit of 0, so the loop never runs and the method returns null.
            stream.limit = maxVal;
            int prevX = source.x;
            int prevY = source.y;
            short prevElevation = source.elevation;
            PathPoint prev = null;
            int count = 0;
            while (true) {
                stream = (ByteReader)decodeState;
                boolean hasMore;
                if (stream.position < stream.limit) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                if (!hasMore) break;
                
                PathPoint point;
                if (count < bufferSize) {
                    point = ((PathPoint[])this.source)[count];
                    count++;
                } else {
                    point = new PathPoint();
                }
                
                // Each point is three deltas (x, y, elevation) added to the previous point. For
                // example, a start of (100,200) followed by deltas (5,-3) and then (2,1) gives
                // (105,197) and then (107,198).
                int deltaX = ((ByteReader)decodeState).readValue();
                prevX = deltaX + prevX;
                point.x = prevX;
                int deltaY = ((ByteReader)decodeState).readValue();
                prevY = deltaY + prevY;
                point.y = prevY;
                int elevDelta = ((ByteReader)decodeState).readValue();
                // The elevation sum is cast to short, so it wraps outside the 16-bit range.
                prevElevation = (short)(elevDelta + prevElevation);
                point.elevation = prevElevation;
                
                // With flag set, each point is prepended, so the list comes out in reverse order.
                // Otherwise points are appended through prev, which keeps the decode order.
                if (flag) {
                    point.next = (PathPoint)prevNode;
                    prevNode = point;
                    continue;
                } else {
                    point.next = null;
                    if (prev == null) {
                        prevNode = point;
                    } else {
                        prev.next = point;
                    }
                    prev = point;
                }
            }
            flushed = flag;
            cachedKey = rawBytes;
        }
        return (PathPoint)prevNode;
    }
}
