/*
 * Runs one of three background jobs, picked by the constructor that built it and stored in mode.
 * Mode 0 asks a routing service for a track and uses it to set a waypoint's altitude. Mode 1
 * exports a list of tracks to files, updating a progress dialog as it goes. Mode 2 keeps a socket
 * session to a gpsd-style server, parsing NMEA, gpsd JSON or SignalK lines into the service's
 * shared position. The Object fields hold different types in each mode, and run casts them to
 * match, so a field must only be read in the mode that set it.
 */
package app.track;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.UiHandler;

import androidx.documentfile.provider.DocumentFile;

import btools.routingapp.IBRouterService;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.gps.GpsdService;
import de.dortetia.aftrack.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.engine.GeoUtils;
import app.gps.ConnectionCallback;
import app.gps.NmeaParser;
import app.log.Log2;
import app.paths.AppPaths;
import app.settings.MapPreferencesFragment;
import app.ui2.DialogClickListener3;
import app.ui2.OrientationLockProgressDialog;
import app.ui2.TrackListFragment;
import app.files.FileUtils;

public final class GpsdClientThread extends Thread implements ConnectionCallback {

   /**
    * Chooses the branch in run: 0 is elevation import, 1 is export, and any other value, including
    * 2, runs runSession.
    */
   public final int mode;
   /**
    * A Handler in mode 0, a UiHandler in mode 1 and the owning GpsdService in mode 2.
    */
   public final Object context;
   /**
    * A request Bundle in mode 0, the progress dialog in mode 1 and the server host string in mode
    * 2.
    */
   public final Object payload;
   /**
    * The routing service proxy in mode 0 and the track id array in mode 1; in mode 2 it starts
    * null and holds the Socket once runSession creates it.
    */
   public Object source;
   /**
    * The target File in mode 0 and the filename ending appended to each track name in mode 1; in
    * mode 2 it stays null until the PrintWriter on the socket is made.
    */
   public Object file;
   /**
    * The Waypoint whose altitude is set in mode 0, the fragment used for resources and dialogs in
    * mode 1, and the socket's BufferedReader in mode 2.
    */
   public Object helper;
   /**
    * The server port in mode 2 and the export format in mode 1; in mode 0 it is overwritten with
    * the result that is sent as the Handler message code.
    */
   public int port;

   /**
    * Sets up mode 0; run casts source, payload, file, helper and context back to these parameter
    * types.
    */
   public GpsdClientThread(IBRouterService proxy, Bundle data, File privatePath, Waypoint wpt,
                    Handler handler) { // ImportElevations
      super("WptManager-Thread");
      mode = 0;

      source = proxy;
      payload = data;
      file = privatePath;
      helper = wpt;
      context = handler;
      port = 0;
   }

   /**
    * Sets up mode 1; no name is passed to Thread here, so the thread keeps its default name.
    */
   public GpsdClientThread(final TrackListFragment trackListFragment, Long[] tracksIds,
                    final OrientationLockProgressDialog dialog, String ending, int mFormat,
                    UiHandler handler) { // export
      mode = 1;
      helper = trackListFragment;
      source = tracksIds;
      payload = dialog;
      file = ending;
      port = mFormat;
      context = handler;
   }

   /**
    * Sets up mode 2; file and helper stay null until a connection succeeds, and the finally block
    * in runSession checks them for null.
    */
   public GpsdClientThread(GpsdService service, String host, int portNumber) { // Gpsd client
      super();
      mode = 2;
      context = service;
      source = null;
      payload = host;
      port = portNumber;
      setName("Gpsd");
   }

