/*
 * Runs one of two background jobs, picked by the constructor used: downloading a GPX or KML file
 * from a Uri into app storage and passing its path to a Handler, or connecting a Bluetooth RFCOMM
 * socket and reporting the outcome to the owning BluetoothGpsConnection. Both jobs share owner,
 * resource and target but store different types in them, and run casts them by type, so each
 * constructor's pairing must be kept.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import de.dortetia.aftrack.AFTrack;

import app.gps.BluetoothGpsConnection;

import app.log.Log2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public final class BackgroundThread extends Thread {
    public final Object owner;
    /**
     * 0 for the import constructor, 1 for the Bluetooth one; run treats any value other than 0 as
     * the Bluetooth job.
     */
    public final int type;
    // the Uri to import, or the Bluetooth socket
    public Object resource;
    // the result Handler, or the Bluetooth device
    public final Object target;

    public BackgroundThread(final AFTrack owner, final Uri uri, final Handler handler) {
        this.type = 0;
        this.owner = owner;
        this.resource = uri;
        this.target = handler;
    }

    /**
     * The secure socket is tried first and the insecure one only if that throws; if both fail,
     * resource stays null and run turns that into an ordinary connection failure.
     */
    public BackgroundThread(final BluetoothGpsConnection owner, final BluetoothDevice bluetoothDevice) {
        this.type = 1;
        this.owner = owner;
        this.target = bluetoothDevice;
        Object socket = null;
        BluetoothSocket bluetoothSocket;
        try {
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket = bluetoothSocket;
        }
        catch (IOException ex) {
            Log2.error("BT-ConnectThread", "create socket failed", ex);
            try {
                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                socket = bluetoothSocket;
            }
            catch (IOException ex2) {
                Log2.error("BT-ConnectThread", "create socket insecure failed", ex2);
            }
        }
        this.resource = socket;
    }

    /**
     * Casts resource to BluetoothSocket, so it is meant for Bluetooth threads; a failing close is
     * only logged.
     */
    public final void closeSocket() {
        try {
            if (this.resource != null) {
                ((BluetoothSocket)this.resource).close();
            }
        }
        catch (IOException ex) {
            Log2.error("BT-ConnectThread", "clear socket failed", ex);
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                this.setName("import");
                this.setPriority(Thread.MIN_PRIORITY);
                try {
                    final URLConnection openConnection = new URL(((Uri)this.resource).toString()).openConnection();
                    // A connect or read stalling beyond 10 s throws, and the catch below just logs
                    // it.
                    openConnection.setReadTimeout(10000);
                    openConnection.setConnectTimeout(10000);
                    String format;
                    final String contentType = format = openConnection.getContentType();
                    // Without a content type the Uri text itself is searched, e.g. a link ending
                    // in .gpx.
                    if (contentType == null) {
                        format = ((Uri)this.resource).toString();
                    }
                    // First match wins, in the order gpx, kml, xml: "application/gpx+xml" gives
                    // gpx, while a plain "text/xml" needs the Content-Disposition check. Any other
                    // type ends the thread with no file and no message.
                    if (format.contains("gpx")) {
                        format = "gpx";
                    }
                    else {
                        if (!format.contains("kml")) {
                            if (!format.contains("xml")) {
                                return;
                            }
                            // For generic XML the named file decides: a filename with .gpx gives
                            // gpx, one with .kml gives kml, and anything else returns.
                            final String headerField = openConnection.getHeaderField("Content-Disposition");
                            if (headerField.contains("filename") && headerField.contains(".gpx")) {
                                format = "gpx";
                            }
                            else {
                                if (!headerField.contains("filename") || !headerField.contains(".kml")) {
                                    return;
                                }
                                format = "kml";
                            }
                        }
                        else {
                            format = "kml";
                        }
                    }
                    final InputStream inputStream = openConnection.getInputStream();
                    final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 5120);
                    // Every import reuses temp.gpx or temp.kml in the external files directory,
                    // replacing the previous download.
                    final File file = new File(((AFTrack)this.owner).getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "/temp." + format);
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Copies in 5120-byte chunks until read returns -1, writing only the bytes
                    // actually read each time.
                    final byte[] array = new byte[5120];
                    while (true) {
                        final int read = bufferedInputStream.read(array);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(array, 0, read);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                    inputStream.close();
                    // Only a finished copy gets here; the handler receives what 0 with the file
                    // path as obj, which MessageCallback type 0 turns into
                    // AFTrack.showImportDialog.
                    final Message message = new Message();
                    message.what = 0;
                    message.obj = file.toString();
                    ((Handler)this.target).sendMessage(message);
                }
                catch (Exception ex) {
                    // Any failure is only logged, and the handler is not messaged.
                    Log2.error("AFTrack", "Exception.", ex);
                }
                return;
            }
            default: {
                ((BluetoothGpsConnection)this.owner).adapter.cancelDiscovery();
                // A null socket is raised as an IOException so it takes the same retry path as a
                // failed connect.
                try {
                    if (this.resource == null) {
                        throw new IOException("no socket");
                    }
                    ((BluetoothSocket)this.resource).connect();
                }
                catch (IOException ex2) {
                    ((BluetoothGpsConnection)this.owner).setState(1);
                    // After the owner is set to state 1, the socket is closed and dropped; then,
                    // after a 10 s pause, one retry is taken from the owner and reconnect
                    // requested, so failed attempts are spaced at least 10 s apart.
                    try {
                        if (this.resource != null) {
                            ((BluetoothSocket)this.resource).close();
                            this.resource = null;
                        }
                    }
                    catch (IOException ex3) {
                        Log2.error("BT-ConnectThread", "unable to clear() socket during connection failure", ex3);
                    }
                    try {
                        // An interrupt only cuts the pause short; the retry still follows.
                        Thread.sleep(10000L);
                    }
                    catch (InterruptedException ex4) {
                        ex4.printStackTrace();
                    }
                    BluetoothGpsConnection.decrementRetries((BluetoothGpsConnection)this.owner);
                    ((BluetoothGpsConnection)this.owner).reconnect();
                    return;
                }
                // connectThread is cleared under the owner's lock before the owner takes over the
                // socket through connected.
                synchronized (this.owner) {
                    BluetoothGpsConnection.connectThread = null;
                }
                ((BluetoothGpsConnection)this.owner).connected((BluetoothSocket)this.resource);
                return;
            }
        }
    }
}
