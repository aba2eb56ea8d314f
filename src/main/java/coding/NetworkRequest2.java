package coding;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.media.JobRunnable;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Map;

import app.net.ConnectionRunnable;

/**
 * A WebSocket client (RFC 6455) over a plain or TLS socket, used for Signal K and Traccar streams.
 * connect() opens the connection and reads messages on its own thread (ConnectionRunnable 0);
 * frames are written on the handler thread "values" (JobRunnable runnables, under writeLock); posting a
 * ConnectionRunnable 1 to that handler closes the connection.
 */
public final class NetworkRequest2 {

    /** Events of the connection, called on the reading thread. */
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onDisconnect(int code, String reason);

        void e0(IOException error);
    }

    public static final int OP_TEXT = 1;
    public static final int OP_CLOSE = 8;
    public static final int OP_PING = 9;
    public static final int OP_PONG = 10;

    public final URI uri;
    public final Listener listener;
    /** extra HTTP headers of the opening handshake, for example Authorization */
    public final Map<String, String> headers;
    public final Object writeLock = new Object();
    public volatile Socket socket;
    /** handler of the writing thread */
    public Handler values;
    public HandlerThread writerThread;
    public Thread thread;

    public NetworkRequest2(URI uri, Listener listener, Map<String, String> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    public final synchronized void connect() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        writerThread = new HandlerThread("websocket-writer");
        writerThread.start();
        values = new Handler(writerThread.getLooper());
        thread = new Thread(new ConnectionRunnable(this, 0), "websocket");
        thread.start();
    }

    public final void sendFrame(byte[] frame) {
        values.post(new JobRunnable(15, this, frame));
    }

    /**
     * A final client frame: opcode, length and the payload masked with a random key.
     */
    public static byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        int header = length < 126 ? 2 : length < 65536 ? 4 : 10;
        byte[] frame = new byte[header + 4 + length];
        frame[0] = (byte) (0x80 | opcode);
        if (length < 126) {
            frame[1] = (byte) (0x80 | length);
        } else if (length < 65536) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
        } else {
            frame[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) {
                frame[2 + i] = (byte) ((long) length >> (56 - 8 * i));
            }
        }
        byte[] mask = new byte[4];
        new SecureRandom().nextBytes(mask);
        System.arraycopy(mask, 0, frame, header, 4);
        for (int i = 0; i < length; i++) {
            frame[header + 4 + i] = (byte) (payload[i] ^ mask[i % 4]);
        }
        return frame;
    }
}