   /**
    * Connects with 20 s connect and read timeouts, then reads lines until the service's stop flag
    * is set or the stream ends, and on exit releases the connection and may schedule a reconnect.
    */
   private void runSession() {
      // With no active network, message 1008 is still sent, but the connect attempt goes ahead
      // anyway.
      if (!isNetworkConnected() && GpsdService.getHandler() != null) {
         Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
      }

      // The session start time, passed to scheduleReconnect in the finally block when the session
      // ends without a stop request.
      long offset = System.currentTimeMillis();
      Socket mSocket = null;

      try {
         try {
            // Tags this thread's socket traffic for TrafficStats until clearThreadStatsTag in the
            // finally block.
            TrafficStats.setThreadStatsTag(61453);
            source = new Socket();
            ((Socket) source).setSoTimeout(20000);
            ((Socket) source).connect(new InetSocketAddress((String) payload, port), 20000);
            mSocket = (Socket) source;
            (mSocket).setKeepAlive(true);
         } catch (UnknownHostException exc) {
            synchronized ((GpsdService) context) {
               GpsdService.releaseConnection((GpsdService) context);
            }
            if ((Socket) source != null) {
               ((Socket) source).close();
            }
            if (GpsdService.getHandler() != null) {
               Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
            }
            // The return still passes through the outer finally, which closes the streams and may
            // release the connection and schedule a reconnect again.
            return;
         } catch (SocketException exc) {
            synchronized ((GpsdService) context) {
               GpsdService.releaseConnection((GpsdService) context);
            }
            if ((Socket) source != null) {
               ((Socket) source).close();
            }
            // A refused or reset connection is retried right away, but only when a network is up.
            if (isNetworkConnected()) {
               GpsdService.resetConnection();
               GpsdService.setConnectionFailed(false);
               ((GpsdService) context).scheduleReconnect(System.currentTimeMillis());
               if (GpsdService.getHandler() != null) {
                  Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
               }
            }
            return;
         } catch (IOException exc) {
            synchronized ((GpsdService) context) {
               GpsdService.releaseConnection((GpsdService) context);
            }
            if ((Socket) source != null) {
               ((Socket) source).close();
            }
            return;
         }

         // Autoflush is on, so each println reaches the socket at once.
         file = new PrintWriter((mSocket).getOutputStream(), true);
         helper = new BufferedReader(new InputStreamReader((mSocket).getInputStream()), 8192);
         GpsdService.showConnectedNotification((GpsdService) context);
         GpsdService.setConnectionFailed(false);

         String line;
         while (!GpsdService.isStopRequested()) {
            // Input is read only when ready() reports data. When nothing is waiting, one character
            // is waited for up to 50 ms and put back, and the loop rechecks the stop flag instead of
            // waiting in readLine. ready() stays false at end of stream, so that read ends the loop.
            if (!((BufferedReader) helper).ready()) {
               (mSocket).setSoTimeout(50);
               ((BufferedReader) helper).mark(1);
               try {
                  if (((BufferedReader) helper).read() < 0) {
                     break;
                  }
                  ((BufferedReader) helper).reset();
               } catch (SocketTimeoutException idle) {
               }
               (mSocket).setSoTimeout(20000);
            }
            // After the peek above, ready is true when at least one character arrived, so readLine
            // mostly finds data instead of blocking.
            if (((BufferedReader) helper).ready()) {
               line = ((BufferedReader) helper).readLine();
               if (line != null) {
                  // After this check the VERSION line is still passed to parseJsonLine below,
                  // since it begins with the class key.
                  if (line.startsWith("{\"class\":\"VERSION\"")) {
                     GpsdService.onVersionReceived((GpsdService) context);
                     // ask gpsd to stream NMEA sentences instead of JSON reports
                     onError("?WATCH={\"enable\":true,\"nmea\":true,\"json\":false}");
                  }

                  try {
                     // The order of checks matters: gpsd JSON lines start with the class key and
                     // are matched before the generic brace or bracket test, so only other JSON
                     // reaches the SignalK parser.
                     if (line.startsWith("$") || line.startsWith("!")) {
                        if (NmeaParser.parseNmea(line, GpsdService.getPosition(), false)) {
                           GpsdService.getTracker().onLocationUpdate(null);
                           if (GpsdService.getHandler() != null) {
                              Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
                           }
                        }
                     } else if (line.startsWith("{\"class\":")) {
                        if (NmeaParser.parseJsonLine(line, GpsdService.getPosition())) {
                           GpsdService.getTracker().onLocationUpdate(null);
                           if (GpsdService.getHandler() != null) {
                              Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
                           }
                        }
                     } else if ((line.startsWith("{") || line.startsWith("["))
                             && NmeaParser.parseSignalK(line, GpsdService.getPosition())) {
                        GpsdService.getTracker().onLocationUpdate(null);
                        if (GpsdService.getHandler() != null) {
                           Message.obtain(GpsdService.getHandler(), 1000).sendToTarget();
                        }
                     }
                  } catch (Exception exc) {
                     // A line that fails to parse is only logged, and the session keeps reading.
                     Log2.info("AFTrack", "line error " + line);
                     exc.printStackTrace();
                  }
                  // Skips the sleep, so lines already buffered are read back to back; the 50 ms
                  // pause applies only when no line was ready.
                  continue;
               }

               // end of stream
               (mSocket).isConnected();
               (mSocket).isInputShutdown();
               // Reached when readLine returns null although ready was true.
               GpsdService.handleDisconnect((GpsdService) context);
               ((BufferedReader) helper).reset();
            }

            Thread.sleep(50L);
         }

         // The loop was left by a read of -1 rather than a stop request, so this counts as a
         // disconnect.
         if (!GpsdService.isStopRequested()) {
            GpsdService.handleDisconnect((GpsdService) context);
         }
      } catch (Exception e) {
         e.toString();
         GpsdService.handleDisconnect((GpsdService) context);
      } finally {
         TrafficStats.clearThreadStatsTag();
         GpsdService.onSessionEnd((GpsdService) context);

         try {
            if ((PrintWriter) file != null) {
               ((PrintWriter) file).close();
            }
            if ((BufferedReader) helper != null) {
               ((BufferedReader) helper).close();
            }
            if (mSocket != null) {
               (mSocket).close();
            }
         } catch (IOException closeError) {
            closeError.printStackTrace();
         }

         // A requested stop only reports the disconnect. Any other ending closes the socket,
         // releases the connection under the service lock, and, if a network is up, schedules a
         // reconnect based on the session start time.
         if (GpsdService.isStopRequested()) {
            GpsdService.handleDisconnect((GpsdService) context);
         } else {
            if (mSocket != null) {
               try {
                  (mSocket).close();
               } catch (IOException closeError) {
                  closeError.printStackTrace();
               }
            }
            synchronized ((GpsdService) context) {
               GpsdService.releaseConnection((GpsdService) context);
            }

            if (isNetworkConnected()) {
               ((GpsdService) context).scheduleReconnect(offset);
               if (GpsdService.getHandler() != null) {
                  Message.obtain(GpsdService.getHandler(), 1008).sendToTarget();
               }
            }
         }
      }
   }

