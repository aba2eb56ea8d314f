/*
 * Runs a TCP client thread that connects to a fixed host and port, reads text lines and routes
 * each one by its prefix. Sentences starting with ! or $ go to NmeaParser with one shared
 * GpsTracker, and lines starting with MSG, or 20 go to AisMessages. A JSON VERSION greeting is
 * answered through send. The service supplies the connectivity check, notifications and reconnect
 * scheduling, and its connection field is cleared when the link fails. shutdown only raises the
 * stopped flag, which send and the read loop check; start comes from Thread.
 */
package ais;

import util.AisMessages;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;

import de.dortetia.aftrack.util.online.ais.AisService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import app.gps.NmeaParser;
import app.log.Log2;
import app.track.GpsTracker;

/**
 * read from a tcp input stream and parse the received content.
 *
 */
@SuppressWarnings("IOStreamConstructor")
public final class TcpReader extends Thread implements  AisFeed {

    public final AisService service;
    public final String host;
    public final int port;
    /**
     * Null until run has opened the socket, so send before connecting does nothing. It is built
     * with auto-flush, so each println goes out at once.
     */
    public PrintWriter writer;
    public BufferedReader reader;
    /**
     * Written by shutdown on another thread and read by run and send, hence volatile. It does not
     * close the socket, so a blocked readLine returns only when a line arrives or the stream ends.
     */
    public volatile boolean stopped = false;
    public final GpsTracker decoder;

    public TcpReader(AisService aisService, String host1, int port1) {
        super();
        service = aisService;
        host = host1;
        port = port1;
        setName("AIS");
        decoder = new GpsTracker();
    }

    @Override
    public void send(String s) throws IOException {
        // After shutdown, writes are dropped without an error.
        if (stopped) return;
        if (writer!=null) {
            try {
                writer.println(s);
            } catch (Exception ex) {
                // Any runtime error from the writer is rethrown as IOException to match the
                // interface.
                throw new IOException(ex);
            }
        }
    }

    @Override
    public void shutdown() {
        stopped = true;
    }

    /**
     * Does nothing; host and port are fixed at construction.
     */
    @Override
    public void setSource(String hostPort) {
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeInfo = service.connectivityManager.getActiveNetworkInfo();
        if (activeInfo==null) return false;
        return activeInfo.isConnected();
    }


    @Override
    public void run() {

        Socket socket = null;
        // With no active network the thread posts message 1008 and exits without opening a socket
        // or scheduling a reconnect.
        if (!isNetworkConnected())
        {
            Handler handler = AisService.messageHandler;
            if (handler != null) {
                handler.obtainMessage(1008).sendToTarget();
            }
            return;
        }
        // Start time of this attempt, later passed to scheduleReconnect when a connected session
        // ends without shutdown.
        long start = System.currentTimeMillis();

        try {
            try {
                // Tags the traffic of the socket created below; the finally block clears the tag
                // so it does not stay on the thread.
                TrafficStats.setThreadStatsTag(0xf00d);

                // Open a socket to the server
                socket = new Socket(host, port);
            } catch (UnknownHostException e1) {
                Log2.i("AisService/Tcp", "UnknownHostException " + e1.getMessage());
                synchronized (service) {
                    service.connection = null;
                }
                // Each branch queries the network anew, so a lost network posts 1008 and a live
                // one schedules a reconnect with start time 0.
                if (!isNetworkConnected()) {
                    Handler handler = AisService.messageHandler;
                    if (handler != null) handler.obtainMessage(1008).sendToTarget();
                }
                if (isNetworkConnected())
                    service.scheduleReconnect(0);
                return;
            } catch (IOException e1) {
                // Other connect failures, such as a refused connection, clear the connection and
                // end without a reconnect.
                Log2.i("AisService/Tcp", "IOException " + e1.getMessage());
                synchronized (service) {
                    service.connection = null;
                }
                return;
            } finally {
                TrafficStats.clearThreadStatsTag();
            }

            // Sets up the writer and the reader for the connection
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));


            AisService.showConnectedNotification(service);
            while (!stopped) {
                String s = reader.readLine();
                if (s == null) {
                    // reset() without a mark throws, which ends the loop
                    reader.reset();
                    continue;
                }
                handleMessage(s);
            }
        } catch (IOException e1) {
            Log2.i("AisService/Tcp", "Unexpected I/O error: " + e1.toString());
        } catch (Exception ex) {
            Log2.i("AisService/Tcp", "Unexpected error: " + ex.toString());
        } finally {
            // Runs however the loop ends: end of stream, a read error or shutdown.
            service.cancelNotification();
            try {
                if (writer != null) writer.close();
                if (reader != null) reader.close();
                if (socket!=null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only an end that shutdown did not request leads to a reconnect.
            if (!stopped) {
                if (socket!=null)
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log2.i("AisService/Tcp", "IOException " + e.getMessage());
                    }
                synchronized (service) {
                    service.connection = null;
                }
                if (isNetworkConnected()) {
                    service.scheduleReconnect(start);
                    // If the network drops right after scheduling, 1008 is posted as well.
                    if (!isNetworkConnected()) {
                        Handler handler = AisService.messageHandler;
                        if (handler != null) handler.obtainMessage(1008).sendToTarget();
                    }
                }
            }
        }
    }

    private void handleMessage(String s) throws IOException {
        // Answers the JSON VERSION greeting with a WATCH request that enables raw NMEA and
        // disables JSON, so later lines arrive as sentences.
        if (s.startsWith("{\"class\":\"VERSION\"")) {
            send("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}");
        }
        // NMEA if starts with ! (and $)
        if (s.startsWith("!") || s.startsWith("$")) {
            // Types are matched anywhere in the line, not only in its type field. A parser
            // exception is printed and only that line is lost.
            if (!(s.contains("RMC") ||     // skip the high frequency
                    s.contains("GGA") ||
                    s.contains("GSA") ||
                    s.contains("GSV") ||
                    s.contains("GLL") ||
                    s.contains("GNS")
                    )) {
                try {
                    NmeaParser.parseNmea(s, decoder, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Posted for every ! or $ line, filtered ones included. The return keeps such lines
            // away from AisMessages.
            Handler handler = AisService.messageHandler;
            if (handler != null) handler.obtainMessage(1000).sendToTarget();
            return;
        }

        if (s.startsWith("MSG,") || s.startsWith("20")) {
            AisMessages.parseLine(s);
        }
    }
}
