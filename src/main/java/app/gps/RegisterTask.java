/*
 * Background thread with two jobs, chosen by the constructor. Mode 0 resolves a host name, builds
 * a Signal K websocket stream address for a GpsSession, stores it in the session and posts the
 * result, 0 or -1, as an empty message's what to the GpsdHandler. Mode 1 sends a GET request to a
 * registration endpoint. The request carries account, product and install parameters plus three
 * caller-supplied values. The response body goes to AftrackClient.parseResponse, or the HTTP or
 * error code goes into AftrackClient.status. Finally the result is posted to the TrackHandler. The
 * caller must start the thread; run does all the work on it.
 */
package app.gps;

import android.os.Handler;

import de.dortetia.aftrack.gps.GpsdService;

import app.aftrack.AftrackClient;
import app.log.Log2;
import app.tiles.GpsSession;
import app.ui.TrackHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

public final class RegisterTask extends Thread {

    /**
     * Set by the constructor: 0 for the websocket lookup, 1 for registration.
     */
    public final int mode;
    public final String host;
    /**
     * In mode 1, 0 selects the statistics parameter and any other value the personalise parameter,
     * and it is the message code sent at the end. In mode 0 it starts at 0 and becomes -1 on
     * failure.
     */
    public int result;
    /**
     * Typed as Object because the modes store different kinds: strings in mode 1, the service and
     * session in mode 0.
     */
    public final Object owner;
    public final Object extra;
    public final Handler handler;

    public RegisterTask(int result, String host, String owner, String extra, TrackHandler handler) {
        this.mode = 1;
        this.result = result;
        this.host = host;
        this.owner = owner;
        this.extra = extra;
        this.handler = handler;
    }

    public RegisterTask(GpsSession extra, GpsdService owner, String host, GpsdHandler handler) {
        this.mode = 0;
        this.extra = extra;
        this.owner = owner;
        this.host = host;
        this.handler = handler;
        this.result = 0;
    }

    @Override
    public final void run() {
        InetAddress address;
        switch (this.mode) {
            case 0:
                address = null;
                try {
                    // The lookup only checks that the host resolves; the address is not used after
                    // the null test.
                    address = InetAddress.getByName((String)this.host);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                if (address == null) {
                    this.result = -1;
                    this.handler.sendEmptyMessage(-1);
                    return;
                }

                URI node = null;
                try {
                    node = new URI("ws://" + this.host + (((GpsSession)this.extra).bufferSize == 80 ? "" : ":" + ((GpsSession)this.extra).bufferSize) + "/signalk/v1/stream?subscribe=all");
                    ((GpsSession)this.extra).prevNode = node;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // A malformed address leaves prevNode unchanged and posts -1.
                    this.result = -1;
                }
                this.handler.sendEmptyMessage(this.result);
                return;
            default:
                Thread.currentThread().setPriority(MIN_PRIORITY);
                HttpURLConnection conn = null;
                StringBuilder ret = new StringBuilder();

                try {
                    // Only the three caller values pass through encodeParam; the AftrackClient
                    // parameter strings and status names are appended as they are.
                    String url = "http://register.example/register/eregister3.php?purpose=1" + "&" + (this.result == 0 ? AftrackClient.statParam : AftrackClient.personaliseParam)
                            + "&" + AftrackClient.userParam + "&" + AftrackClient.authParam + "&" + AftrackClient.productIdParam + AftrackClient.status.name1 + "&" + AftrackClient.installIdParam + AftrackClient.status.name2 + "&" + AftrackClient.name1Param + encodeParam(this.host) + "&" + AftrackClient.name2Param + encodeParam(this.owner) + "&" + AftrackClient.emailParam + encodeParam(this.extra);
                    // Spaces left in the unencoded parts become %20, so the request line carries
                    // no raw space.
                    url = url.replace(" ", "%20");
                    URL httpUrl = new URL(url);
                    conn = (HttpURLConnection) httpUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("User-Agent", "AFTrack");
                    conn.setDoOutput(true);
                    conn.connect();
                    int HttpResult = conn.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        // The body is read as UTF-8 and each line is re-terminated with \n before
                        // parsing.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            ret.append(line);
                            ret.append("\n");
                        }
                        AftrackClient.parseResponse(this.result, ret.toString());
                    } else {
                        // A non-200 answer stores the code and message, clears info and skips
                        // parsing.
                        AftrackClient.status.code = conn.getResponseCode();
                        AftrackClient.status.message = conn.getResponseMessage();
                        AftrackClient.status.info = "";
                    }
                } catch (IOException e) {
                    Log2.i("AFTrack-Lite", "NVC: error " + e.getMessage());

                    // -2 marks an I/O failure and -3 any other exception; both are negative,
                    // unlike HTTP codes.
                    AftrackClient.status.code = -2;
                    AftrackClient.status.message = "Error";
                } catch (Exception e) {
                    Log2.i("AFTrack-Lite", "NVC: error " + e.getMessage());

                    AftrackClient.status.code = -3;
                    AftrackClient.status.message = "Error";
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

                // Sent after every outcome, once status has been updated.
                this.handler.obtainMessage(this.result).sendToTarget();
        }
    }

    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into +, which is replaced so a space reads %20 as elsewhere in
        // the URL; for example, a b becomes a%20b. A null value becomes the text null.
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }
}