   @Override
   public final void onError(String error) {
      WorkerThread t = new WorkerThread(13, this, error);
      t.start();
   }

   @Override
   public final void onClosed() {
      // Sets the static flag that the read loop checks on each pass, so the session ends on its
      // next check.
      GpsdService.stopRequested = true;
   }

   /**
    * Returns false when there is no active network at all, otherwise whether that network is
    * connected.
    */
   public final boolean isNetworkConnected() {
      final ConnectivityManager connectivityManager = ((GpsdService) context).connectivityManager;
      final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null) return false;
      return networkInfo.isConnected();
   }

   @Override
   public final void run() {
      int what;
      switch (mode) {
         case 0:
            try {
               String trackfile;
               double ele;

               Object ibrouterProxy = source;
               Bundle bundle = (Bundle) payload;
               String message = ((IBRouterService) ibrouterProxy).getTrackFromParams(bundle);
               // With no track from the service, an existing file from an earlier run is used; if
               // there is none the thread returns without sending any Handler message.
               if (message == null) {
                  if (!((File) file).exists()) {
                     return;
                  }
                  trackfile = ((File) file).getAbsolutePath();
               } else if (message.startsWith("<")) {
                  FileUtils.writeText((File) file, message);
                  trackfile = ((File) file).getAbsolutePath();
               } else {
                  // Any other reply is logged if the waypoint has no elevation; otherwise the
                  // waypoint gets its elevation from GeoUtils, and 0 or 1 is sent.
                  ele = GeoUtils.getElevation(((Waypoint)helper).latitude, ((Waypoint)helper).longitude);
                  if (Double.isNaN(ele)) {
                     Log2.error(AFTrack.getAppContext().getPackageName(), message);
                     ((Handler) context).sendEmptyMessage(0);
                  } else {
                     ((Waypoint)helper).altitude = ele;
                     ((Handler) context).sendEmptyMessage(1);
                  }
                  return;
               }
               // The value returned from the file is sent as the message code, so the Handler sees
               // the same value that this call returned.
               port = WaypointManager.readElevationFromFile(trackfile, (Waypoint) helper);
               ((Handler) context).sendEmptyMessage(port);
            } catch (Exception e) {
               // Any failure, including a wrong cast of the fields, is reported as message 0.
               what = 0;
               ((Handler) context).sendEmptyMessage(what);
            }
            return;
         case 1:
            // This thread's looper never runs, so the alert below is shown on the UI thread.
            Looper.prepare();
            try {
               Long[] tracksIds = (Long[]) source;
               // Numbers the tracks from 1 in the progress text, so the third export shows the
               // waiting text followed by 3.
               int count = 1;
               for (long id : tracksIds) {
                  ((OrientationLockProgressDialog) payload).setMessage(String.valueOf(
                           ((TrackListFragment)helper).getResources()
                                 .getText(R.string.waiting))
                        + " "
                        + count);
                  TrackStatistics trackstats = TrackManager.findTrack(id);
                  // The default path is dataDir plus track name plus ending; it is replaced only
                  // with scoped storage on Android 10 or later.
                  String path = AppPaths.dataDir + trackstats.trackName + (String) file;
                  if (AppPaths.scopedStorage) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //  10 / 29
                        Uri scopedStorage = MapPreferencesFragment.getExportDirectory(AFTrack.getAppContext());
                        File folder = new File(scopedStorage.toString());

                        // If the export Uri's string works as a writable folder path, a plain file
                        // path is used; otherwise the export goes through the document tree.
                        if (folder.canWrite()) {
                           path = folder.getAbsolutePath() + "/" + trackstats.trackName + (String) file;
                        } else {
                           DocumentFile documentFile = FileUtils.fromUri(AFTrack.getAppContext(), scopedStorage);
                           Uri fileUri = documentFile.getUri();
                           java.util.Objects.toString(fileUri);
                           documentFile.canRead();
                           documentFile.canWrite();

                           if (!documentFile.canWrite()) {
                              AlertDialog.Builder mBuilder = (new AlertDialog.Builder(((TrackListFragment)helper).getActivity()))
                                    .setIcon(R.drawable.icon)
                                    .setTitle(R.string.app_name)
                                    .setMessage(((TrackListFragment) helper).getString(R.string.no_export_directory))
                                    .setPositiveButton(R.string.ok, new DialogClickListener3(10,this))
                                    .setNegativeButton(R.string.cancel, null);
                              ((TrackListFragment)helper).getActivity().runOnUiThread(() -> mBuilder.create().show());
                              // Returning here skips the remaining tracks, but the finally block
                              // still sends message 0 to the handler.
                              return;
                           }

                           // replace an existing export of the same name
                           DocumentFile exportFile = documentFile.findFile(trackstats.trackName + (String) file);
                           if (exportFile != null) {
                              Uri fileUri2 = exportFile.getUri();
                              java.util.Objects.toString(fileUri2);
                              exportFile.canRead();
                              exportFile.canWrite();
                              exportFile.delete();
                           }
                           DocumentFile documentDir = DocumentFile.fromTreeUri(AFTrack.getAppContext(), scopedStorage);
                           DocumentFile newFile = documentDir.createFile("", trackstats.trackName + (String) file);
                           Uri fileUri3 = newFile.getUri();
                           java.util.Objects.toString(fileUri3);
                           newFile.canRead();
                           newFile.canWrite();
                           // From here the path is a content Uri string, not a file system path.
                           path = newFile.getUri().toString();
                        }
                     }
                  }
                  // The export format comes from port; one exception ends the loop, so later
                  // tracks are not exported.
                  TrackManager.exportTrack(trackstats, port, 0, path);
                  count++;
               }
            } catch (Exception myCrash) {
               Log2.info("export", myCrash.getLocalizedMessage());
            } finally {
                ((Handler) context).sendEmptyMessage(0);
            }

            return;
         default:
            // runSession runs on this thread and returns only when the session has ended.
            runSession();
            break;
      }
   }
}
