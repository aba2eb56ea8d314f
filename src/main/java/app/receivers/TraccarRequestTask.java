/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome as a toast on
 * the main thread. doInBackground opens the connection, attaches the session cookie held in the
 * service's pendingMessage field, writes the form-encoded body if there is one, and reads the
 * response. onPostExecute then turns the status field and the returned string into a message. The
 * cookie field lives on the service, so it carries over between tasks: a 200 with Set-Cookie
 * replaces it and a 204 clears it. Like any AsyncTask, each instance can be executed only once.
 */
package app.receivers;

import util.StringUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.dortetia.aftrack.util.online.gpsgate.TraccarService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final
public
class TraccarRequestTask extends AsyncTask<Void, Void, String> {

    public final TraccarService service;
    public final String url;
    public final String body;
    public final int method;

    /**
     * Stays -1 unless the server answered 200 or 204, in which case doInBackground sets it to 0;
     * onPostExecute reads it on the main thread after doInBackground returns.
     */
    public int status = -1;

    /**
     * params must hold at least one element, since params[0] is read without a check; passing a
     * single null gives a request with no body.
     */
    public TraccarRequestTask(TraccarService service, String url, int method, String... params) {
// service
        this.service = service;
// url
        this.url = url;
// body
        this.body = params[0];
// method: 0 = POST, 1 = DELETE, anything else = GET
        this.method = method;
    }

    @Override
    public final
    String doInBackground(Void... params) {
// Streams
        String result = null;
        OutputStream out;
        BufferedWriter writer;
// Connection
        HttpURLConnection connection = null;
        String httpMethod = (this.method == 0)
                ? "POST"
                : (this.method == 1)
                        ? "DELETE"
                        : "GET";

/*
 * – – – – – – Init HttpURLConnection object || null
 */
        try {

            // openConnection only creates the connection object; the network is first used by
            // getOutputStream or getResponseCode below, so connect failures surface in the second
            // try block.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod);
            connection.setRequestProperty("User-Agent", "AFTrack");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // 20 * 1000 = 20000 ms, used for the connect timeout and again for each read.
            connection.setConnectTimeout(20*1000);
            connection.setReadTimeout(20*1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            String cookie = service.pendingMessage; // session cookie kept from an earlier response

            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }

        } catch (MalformedURLException e) {
            connection = null;      // url has no correct url scenario
            e.printStackTrace();
        } catch (IOException e) {
            connection = null;      // url cannot be connected
            e.printStackTrace();
        }

/*
 * – – – – – – Transfer Request/Response, if connection != null
 */
        if (connection != null) {

            try {

                // A null body skips writing entirely; the writer encodes the text as UTF-8,
                // matching the charset named in the Content-Type header.
                if (body != null) {

                    out = connection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(body);                                 // fill body

                    // Flushing and closing push the buffered body out before the response code is
                    // requested.
                    writer.flush();
                    writer.close();
                    out.close();

                }
                // Sends the request if it has not gone out yet and blocks until the status line
                // arrives or the read timeout expires.
                int responseCode = connection.getResponseCode();

                // Only a 200 reads the body and replaces the stored cookie. A 200 without a
                // Set-Cookie header keeps the stored cookie.
                if (responseCode== HttpURLConnection.HTTP_OK) {

                    status = 0;
                    String responseMsg = connection.getResponseMessage();
                    StringBuffer sb = new StringBuffer();

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String buffer;
                    // readLine drops line terminators, so a body of "a\nb" ends up as "ab" in the
                    // result.
                    while ((buffer = in.readLine()) != null) {
                        sb.append(buffer);
                    }

                    in.close();

                    String cookie = connection.getHeaderField("Set-Cookie"); // keep the cookie without its attributes
                    if (cookie != null) {
                        this.service.pendingMessage = cookie;
                    }
                    // Example: a Set-Cookie value of "JSESSIONID=abc; Path=/" is stored as
                    // "JSESSIONID=abc".
                    if (cookie != null && cookie.indexOf(";") >= 0) {
                        this.service.pendingMessage = this.service.pendingMessage.substring(0, this.service.pendingMessage.indexOf(";"));
                    }

                    result = sb.toString();         // body, message

                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

                    // A 204 leaves result null, so onPostExecute shows no toast; it also drops the
                    // stored cookie, so the next request goes out without one.
                    status = 0;
                    String responseMsg = connection.getResponseMessage();

                    @SuppressWarnings("unused")
                    String traccarHost = TraccarService.traccarHost;
                    service.pendingMessage = null;

                } else {

                @SuppressWarnings("unused")
                String traccarHost = TraccarService.traccarHost;
                @SuppressWarnings("unused")
                String responseMsg = connection.getResponseMessage();

                }
            } catch (IOException e) {
                e.printStackTrace();

                // An I/O failure after a 200 or 204 was seen leaves status 0, so "no connection"
                // is shown as a normal message; an earlier failure leaves -1 and it is shown after
                // "No success: ".
                result = "no connection";

            } finally {
                // Reached on every path once a connection object exists, releasing it whether the
                // transfer succeeded or threw.
                connection.disconnect();
            }

        }
// return
        return result;
    }

    /*
     * – – – – – – Show the result, or the failure, as a toast
     */

    @Override
    public final
    void onPostExecute(String result) {
        super.onPostExecute(result);

        // Any status other than -1 means a 200 or 204 was received; other response codes and
        // failures while setting up the connection keep -1 and reach the else branch with result
        // null.
        if (status != -1) {

            if (result == null) {
//return (Message = null)
                return;
                    }
//OK message
            Context context = this.service.getApplicationContext();
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
//Error message
        } else {

            Toast.makeText(service.getApplicationContext(), StringUtils.concat("No success: ", result), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public final
    void onPreExecute() {
        super.onPreExecute();
    }

}
