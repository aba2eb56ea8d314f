/*
 * Receives UDP datagrams on a fixed local port in a background thread and decodes each one. A
 * packet whose first two bytes are '~' and 0x14 goes to NmeaParser.decodeBinary. Text starting
 * with ! or $ is split into lines and parsed into one GpsTracker, and text starting with MSG, or
 * 20 goes to AisMessages. The receive timeout lets the loop check the stopped flag and the network
 * every ten seconds. When the loop ends without a stop, the service's connection is cleared and a
 * reconnect scheduled.
 */
package ais;

import util.AisMessages;

import android.net.NetworkInfo;
import android.os.Handler;

import de.dortetia.aftrack.util.online.ais.AisService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.gps.NmeaParser;
import app.track.GpsTracker;

public final class UdpReader extends Thread implements AisFeed {

    /**
     * Bound in run, not in the constructor, so it stays null until the thread starts.
     */
    public DatagramSocket socket=null;
    public final int port;
    /**
     * Set by shutdown, and by the loop itself when a timeout finds no network; in both cases the
     * finally block skips the reconnect.
     */
    public volatile boolean stopped = false;

    public final AisService service;

    public UdpReader(AisService service, int port) {
        super();
        this.service = service;
        this.port = port;
        decoder = new GpsTracker();
    }

    /**
     * Sending is not supported on this feed; the text is discarded.
     */
    @Override
    public void send(String s) {
    }

    @Override
    public void shutdown() {
        stopped = true;
        // Each join waits at most 200 ms, and receive can block for ten seconds, so this can
        // return while the thread still runs. An interrupt retries the join.
        boolean retry = true;
        while (retry) {
            try {
                join(200);
                retry = false;
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void setSource(String s) {
        // Only records the string in the service's lastMessage; the port stays as constructed.
        service.lastMessage = s;
    }

    /**
     * True when the last receive() timed out or failed, so the buffer is not parsed in that pass.
     */
    public boolean timedOut;
    public final GpsTracker decoder;
    public boolean isNetworkConnected() {
        NetworkInfo activeInfo = service.connectivityManager.getActiveNetworkInfo();
        if (activeInfo==null) return false;
        return activeInfo.isConnected();
    }
    @Override
    public void run() {
        try {
            // If binding fails, for example because the port is in use, the connection is cleared
            // and 1008 posted, with no reconnect.
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
            synchronized (service) {
                service.connection = null;
            }
            if (socket!=null)
                socket.close();
            Handler handler = AisService.messageHandler;
            if (handler != null) {
                handler.obtainMessage(1008).sendToTarget();
            }
            return;
        }
        // Start time passed to scheduleReconnect if the loop ends unrequested.
        long start = System.currentTimeMillis();

        try {
            // Datagrams longer than 8192 bytes are cut to this size.
            byte[] message = new byte[8192];
            socket.setSoTimeout(1000*10);
            socket.setBroadcast(true);

            String s = "hallo";
            byte[] sendData = s.getBytes();

            // Create a new Datagram packet for receiving messages
            DatagramPacket packet = new DatagramPacket(message, message.length);

            AisService.showConnectedNotification(service);
            while (!stopped){
                try {
                    // Receive a new message
                    timedOut = true;
                    socket.receive(packet);
                    timedOut = false;
                } catch (SocketTimeoutException e) {
                    // A timeout with no active network ends the loop through stopped, so no
                    // reconnect follows.
                    if (!isNetworkConnected()) stopped = true;
                    timedOut = true;
                }  finally {
                    // Parse the message
                    if (!timedOut) {
                        // Copying to the packet length hands the decoder only the received bytes;
                        // for example, a 40-byte datagram yields a 40-byte array.
                        if (message[0] == '~')
                        {
                            if (message[1]==0x14) {
                                byte [] subset = new byte[packet.getLength()];
                                System.arraycopy(message,0,subset,0,subset.length);
                                boolean result = NmeaParser.decodeBinary ( subset, decoder);
                                if (result) {
                                    Handler handler = AisService.messageHandler;
                                    if (handler != null) handler.obtainMessage(1000).sendToTarget();
                                }
                            }
                        } else {
                            // Decodes only the received length with the default charset, since the
                            // buffer may still hold bytes of an earlier, longer datagram.
                            String msg = new String(message, 0, packet.getLength());
                            if (msg.startsWith("!") || msg.startsWith("$"))
                            {
                                parseSentences(msg, decoder);
                                Handler handler = AisService.messageHandler;
                                if (handler != null) handler.obtainMessage(1000).sendToTarget();
                            }
                            // The two prefix groups exclude each other, so each datagram takes at
                            // most one text path.
                            if (msg.startsWith("MSG,") || msg.startsWith("20")) {
                                AisMessages.parseLine(msg);
                            }
                        }
                    }
                    // Creates a new Datagram packet for receiving messages
                    packet = new DatagramPacket(message, message.length);
                }
            }
        } catch(IOException e){
            // the receive loop ends here; cleanup and reconnect follow below
        } catch(Exception e){
            // handled like an I/O error
        } finally {
            // Reached after a stop, a timeout with no network, or any exception.
            service.cancelNotification();
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!stopped) {
                synchronized (service) {
                    service.connection = null;
                }
                if (isNetworkConnected()) {
                    service.scheduleReconnect(start);
                }
            }
        }
    }

    /**
     * parse by sentence, skipping the high frequency GPS sentences
     */
    public static void parseSentences(String msg, GpsTracker assembler) {
        // BufferedReader ends a sentence at \n, \r or \r\n. Skipped types match anywhere in the
        // line.
        try {
            ByteArrayInputStream stream2 = new ByteArrayInputStream(msg.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(stream2));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("RMC") ||     // skip the high frequency
                    line.contains("GGA") ||
                    line.contains("GSA") ||
                    line.contains("GSV") ||
                    line.contains("GLL") ||
                    line.contains("GNS")
                ) continue;
                // One parser exception ends the whole call. For example, in a three-sentence
                // datagram whose second line throws, the third is not parsed.
                NmeaParser.parseNmea(line, assembler, false);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
