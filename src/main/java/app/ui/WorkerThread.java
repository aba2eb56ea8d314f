package app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.service.chooser.ChooserTarget;
import android.text.TextUtils;
import android.util.Log;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import app.log.FlagHolder;
import app.log.Log2;
import app.map2.MapView2;
import app.map3.ZipSource;
import app.overlay2.TrackOverlay;
import app.track.DatabaseAccess;
import app.track.GpxWriter;
import app.track.GpsTracker;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.track.TaskRef;
import app.track.SmsReceiver;
import app.track.TrackManager;
import app.track.TrackMeta;
import app.track.WaypointManager;
import app.ui2.ActionClickListener6;
import app.files.FileUtils;
import org.mapsforge.map.layer.hills.LatchedLazyFuture;
import app.paths.AppPaths;
import util.StringUtils;
import util.TileMath;

/**
 * Runs one background job chosen by kind. The payload's type must match the kind, such as AFTrack
 * for 0, GpsTracker for 1 and TrackOverlay for 2, or the cast throws ClassCastException.
 */
public final class WorkerThread extends Thread {

    public final int kind;
    public final Object payload;

    public WorkerThread(int kind, Object payload) {
        super();
        this.kind = kind;
        this.payload = payload;
    }

    public WorkerThread(Object payload, String name, int kind) {
        super(name);
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Shortcut for kind 2, the map polygon loader.
     */
    public WorkerThread(TrackOverlay overlay) {
        super("MapManager-Thread");
        this.kind = 2;
        this.payload = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Exports stored rows, ordered by number, to storage.xml, then deletes the rows.
            case 0: {
                PrintWriter printWriter;
                setName("export");
                setPriority(Thread.MIN_PRIORITY);
                AFTrack activity = (AFTrack) payload;
                ArrayList<TrackMeta> entries = new ArrayList<TrackMeta>();
                // The database is created on first use and reused afterwards.
                if (SmsReceiver.database == null) {
                    SmsReceiver.database = new android.support.v4.media.session.AppDatabase(activity);
                }
                Cursor cursor = ((DatabaseAccess) SmsReceiver.database.delegate).query(SmsReceiver.storageUri, null, "", "number");
                if (cursor != null && cursor.moveToFirst()) {
                    entries = new ArrayList<TrackMeta>(cursor.getCount());
                    do {
                        int idx = cursor.getColumnIndexOrThrow("_id");
                        int idx1 = cursor.getColumnIndexOrThrow("name");
                        int idx2 = cursor.getColumnIndexOrThrow("number");
                        int idx3 = cursor.getColumnIndexOrThrow("message");
                        TrackMeta entry = new TrackMeta();
                        // The _id value is read but not kept.
                        if (!cursor.isNull(idx)) {
                            cursor.getLong(idx);
                        }
                        if (!cursor.isNull(idx1)) {
                            entry.name = cursor.getString(idx1);
                        }
                        if (!cursor.isNull(idx2)) {
                            entry.number = cursor.getString(idx2);
                        }
                        if (!cursor.isNull(idx3)) {
                            entry.message = cursor.getString(idx3);
                        }
                        entries.add(entry);
                    } while (cursor.moveToNext());
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
                // With no rows, no file is written and nothing is deleted.
                if (entries.size() != 0) {
                    String filename = StringUtils.concat(new StringBuilder(), AppPaths.dataDir, "storage.xml");
                    GpxWriter trackExport = new GpxWriter();
                    try {
                        File file = new File(filename);
                        String filedir = file.getParent();
                        file = new File(filedir);
                        if (!file.exists()) {
                            // If the directory or the file cannot be created, the method returns
                            // before the delete, so the rows are kept.
                            if (!file.mkdirs()) return;
                        }
                        printWriter = new PrintWriter(new FileOutputStream(new File(filename)));
                        trackExport.writer = printWriter;
                    } catch (FileNotFoundException e) {
                        Log.e("AFTrack-Lite", "Exception storage export", e);
                        return;
                    }
                    // The declared encoding is the platform default, which is the one PrintWriter
                    // uses over a FileOutputStream.
                    printWriter.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
                    trackExport.writer.print("<StorageList");
                    trackExport.writer.println(">");
                    for (TrackMeta entry : entries) {
                        if (trackExport.writer != null) {
                            trackExport.writer.println("<Storage>");
                            trackExport.writer.println("   <name>" + TextUtils.htmlEncode(String.valueOf(entry.name)) + "</name>");
                            trackExport.writer.println("   <number>" + TextUtils.htmlEncode(String.valueOf(entry.number)) + "</number>");
                            trackExport.writer.println("   <name>" + TextUtils.htmlEncode(String.valueOf(entry.message)) + "</name>");
                            trackExport.writer.println("</Storage>");
                        }
                    }
                    if (trackExport.writer != null) {
                        trackExport.writer.println("</StorageList>");
                    }
                    // The writer is closed before the rows are deleted, so a failed close leaves
                    // nothing half-removed. Nulling it prevents a second close.
                    if (trackExport.writer != null) {
                        trackExport.writer.close();
                        trackExport.writer = null;
                    }
                    if (printWriter.checkError()) {
                        Log.e("AFTrack-Lite", "Error writing storage export");
                        return;
                    }
                    ((DatabaseAccess) SmsReceiver.database.delegate).delete2(SmsReceiver.storageUri,
                            null);
                }
                break;
            }
            case 1: {
                GpsTracker model = (GpsTracker) payload;
                // Other threads may read 0.01 until the computed value replaces it.
                // GeomagneticField takes altitude in metres and time in milliseconds, and returns
                // degrees east.
                model.declination = 0.01;
                GeomagneticField gmf = new GeomagneticField((float) model.latitude, (float) model.longitude, (float) model.gpsAltitude, System.currentTimeMillis());
                model.declination = gmf.getDeclination();
                break;
            }
            case 2: {
                // Holding the lock on maps keeps the list from changing during the walk. Each
                // polygon vertex becomes a Location tagged with its map's id.
                synchronized (MapManager.maps) {
                    Iterator<MapInfo> it = MapManager.maps.iterator();
                    while (it.hasNext()) {
                        MapInfo mapInfo = it.next();
                        if (mapInfo.polygon != null) {
                            Iterator<MapPoint> it2 = mapInfo.polygon.iterator();
                            while (it2.hasNext()) {
                                MapPoint mapPointWGS84 = it2.next();
                                Location loc = new Location("");
                                loc.setLatitude(mapPointWGS84.position.latitude);
                                loc.setLongitude(mapPointWGS84.position.longitude);
                                ((TrackOverlay)payload).addLocation(mapInfo.id, loc);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Priority 1 is Thread.MIN_PRIORITY.
                setPriority(Thread.MIN_PRIORITY);
                TaskRef routeSession = TrackManager.currentSession;
                if (routeSession != null && routeSession.task != null) {
                    FlagHolder awpp = new FlagHolder();
                    // needsRefresh is set only when the fetch reports true. It is never cleared
                    // here.
                    if (TrackManager.database.applyPointExtensions(TrackManager.currentSession.task, awpp)) {
                        TrackManager.needsRefresh = true;
                    }
                }
                break;
            }
            case 4: {
                final ActionClickListener6 handler = (ActionClickListener6) payload;
                // For a waypoint at 52.5, 13.4 named Home, the builder holds
                // "geo:52.5,13.4?q=loc:52.5,13.4 (Home, " before the description and ")" are
                // passed to buildPath.
                String uri = StringUtils.concat(new StringBuilder("geo:").append(WaypointManager.currentWaypoint.latitude).append(",").append(WaypointManager.currentWaypoint.longitude).append("?q=loc:").append(WaypointManager.currentWaypoint.latitude).append(",").append(WaypointManager.currentWaypoint.longitude).append(" (").append(WaypointManager.currentWaypoint.name).append(", "), WaypointManager.currentWaypoint.description, ")");
                Intent geoMapIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                List<ResolveInfo> activities = ((MapFragmentBase) handler.fragment).getActivity().getPackageManager().queryIntentActivities(geoMapIntent, 0);
                ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
                ArrayList<ComponentName> choosenComponent = new ArrayList<ComponentName>();
                // One explicit VIEW intent is built per map app. Flag 1 is
                // FLAG_GRANT_READ_URI_PERMISSION. An intent is kept only if it still resolves.
                for (ResolveInfo app : activities) {
                    String packageName = app.activityInfo.packageName;
                    String className = app.activityInfo.name;
                    choosenComponent.add(new ComponentName(packageName, className));
                    Intent targetedShareIntent = new Intent();
                    targetedShareIntent.setAction("android.intent.action.VIEW");
                    targetedShareIntent.setData(Uri.parse(uri));
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                    targetedShareIntent.setPackage(app.activityInfo.packageName);
                    if (targetedShareIntent.resolveActivity(((MapFragmentBase) handler.fragment).getActivity().getPackageManager()) != null) {
                        targetedShareIntents.add(targetedShareIntent);
                    }
                }
                String shareText = SmsReceiver.buildWaypointText(handler.mapEntry);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, handler.mapEntry.name);
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                // 268435456 is FLAG_ACTIVITY_NEW_TASK. 65536 is MATCH_DEFAULT_ONLY, which limits
                // the query to default-category activities.
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activities = ((MapFragmentBase) handler.fragment).getActivity().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                List<Intent> targetedShareIntents2 = new ArrayList<Intent>();
                List<Parcelable> chooserTargets2 = new ArrayList<Parcelable>();
                for (ResolveInfo app : activities) {
                    String packageName = app.activityInfo.packageName;
                    String className = app.activityInfo.name;
                    choosenComponent.add(new ComponentName(packageName, className));
                    Intent targetedShareIntent = new Intent();
                    targetedShareIntent.setAction("android.intent.action.SEND");
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, handler.mapEntry.name);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetedShareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                    targetedShareIntent.setPackage(app.activityInfo.packageName);
                    targetedShareIntents2.add(targetedShareIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Icon icon = app.getIconResource() != 0 ? Icon.createWithResource(packageName, app.getIconResource()) : null;
                        chooserTargets2.add(new ChooserTarget(app.loadLabel(((MapFragmentBase) handler.fragment).getActivity().getPackageManager()),
                                icon, 1.0f, new ComponentName(packageName, className), targetedShareIntent.getExtras()));
                    }
                }
                // The chooser wraps the plain share intent. Map-app intents are added as extra
                // initial entries, and per-app share targets are added only on Android N and
                // later.
                Intent chooserIntent = Intent.createChooser(share, ((MapFragmentBase) handler.fragment).hostActivity.getString(R.string.menu_sendposition));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    chooserIntent.putExtra(Intent.EXTRA_CHOOSER_TARGETS, chooserTargets2.toArray(new Parcelable[]{}));
                }
                ((MapFragmentBase) handler.fragment).startActivity(chooserIntent);

                break;
            }
            case 5:
                break;
            case 6: {
                MapView2 mapView = (MapView2) payload;
                // Rendering is paused before the queued tasks are purged and the tile cache is
                // cleared, so no new tiles refill it meanwhile.
                mapView.pauseRendering();
                mapView.executor.purge();
                TileMath.clearCache();
                break;
            }
            case 7: {
                ZipSource zipSource = (ZipSource) payload;
                try {
                    // Status 0 means opening, 1 ready and 2 failed. A -1 that appears while the
                    // file is opening makes the file close again.
                    zipSource.status = 0;
                    zipSource.zipFile = new ZipFile(zipSource.file);
                    if (zipSource.status == -1) {
                        zipSource.zipFile.close();
                        zipSource.zipFile = null;
                    } else {
                        zipSource.detectExtension();
                        zipSource.status = 1;
                    }
                } catch (ZipException e2) {
                    zipSource.status = 2;
                    Log2.error("UnZip", "UnZip error: " + e2.getMessage(), e2);
                } catch (OutOfMemoryError oom) {
                    zipSource.status = 2;
                    Log2.error("UnZip", "OoM UnZip error: " + oom.getMessage(), oom);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        System.gc();
                    }
                } catch (IOException e2) {
                    zipSource.status = 2;
                    Log2.error("UnZip", "UnZip error: " + e2.getMessage(), e2);
                }
                // Only a successful open sends message 3 to the messenger; failures only log.
                if (zipSource.status == 1) {
                    Message mess = Message.obtain();
                    mess.what = 3;
                    try {
                        zipSource.messenger.send(mess);
                    } catch (RemoteException e2) {
                        Log2.warn("AFTrack-Lite", e2.toString());
                    }
                }
                break;
            }
            // Moves each file into dataDir by copying, then deleting the source. A file whose copy
            // fails stays in place, and deleting the directory fails while it still holds files.
            case 8:
                setName("export");
                setPriority(Thread.MIN_PRIORITY);
                File subDir = (File) payload;
                File[] files = subDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    try {
                        FileUtils.copyFile(files[i], new File(AppPaths.dataDir, files[i].getName()));
                        files[i].delete();
                    } catch (IOException e) {
                        Log2.warn("filecopy", e.getMessage());
                    }
                }
                subDir.delete();
                break;
            // Any other kind computes a LatchedLazyFuture on this thread (get() runs it when it has
            // not been started). Execution or interrupt errors are only printed.
            default: {
                try {
                    LatchedLazyFuture<?> job = (LatchedLazyFuture<?>) payload;
                    job.get();
                } catch (ExecutionException | InterruptedException e2) {
                    e2.printStackTrace();
                }
                break;
            }
        }
    }
}
