/*
 * Runs one gpsd client connection on its own thread: it sends the version banner, then loops
 * reading commands and pushing reports. Each pass either reads a line or times out after 200 ms;
 * it then sends a report when any mode is on and the server's lastTime differs from the one last
 * sent. The modes (json, nmea, oldWatch) are set by command and read by report on this same
 * thread. The server's location, time, stop flag and client list are shared with it.
 * requestExitAndWait stops the thread from outside.
 */
package app.gps2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import app.log.Log2;

/**
 * Serves one client of the gpsd server. The client gets the VERSION banner and asks for reports
 * with ?WATCH={"enable":true,"json":true} (TPV and SKY objects) or "nmea":true (NMEA sentences),
 * or with the old single-letter commands w (O reports) and r (raw NMEA). ?POLL; answers one
 * report. Reports are sent whenever the server has a newer fix.
 */
public final class ClientHandler extends Thread {
    public final Socket socket;
    public final GpsNmeaServer server;
    public boolean exitRequested;
    public boolean json;
    public boolean nmea;
    public boolean oldWatch;
    /**
     * Holds the server.lastTime of the last reported fix; -1 marks that nothing has been sent yet.
     * ?WATCH resets it so the current fix is sent again.
     */
    public long lastSent = -1L;

    public ClientHandler(Socket socket, GpsNmeaServer server) {
        this.socket = socket;
        this.server = server;
        setName("gpsd-client");
    }

    /**
     * Closing the socket makes a blocked read throw, which ends run. join waits at most one
     * second, so the thread may still be alive when this returns.
     */
    public final void requestExitAndWait() {
        exitRequested = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing ends the read below
        }
        try {
            join(1000);
        } catch (InterruptedException e) {
            // give up waiting
        }
    }

    @Override
    public final void run() {
        try {
            // Without this timeout readLine would block until the client writes, and no fix would
            // be pushed and no exit flag checked in the meantime.
            socket.setSoTimeout(200);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            send(out, "{\"class\":\"VERSION\",\"release\":\"3.17\",\"rev\":\"3.17\",\"proto_major\":3,\"proto_minor\":11}\n");
            while (!exitRequested && !server.stopRequested) {
                String line = null;
                try {
                    line = in.readLine();
                    // A null line means the client closed its end, so the loop ends.
                    if (line == null) {
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // no command: check for a new fix
                }
                if (line != null) {
                    command(out, line.trim());
                }
                // Reports go out only once a mode is enabled and a fix exists. Comparing
                // timestamps sends each fix at most once per client.
                if ((json || nmea || oldWatch) && server.lastLocation != null && server.lastTime != lastSent) {
                    lastSent = server.lastTime;
                    report(out);
                }
            }
        } catch (IOException e) {
            Log2.i("gpsd", "client closed: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            // The thread removes itself only while the server is not stopping; during a stop the
            // server owns the list.
            synchronized (server.clientThreads) {
                if (!server.stopRequested) {
                    server.clientThreads.remove(this);
                }
            }
        }
    }

    public final void command(OutputStream out, String line) throws IOException {
        if (line.startsWith("?WATCH")) {
            // Spaces are removed first, so the checks match with or without them. For example,
            // ?WATCH={"enable": true, "nmea": true} gives nmea=true and json=false, because json
            // is only on when nmea is off.
            String args = line.replace(" ", "");
            boolean enable = !args.contains("\"enable\":false");
            nmea = enable && args.contains("\"nmea\":true");
            json = enable && !nmea && !args.contains("\"json\":false");
            send(out, "{\"class\":\"DEVICES\",\"devices\":[{\"class\":\"DEVICE\",\"path\":\"gps\",\"activated\":\"\"}]}\n");
            send(out, "{\"class\":\"WATCH\",\"enable\":" + enable + ",\"json\":" + json + ",\"nmea\":" + nmea + "}\n");
            lastSent = -1L;
        } else if (line.startsWith("?POLL")) {
            send(out, server.buildNextReport() + "\n");
        } else if (line.startsWith("?VERSION")) {
            send(out, "{\"class\":\"VERSION\",\"release\":\"3.17\",\"rev\":\"3.17\",\"proto_major\":3,\"proto_minor\":11}\n");
        } else if (!line.startsWith("?")) {
            // Each letter is handled in turn, so "wr" toggles both modes and other letters are
            // ignored.
            for (char c : line.toLowerCase().toCharArray()) {
                if (c == 'w') {
                    oldWatch = !oldWatch;
                    send(out, "GPSD,W=" + (oldWatch ? 1 : 0) + "\r\n");
                } else if (c == 'r') {
                    nmea = !nmea;
                    send(out, "GPSD,R=" + (nmea ? 1 : 0) + "\r\n");
                } else if (c == 'o') {
                    send(out, "GPSD" + server.buildOgpsSentence() + "\r\n");
                }
            }
        }
    }

    public final void report(OutputStream out) throws IOException {
        // A client in several modes gets the NMEA burst first, then the JSON report, then the O
        // sentence.
        if (nmea) {
            send(out, server.buildNmeaBurst());
        }
        if (json) {
            send(out, server.buildNextReport() + "\n");
        }
        if (oldWatch) {
            send(out, "GPSD" + server.buildOgpsSentence() + "\r\n");
        }
    }

    /**
     * Each message is flushed at once, so the client sees it without waiting for more output.
     */
    public static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
