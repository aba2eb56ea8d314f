/*
 * Runs a background thread that opens a TCP socket to host and port, sends the hello line and then
 * reads text sentences line by line until it is stopped or the stream fails. The constructor used
 * fixes the mode and the service that gets results: mode 1 runs runConnection and mode 0 runs the
 * same loop inline in run. $FRPOS and $GPRMC sentences go to WaypointManager with a source name,
 * and a $FRSES line makes the thread send pendingCommand if one is set. Set hello before start;
 * shutdown may be called from another thread to close the socket and wait briefly. When the
 * connection ends without shutdown, the receiver's client field is cleared and, if the network is
 * up, a retry is scheduled with the start time.
 */
package app.gps;

import android.app.Service;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import app.track.WaypointManager;
import de.dortetia.aftrack.gps.GpsdReceiver;
import de.dortetia.aftrack.util.online.gpsgate.GpsGateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public final class GpsRelayThread extends Thread {

    public final String host;
    // line sent right after connecting; without it the connection is closed again
    public String hello;
    /**
     * Source name attached to $GPRMC sentences, which carry none of their own.
     */
    public String defaultSource;
    /**
     * Sent again after every $FRSES line, not only the first one.
     */
    public String pendingCommand;
    public final int port;
    /**
     * The thread that runs the loop sets writer, reader and socket, and shutdown closes them from
     * the caller's thread.
     */
    public PrintWriter writer;
    public BufferedReader reader;
    public Socket socket = null;
    /**
     * Holds either service type and is cast to the class that matches mode.
     */
    public final Service receiver;

    /**
     * 1 when built with GpsGateService and 0 when built with GpsdReceiver.
     */
    public final int mode;

    /**
     * Volatile so the read loop sees a flag that shutdown sets on another thread.
     */
    public volatile boolean stopped = false;

    public GpsRelayThread(GpsGateService instance, String host, int port) {
        this.mode = 1;
        this.receiver = instance;
        this.host = host;
        this.port = port;
        this.setName("GpsGate");
    }

    public GpsRelayThread(GpsdReceiver instance, String host, int port) {
        this.mode = 0;
        this.receiver = instance;
        this.host = host;
        this.port = port;
        this.setName("GpsGate");
    }

    /**
     * Closing the socket unblocks a readLine in progress, which then throws and leaves the loop.
     * Setting stopped first makes the finally block skip clearing the client and scheduling a
     * retry.
     */
    public void shutdown() {
        switch (mode) {
            case 1:
                stopped = true;
                if (socket != null) {
                    try {
                        if (writer != null) writer.close();
                        if (reader != null) reader.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // join(100) returns once the thread ends or after 100 ms, so shutdown returns
                // after one wait in either case. Only an interrupt repeats the wait.
                while (true) {
                    try {
                        join(100);
                        return;
                    } catch (InterruptedException ignored) {
                    }
                }
            case 0:
                stopped = true;
                if (socket != null) {
                    try {
                        if (writer != null) writer.close();
                        if (reader != null) reader.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                while (true) {
                    try {
                        join(100);
                        return;
                    } catch (InterruptedException ignored) {
                    }
                }
        }
    }

    /**
     * A null NetworkInfo, meaning no active network, counts as not connected. The constructors set
     * only 0 or 1, so the default branch is not reached.
     */
    public boolean isNetworkConnected() {
        NetworkInfo networkInfo;
        switch (mode) {
            case 1:
                networkInfo = ((GpsGateService) receiver).connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            case 0:
                networkInfo = ((GpsdReceiver) receiver).connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            default:
                return false;
        }
    }

    /**
     * The line is only stored here. The loop sends it when the next $FRSES sentence arrives.
     */
    public void setPendingCommand(String line) {
        switch (mode) {
            case 1:
                pendingCommand = line;
                break;
            case 0:
                pendingCommand = line;
                break;
        }
    }

    /**
     * The writer flushes on each println, so the line goes out at once. Before the socket is
     * opened writer is null and the line is dropped.
     */
    public void sendLine(String line) throws IOException {
        switch (mode) {
            case 1:
                if (writer != null) writer.println(line);
                break;
            case 0:
                if (writer != null) writer.println(line);
                break;
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                runConnection();
                break;
            case 0:
                // Recorded before connecting and passed to scheduleRetry when the connection ends.
                long startTime = System.currentTimeMillis();
                try {
                    try {
                        // Blocks until the connection is made. If the host is unknown or the
                        // connect fails, the client is cleared and the thread ends without
                        // scheduling a retry.
                        socket = new Socket(host, port);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        synchronized (receiver) {
                            ((GpsdReceiver) receiver).client = null;
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        synchronized (receiver) {
                            ((GpsdReceiver) receiver).client = null;
                        }
                        return;
                    }
                    writer = new PrintWriter(socket.getOutputStream(), true);
                    // Uses an 8192-character buffer, while runConnection uses the default size.
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);

                    if (hello != null) {
                        writer.println(hello);
                    } else {
                        return;
                    }

                    // Keeps the last value between sentences; $FRSES lines do not use it.
                    String source = "";
                    int left;

                    GpsdReceiver.showConnectedNotification((GpsdReceiver) receiver);

                    // $FRSES answers the login, position sentences are passed on with their source
                    while (true) {
                        if (stopped) break;
                        String sentence = reader.readLine();
                        if (sentence == null) {
                            reader.reset();
                            continue;
                        }

                        // Example: "$FRPOS,1,2,unit7*5A" splits on commas to a last field
                        // "unit7*5A", and the text before '*' gives source "unit7". A last field
                        // with no '*' makes substring throw, and the generic catch then ends the
                        // connection.
                        if (sentence.startsWith("$FRSES,")) {
                            left = 0;
                        } else if (sentence.startsWith("$FRPOS,")) {
                            String[] parts = sentence.split(",");
                            source = parts[parts.length - 1].substring(0, parts[parts.length - 1].indexOf('*'));
                            left = 1;
                        } else if (sentence.startsWith("$GPRMC,")) {
                            source = defaultSource;
                            left = 1;
                        } else {
                            left = -1;
                        }

                        // left codes the action: 0 answers the login, 1 imports the sentence and
                        // -1 ignores it.
                        switch (left) {
                            case 0:
                                if (pendingCommand != null) {
                                    sendLine(pendingCommand);
                                }
                                break;
                            case 1:
                                WaypointManager.importWaypointFromSms(((GpsdReceiver) receiver).getApplicationContext(), source, sentence);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // any other failure ends the connection like an I/O error
                } finally {
                    ((GpsdReceiver) receiver).cancelNotification();
                    // This cleanup runs on every exit, including the return when hello is null and
                    // an exit caused by stop.
                    try {
                        if (writer != null) writer.close();
                        if (reader != null) reader.close();
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only a connection that ended without shutdown clears the client and may
                    // retry.
                    if (!stopped) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        synchronized (receiver) {
                            ((GpsdReceiver) receiver).client = null;
                        }
                        // No retry is scheduled while the network is down.
                        if (isNetworkConnected()) {
                            ((GpsdReceiver) receiver).scheduleRetry(startTime);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Same connect and read loop as mode 0, with status message 1008 sent to the static
     * GpsGateService.statusHandler at each network check that fails. Each send is skipped when the
     * handler is null.
     */
    private void runConnection() {
        if (!isNetworkConnected()) {
            // tell the UI that there is no network connection
            Handler handler = GpsGateService.statusHandler;
            if (handler != null) {
                // sendToTarget queues the message for the handler's own thread, so the UI handles
                // it there and not on this thread.
                Message.obtain(handler, 1008).sendToTarget();
            }
        }
        long startTime = System.currentTimeMillis();
        try {
            try {
                socket = new Socket(host, port);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                synchronized (receiver) {
                    ((GpsGateService) receiver).gpsClient = null;
                }
                // After an unknown host error the network is checked again, so the status message
                // can be sent a second time.
                if (!isNetworkConnected()) {
                    Handler handler = GpsGateService.statusHandler;
                    if (handler != null) {
                        Message.obtain(handler, 1008).sendToTarget();
                    }
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (receiver) {
                    ((GpsGateService) receiver).gpsClient = null;
                }
                return;
            }
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            if (hello != null) {
                writer.println(hello);
            } else {
                return;
            }

            String source = "";
            int left;

            GpsGateService.showConnectedNotification((GpsGateService) receiver);

            // $FRSES answers the login, position sentences are passed on with their source
            while (true) {
                if (stopped) break;
                String sentence = reader.readLine();
                if (sentence == null) {
                    reader.reset();
                    continue;
                }

                if (sentence.startsWith("$FRSES,")) {
                    left = 0;
                } else if (sentence.startsWith("$FRPOS,")) {
                    String[] parts = sentence.split(",");
                    source = parts[parts.length - 1].substring(0, parts[parts.length - 1].indexOf('*'));
                    left = 1;
                } else if (sentence.startsWith("$GPRMC,")) {
                    source = defaultSource;
                    left = 1;
                } else {
                    left = -1;
                }

                switch (left) {
                    case 0:
                        if (pendingCommand != null) {
                            // Writes directly, which has the same effect as sendLine.
                            if (writer != null) writer.println(pendingCommand);
                        }
                        break;
                    case 1:
                        WaypointManager.importWaypointFromSms(((GpsGateService) receiver).getApplicationContext(), source, sentence);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // any other failure ends the connection like an I/O error
        } finally {
            ((GpsGateService) receiver).cancelNotification();
            try {
                if (writer != null) writer.close();
                if (reader != null) reader.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!stopped) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (receiver) {
                    ((GpsGateService) receiver).gpsClient = null;
                }
                if (isNetworkConnected()) {
                    ((GpsGateService) receiver).scheduleRetry(startTime);
                    // The network is checked again after scheduling the retry, and the status
                    // message is sent if it dropped in the meantime.
                    if (!isNetworkConnected()) {
                        Handler handler = GpsGateService.statusHandler;
                        if (handler != null) {
                            Message.obtain(handler, 1008).sendToTarget();
                        }
                    }
                }
            }
        }
    }
}
