/*
 * Receives incoming SMS broadcasts, recognizes position reports in many text layouts, and turns
 * them into waypoints kept by WaypointManager and its database. onReceive joins the message parts
 * and chooses a path by text pattern. Broad matches go to WaypointManager.importWaypointFromSms. A
 * few link and battery formats are parsed here, first by NmeaParser.parseNmea and then by
 * parseSmsLocation, into a GpsTracker that becomes a new Waypoint. A position request from the
 * configured number is answered through sendSms, and when the app is the default SMS app any other
 * text is written to the inbox and announced by a notification. Static helpers cover UTC date
 * parsing, copying an asset template to build waypoint text, contact-name lookup, loading
 * TrackMeta entries from JSON and a help dialog, with shared state held in static fields here, in
 * WaypointManager and in AFTrack.
 */
package app.track;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.SMSPrefs;

import app.files.FileUtils;
import app.gps.NmeaParser;
import app.log.GeoFormat;
import app.log.Log2;
import app.log.NotificationHelper;
import app.normevo.AppUtils;
import app.paths.AppPaths;
import app.receivers.ReceiverRegistry;
import app.ui.IntentWebViewClient;
import app.ui.MapLanguageClickListener;
import util.TileMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver for incoming SMS whose helpers are all static, so they can be called without
 * an instance; only the constructors and onReceive use an instance.
 */
public final class SmsReceiver extends BroadcastReceiver {
    /**
     * Shared compact timestamp layout of twelve digits: day, month, two-digit year, hour, minute
     * and second. The static block below sets it to UTC, and parseCompactDate is its only user in
     * this class.
     */
    public final static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("ddMMyyHHmmss");

    /**
     * TrackMeta entries filled by loadParams; the list object itself is final and is cleared and
     * refilled in place, so references held elsewhere see each reload.
     */
    public final static java.util.ArrayList<TrackMeta> params = new java.util.ArrayList<>();

    public static android.support.v4.media.session.AppDatabase database;

    public final static android.net.Uri reportsUri = android.net.Uri.parse("content://org.example.trackapp.lite/reports");
    public final static android.net.Uri storageUri = android.net.Uri.parse("content://org.example.trackapp.lite/storage");
    
    /**
     * Single EventReceiver shared by all instances; the context constructor registers it at most
     * once, because it copies it into receiver on the first call.
     */
    public final static EventReceiver defaultReceiver = new EventReceiver(0);
    /**
     * Null until the first SmsReceiver(Context) call; after that it stays non-null, and that is
     * what stops a second registration of the same receiver.
     */
    public static EventReceiver receiver;

    /**
     * Stays null for instances the system creates through the no-arg constructor; onReceive works
     * only with its own context parameter, not with this field.
     */
    public final Context context;

    static {
        // Pins parsing to UTC so that a compact timestamp gives the same epoch value whatever the
        // device time zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The receiver Android creates from the manifest for SMS_RECEIVED / SMS_DELIVER. */
    public SmsReceiver() {
        // Nothing is registered here; only the Context constructor registers the plugin receiver.
        context = null;
    }

    /**
     * Stores the context and, on the first construction only, registers the shared EventReceiver
     * for the plugin RECEIVE action. Later instances reuse that registration.
     */
    public SmsReceiver(Context c) {
        context = c;
        if (receiver == null) {
            receiver = defaultReceiver;
            var filter = new IntentFilter("org.example.aftrack.plugin.sms.RECEIVE");
            // On API 33 and higher the registration goes through ReceiverRegistry; on older
            // versions Context.registerReceiver is called directly with the same filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistry.registerReceiver(c, receiver, filter);
            } else {
                c.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Handles an incoming SMS broadcast. It does nothing unless AFTrack.gpsConnected and
     * AFTrack.anchorWatching are both true, and it ignores SMS_DELIVER so the message is handled
     * once. The raw body drives format detection, while the display body is used for the inbox
     * copy and the notification. Whenever a branch consumes the message it calls abortBroadcast,
     * which has an effect only on ordered broadcasts.
     */
    @Override
    public final void onReceive(Context context, android.content.Intent intent) {
        // Both flags must be true; if either is false the SMS is left entirely to other receivers.
        if (!AFTrack.gpsConnected || !AFTrack.anchorWatching) {
            return;
        }
        android.os.Bundle bundle = intent.getExtras();
        // Any action containing SMS_DELIVER returns here, so only the received action continues to
        // parsing.
        if (intent.getAction().contains("android.provider.Telephony.SMS_DELIVER")) {
            return;
        }
        // The PDU array in the extras holds one entry per part of a long message; the code assumes
        // the extras and this key are present.
        Object[] pdusObj = (Object[]) bundle.get("pdus");
        android.telephony.SmsMessage[] messages = new android.telephony.SmsMessage[pdusObj.length];
        // a long SMS arrives in several parts; its text is all of them joined
        String text = "";
        for (int i = 0; i < pdusObj.length; i++) {
            messages[i] = android.telephony.SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            text += messages[i].getMessageBody();
        }
        // A second pass over the same PDUs collects getDisplayMessageBody instead of
        // getMessageBody. The result is kept apart from text, and it is what gets stored in the
        // inbox and shown in the notification.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        String displayText = "";
        if (pdus != null) {
            for (Object pdu : pdus) {
                android.telephony.SmsMessage smsMessage = android.telephony.SmsMessage.createFromPdu((byte[]) pdu);
                displayText += smsMessage.getDisplayMessageBody();
            }
        }
        // Coarse filter for texts handed to importWaypointFromSms. Because && binds tighter than
        // ||, the "@" test needs at least three ';' parts, and the last alternative needs "OK!"
        // together with "lat:" and "lon:". For example "a,b,c,d,e,f,g,h,i" splits into 9 comma
        // fields and matches, and so does any text of three or more lines.
        if (text.contains("$GP") || text.toLowerCase().contains("lat:") || text.toLowerCase().contains("latitude = ") || text.toLowerCase().contains(";(good)") || text.toLowerCase().contains("LAENGE") || text.toLowerCase().contains("LONG") || text.startsWith("MVGSMS,0") || text.startsWith("!LOC") || text.startsWith("!TRC") || text.startsWith("@") && text.split(";").length >= 3 || text.split(",").length == 10 || text.split(",").length == 9 || text.startsWith("DATE") || text.contains("maps.google.com/") || text.split("\n").length >= 3 || text.startsWith("OK!") && text.toLowerCase().contains("lat:") && text.toLowerCase().contains("lon:")) {
            // The sender is passed as a contact display name when one is found, otherwise as the
            // raw number. Only a true result leads to the optional resend and to aborting the
            // broadcast.
            if (WaypointManager.importWaypointFromSms(context, lookupContactName(context, messages[0].getDisplayOriginatingAddress()), text)) {
                int type = SMSPrefs.defaultValue;
                SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
                // The text is resent through AFTrack.sendPositionText only when both sms_resend
                // and sms_with_log are true; each defaults to false.
                if (preferences.getBoolean("sms_resend", false) && preferences.getBoolean("sms_with_log", false)) {
                    AFTrack.sendPositionText(context, text, true);
                }
                abortBroadcast();
            }
        } else {
            // Texts that skip the broad filter but contain one of two map link hosts, or both
            // "AKKU" and "MOBIL A", are parsed here instead of being handed to the importer.
            if (text.contains("m.geodog.de") ||
                    text.contains("maps.blackberry.com") ||
                    text.contains("AKKU") && text.contains("MOBIL A")) {
                String fromName = lookupContactName(context, messages[0].getDisplayOriginatingAddress());
                String body = text;
                var oldWpt = WaypointManager.currentWaypoint;
                GpsTracker track = new GpsTracker();
                // One-element array used as an output slot; parseSmsLocation resets it to null and
                // may fill in a device identifier.
                String[] imei = new String[]{null};
                StringBuilder wpt = new StringBuilder();
                boolean valid;
                try {
                    // NMEA parsing is tried first, and parseSmsLocation only when it returns
                    // false. Any exception from either parser counts as no position.
                    valid = NmeaParser.parseNmea(body, track, true) || parseSmsLocation(body, track, imei);
                    // A battery text that yields no coordinates is still accepted. Its body is
                    // copied into wpt, and a non-empty wpt sends control to the update branch
                    // below instead of creating a new waypoint.
                    if (!valid && body.contains("AKKU") && body.contains("MOBIL A")) {
                        wpt.setLength(0);
                        wpt.append(body);
                        valid = true;
                    }
                } catch (Exception ignored) {
                    valid = false;
                }
                if (valid) {
                    // An empty wpt means real coordinates were parsed into track, so a new
                    // waypoint is built and inserted.
                    if (wpt.length() <= 0) {
                        // The current group is loaded lazily from the saved id under
                        // "lastwptgrpid", which defaults to 0. The database must exist before
                        // getGroup is called, so it is created here first when missing.
                        if (WaypointManager.currentGroup == null) {
                            long groupId = PreferenceManager.getDefaultSharedPreferences(context).getLong("lastwptgrpid", 0L);
                            if (WaypointManager.database == null) {
                                WaypointManager.database = new android.support.v4.media.session.AppDatabase(context);
                            }
                            WaypointManager.currentGroup = WaypointManager.database.getGroup(groupId);
                        }
                        // Second check for the case where a group was already set but the database
                        // handle is still null; the insert below needs it.
                        if (WaypointManager.database == null) {
                            WaypointManager.database = new android.support.v4.media.session.AppDatabase(context);
                        }
                        Waypoint waypoint = new Waypoint();
                        // Group values fill the new waypoint as the code names them, and its name
                        // is "#" plus the sender name, so a contact shown as "Boat" gives "#Boat".
                        waypoint.timestamp = WaypointManager.currentGroup.groupId;
                        waypoint.radius = WaypointManager.currentGroup.size;
                        waypoint.group = WaypointManager.currentGroup.sortOrder;
                        waypoint.name = "#" + fromName;
                        waypoint.label = WaypointManager.currentGroup.iconPath;

                        waypoint.setLatitude(track.latitude);
                        waypoint.setLongitude(track.longitude);
                        waypoint.altitude = track.getGpsAltitude();

                        waypoint.speed = track.speed;
                        // Keeps range at least as large as the reported speed: with speed 7 and
                        // range 5, range becomes 7.
                        if (waypoint.speed > waypoint.range) {
                            waypoint.range = waypoint.speed;
                        }
                        waypoint.heading = track.pressure;
                        waypoint.status = track.pressureSamples;
                        waypoint.recordedAt = track.timestamp;

                        // The insert returns a content Uri whose last path segment is parsed as
                        // the row id; a segment that is not numeric makes parseLong throw.
                        android.net.Uri uri = WaypointManager.database.insertWaypoint(waypoint);
                        waypoint.rowId = Long.parseLong(uri.getLastPathSegment());
                        // Makes the new waypoint the current one, which the update branch below
                        // checks first by name.
                        WaypointManager.currentWaypoint = waypoint;

                        // UI side effects run only while uiHandler is set. The waypoint joins the
                        // in-memory list, the map refreshes when fullscreen, a sound plays in
                        // debug mode, message 104 is posted to the handler, and a toast names the
                        // sender when sound is enabled.
                        if (WaypointManager.uiHandler != null) {
                            WaypointManager.waypoints.add(waypoint);
                            if (AFTrack.isFullscreen) {
                                AFTrack.mapFragment.refresh(3);
                            }
                            if (AFTrack.isDebugMode) {
                                try {
                                    // Sound failures are swallowed so they cannot stop the
                                    // waypoint message and toast that follow.
                                    TileMath.playSound(AFTrack.getAppContext());
                                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ignored) {
                                }
                            }
                            android.os.Message.obtain(WaypointManager.uiHandler, 104).sendToTarget();
                            if (AFTrack.isSoundEnabled) {
                                android.widget.Toast.makeText(AFTrack.getAppContext(), fromName + AFTrack.getAppContext().getResources().getText(R.string.receive_sms), android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // update the waypoint of this sender instead of creating a new one
                        Waypoint existing;
                        // Looks for this sender's waypoint, first in the current waypoint by exact
                        // name equality with fromName, then in the database through findWaypoint;
                        // when neither finds it, nothing is updated.
                        if (WaypointManager.currentWaypoint != null && WaypointManager.currentWaypoint.name.equals(fromName)) {
                            existing = WaypointManager.currentWaypoint;
                        } else {
                            existing = WaypointManager.database.findWaypoint(fromName);
                        }
                        if (existing != null) {
                            WaypointManager.currentWaypoint = existing;
                            WaypointManager.updateWaypoint(existing);
                        }
                        // Clearing valid keeps the broadcast alive, so this message also continues
                        // to the inbox handling below.
                        valid = false;
                    }
                }
                // Only a newly created waypoint consumes the SMS; the broadcast is aborted and the
                // method ends.
                if (valid) {
                    abortBroadcast();
                    return;
                }
            } else if (text.contains("aftrack.getposition()")) {
                String pwd = SMSPrefs.getSendToNumber(context);
                if (android.telephony.PhoneNumberUtils.compare(pwd, messages[0].getDisplayOriginatingAddress())) {
                    sendSms(context, pwd, AFTrack.buildSmsText(context, AFTrack.getMapSettings()));
                    abortBroadcast();
                    return;
                }
            }
            // Every text not consumed above ends here. It is stored and announced only when this
            // app is the default SMS app, because the system then leaves writing the inbox to that
            // app.
            if (AFTrack.getAppContext() != null) {
                String defaultSmsApp = android.provider.Telephony.Sms.getDefaultSmsPackage(AFTrack.getAppContext());
                if (defaultSmsApp.equals(AFTrack.getAppContext().getPackageName())) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("address", messages[0].getDisplayOriginatingAddress());
                    values.put("body", displayText);
                    // Zero for read and seen marks the stored message as new and unread.
                    values.put("read", 0);
                    values.put("seen", 0);
                    AFTrack.getAppContext().getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), values);
                    // Aborting after the insert stops other receivers of an ordered broadcast from
                    // handling the same message again.
                    abortBroadcast();

                    // Create a new notification
                    long when = System.currentTimeMillis();
                    // Tapping the notification opens the launch activity of
                    // AFTrack.defaultSmsPackage; FLAG_IMMUTABLE is required for PendingIntents on
                    // API 31 and higher.
                    android.content.Intent launchIntent = AFTrack.getAppContext().getPackageManager().getLaunchIntentForPackage(AFTrack.defaultSmsPackage);
                    var pi = android.app.PendingIntent.getActivity(AFTrack.getAppContext(), 0, launchIntent, android.app.PendingIntent.FLAG_IMMUTABLE);
                    android.app.Notification notification = NotificationHelper.buildNotification(AFTrack.getAppContext(), messages[0].getDisplayOriginatingAddress(), displayText, R.drawable.notify_sms, pi, null);
                    // Adds the system default sound, vibration and lights to whatever
                    // NotificationHelper built.
                    notification.defaults = android.app.Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS;

                    // The notification id comes from the first part's SIM index, so a later
                    // message with the same index replaces the earlier notification.
                    NotificationManagerCompat.from(AFTrack.getAppContext()).notify(messages[0].getIndexOnIcc(), notification);
                }
            }
        }
    }

    /**
     * Copies an asset to targetFile only when the file does not exist yet, so an existing file is
     * never overwritten. It creates AppPaths.dataDir first and streams the asset in 1024-byte
     * chunks. If the directory cannot be created, nothing is written and no error is reported.
     */
    public static void copyAsset(File targetFile, String assetName) {
        if (!targetFile.exists()) {
            String path = targetFile.getAbsolutePath();
            try (InputStream in = AFTrack.getAppContext().getAssets().open(assetName)) {
                File dir = new File(AppPaths.dataDir);
                if (dir.exists() || dir.mkdirs()) {
                    try (OutputStream out = new FileOutputStream(path)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // InputStream.read returns -1 at end of stream; the loop also stops on a 0
                        // return.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // On an I/O failure any partly written file is deleted, so the next call sees no
                // file and copies again.
                e.printStackTrace();
                targetFile.delete();
            }
        }
    }

    /**
     * Builds a text from the template waypoint.txt in AppPaths.dataDir, which is copied from the
     * assets on first use. Template lines are joined without line breaks. %lat and %lon become the
     * coordinates from GeoFormat.formatLocation with argument 8, %adr becomes the description, and
     * %name becomes the URL-encoded name. On a read error the text built so far is returned, which
     * may be the empty string.
     */
    public static String buildWaypointText(Waypoint wpt) {
        String result = "";
        String wptPath = AppPaths.dataDir + "waypoint.txt";
        File wptFile = new File(wptPath);
        copyAsset(wptFile, "waypoint.txt");
        try {
            InputStream inputStream = new FileInputStream(wptFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String receiveString;
            // readLine strips line endings, so a two-line template "a" and "b" becomes "ab".
            while ((receiveString = reader.readLine()) != null) {
                result += receiveString;
            }
            reader.close();
            inputStream.close();
            TrackPoint pt = wpt.toRoutePoint();
            // loc refers to the shared GeoFormat.emptyValue object itself rather than a new
            // location, and setFromRecord writes this waypoint's point into it.
            ExtendedLocation loc = GeoFormat.emptyValue;
            loc.setFromRecord(pt);
            String[] coord = GeoFormat.formatLocation(loc, 8);
            // replaceAll treats both arguments as regular-expression text; the placeholders hold
            // no special characters, and coord[0] and coord[1] are used as replacements.
            result = result.replaceAll("%lat", coord[0]);
            result = result.replaceAll("%lon", coord[1]);
            if (result.contains("%adr")) {
                // A description of exactly "---" is written as "-"; any other description is
                // inserted unchanged.
                String adr = wpt.description.equals("---") ? "-" : wpt.description;
                result = result.replace("%adr", adr);
            }
            if (result.contains("%name")) {
                // Uri.encode percent-encodes the name, for example "My Boat" becomes "My%20Boat",
                // so it can sit inside a link.
                result = result.replace("%name", android.net.Uri.encode(wpt.name));
            }
        } catch (FileNotFoundException e) {
            Log2.i("AFTrack", "wpt " + e.getMessage());
        } catch (IOException e) {
            Log2.i("AFTrack", "wpt " + e.getMessage());
        }
        return result;
    }

    /**
     * Resolves a phone number to a contact display name through ContactsContract.PhoneLookup and
     * returns the first matching row. When there is no match, or the query fails in any way
     * (missing permission, a null cursor), the failure is logged and the unchanged sender string
     * is returned.
     */
    public static String lookupContactName(Context context, String sender) {
        try {
            android.net.Uri lookupUri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(sender));
            String[] projection = new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME};
            android.database.Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
            // A cursor with no rows is closed and falls through to return the original number.
            if (cursor.moveToFirst()) {
                sender = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME));
                cursor.close();
                return sender;
            }
            cursor.close();
        } catch (Exception ex) {
            Log2.i("AFTrack", "sms get contact " + ex.getMessage());
        }
        return sender;
    }

    /**
     * Parses a twelve-digit compact timestamp with the shared UTC format. parse with a
     * ParsePosition returns null instead of throwing, so the null check turns failure into an
     * IllegalArgumentException that gives the error index. Characters after the twelfth digit are
     * ignored, because this form of parse does not need to consume the whole string.
     */
    public static long parseCompactDate(String time) {
        ParsePosition pp = new ParsePosition(0);
        java.util.Date d = dateFormat.parse(time, pp);
        if (d == null) {
            throw new IllegalArgumentException("Invalid dateTime value: '" + time + "' (at position " + pp.getErrorIndex() + ")");
        }
        return d.getTime();
    }

    /**
     * Reads fixed bit ranges from a string of '0' and '1' characters. Bits 12 to 36 (25 bits) are
     * scaled by 2^25, and bits 37 to 60 (24 bits) by 2^24; for example, 25 bits equal to 1
     * followed by 24 zeros gives 2^24 / 2^25 = 0.5. The string must be at least 61 characters
     * long, or substring throws.
     */
    public static void parseBinaryCoords(String binary) {
        double w = Long.valueOf(binary.substring(12, 37), 2);
        double latitude = +(w / Math.pow(2, 25));
        double w2 = Long.valueOf(binary.substring(37, 61), 2);
        double longitude = +(w2 / Math.pow(2, 24));
    }

    /**
     * Like parseCompactDate, but with a caller-given pattern and a new UTC format for each call.
     * Fields missing from the pattern default to the epoch day, so parseDate("12:30:00",
     * "HH:mm:ss") returns 45,000,000 ms.
     */
    public static long parseDate(String time, String fmt) {
        SimpleDateFormat format = new SimpleDateFormat(fmt);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        ParsePosition pp = new ParsePosition(0);
        java.util.Date d = format.parse(time, pp);
        if (d == null) {
            throw new IllegalArgumentException("Invalid dateTime value: '" + time + "' (at position " + pp.getErrorIndex() + ")");
        }
        return d.getTime();
    }

    /**
     * Tries known SMS position layouts in a fixed order and fills track, and for some layouts the
     * imei slot. The first branch whose markers match decides, so order matters: text with "lat:"
     * and "long:" also contains "lon:", so the "long:" branch must come before the "lon:"
     * branches. It returns true when coordinates were taken, and false when parsing throws, when a
     * latitude of exactly 0 results in the degree-minute-second branches, or when no layout
     * matches.
     */
    public static boolean parseSmsLocation(String msg, GpsTracker track, String[] imei) {
        // Collects the positions for the "@" and multi-line layouts; the last one becomes the
        // current fix.
        var listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
        imei[0] = null;
        // Space-separated layout where field 3 is the N/S letter, field 4 holds "Lat:" plus
        // ddmm.mmmm with one trailing character, field 5 is the E/W letter and field 6 holds
        // "Lon:". For "Lat:4807.038," the value 4807.038 gives deg 48 and min 7.038, so 48 +
        // 7.038/60 ≈ 48.1173.
        if (msg.startsWith("OK!") && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:")) {
            try {
                String[] fields = msg.split(" ");
                if (fields[4].startsWith("Lat:") && fields[4].length() > 4) {
                    double coord;
                    float tmp = Float.parseFloat(fields[4].substring(4, fields[4].length() - 1));
                    float deg = (int) (tmp / 100.0f);
                    float min = tmp - deg * 100;
                    coord = deg + (min / 60);
                    if (fields[3].equals("S")) coord *= -1;
                    track.setLatitude(coord);
                }
                if (fields[6].startsWith("Lon:") && fields[6].length() > 4) {
                    double coord;
                    float tmp = Float.parseFloat(fields[6].substring(4, fields[6].length() - 1));
                    float deg = (int) (tmp / 100.0f);
                    float min = tmp - deg * 100;
                    coord = deg + (min / 60);
                    if (fields[5].equals("W")) coord *= -1;
                    track.setLongitude(coord);
                }
                long timestamp;
                // The time field must be 9 characters, an HH:mm:ss value plus one trailing
                // character that parse ignores. Any other length keeps the coordinates and returns
                // true without a time.
                if (fields[2].length() != 9) {
                    return true;
                }
                timestamp = parseDate(fields[2], "HH:mm:ss");
                track.setTimestamp(timestamp);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("long:")) {
            // Line breaks become spaces and one pass collapses double spaces before splitting.
            // Three layouts follow: the value joined to the label ("lat:52.1N"), label and value
            // as separate tokens at fixed positions, or a search for the "lat:" token.
            String[] fields = msg.replace("\n", " ").replace("  ", " ").split(" ");
            try {
                // Joined form: the trailing hemisphere letter is removed before parsing, and S
                // makes the value negative, so "lat:12.5S" gives -12.5.
                if (fields[0].startsWith("lat:") && fields[0].length() > 4) {
                    boolean found = false;
                    String lat = fields[0].substring(4);
                    track.setLatitude(Float.parseFloat(lat.endsWith("N") || lat.endsWith("S") ? lat.substring(0, lat.length() - 1) : lat));
                    if (fields[0].endsWith("S")) {
                        track.setLatitude(track.getLatitude() * -1);
                    }
                    if (fields[1].startsWith("long:")) {
                        String lon = fields[1].substring(5);
                        track.setLongitude(Float.parseFloat(lon.endsWith("E") || lon.endsWith("W") ? lon.substring(0, lon.length() - 1) : lon));
                        if (fields[1].endsWith("W")) {
                            track.setLongitude(track.getLongitude() * -1);
                        }
                        // A date of 8 characters (dd/MM/yy) plus a time of 5 characters (HH:mm)
                        // sets the timestamp; if parsing fails, the timestamp is set to 0.
                        if (fields[3].length() == 8 && fields[4].length() == 5) {
                            long timestamp = 0;
                            try {
                                timestamp = parseDate(fields[3] + fields[4], "dd/MM/yyHH:mm");
                            } catch (Exception ignored) {
                            }
                            track.setTimestamp(timestamp);
                        }
                        // Second date form of 10 characters starting with "T:" and read as
                        // yy/MM/dd; failures are ignored and keep any earlier timestamp.
                        if (fields[3].length() == 10 && fields[4].length() == 5 && fields[3].startsWith("T")) {
                            try {
                                track.setTimestamp(parseDate(fields[3] + fields[4], "'T:'yy/MM/ddHH:mm"));
                            } catch (Exception ignored) {
                            }
                        }
                        // found is true only when "long:" follows the latitude. The optional
                        // fields below are in their own try, so their failures cannot change this
                        // result.
                        found = true;
                    }
                    // optional speed, imei/altitude and battery fields
                    try {
                        // Speed is given in km/h and is stored in knots through
                        // GeoFormat.kmhToKnots.
                        if (fields[2].startsWith("speed:") && fields[2].length() > 6) {
                            track.setSpeed((float) GeoFormat.kmhToKnots(Float.parseFloat(fields[2].substring(6))));
                        }
                        int imeiStart = -1;
                        // The first token from index 4 on that starts with "imei:" gives the
                        // identifier after the prefix, and the next token is tried as an altitude.
                        for (int i = 4; i < fields.length; i++) {
                            if (fields[i].toLowerCase().startsWith("imei:")) {
                                imeiStart = i;
                                break;
                            }
                        }
                        if (imeiStart != -1 && fields[imeiStart].length() > 5) {
                            imei[0] = fields[imeiStart].substring(5);
                            try {
                                track.updateAltitude(Float.parseFloat(fields[imeiStart + 1]), true);
                            } catch (Exception ignored) {
                            }
                        }
                        int batIndex = -1;
                        for (int i = 4; i < fields.length; i++) {
                            if (fields[i].toLowerCase().startsWith("bat")) {
                                batIndex = i;
                                break;
                            }
                        }
                        // The first token from index 4 on that starts with "bat" is read with one
                        // of three prefixes ("batt:", "bat:", "battery:") up to '%', so "batt:85%"
                        // gives 85. The second argument is 3 when field 5 contains "%," and 0
                        // otherwise.
                        if (batIndex != -1) {
                            String bat = fields[batIndex];
                            if (bat.toLowerCase().startsWith("batt:") && bat.contains("%")) {
                                track.setPressure(Float.parseFloat(bat.substring(5, bat.indexOf('%'))), fields[5].contains("%,") ? 3 : 0);
                            }
                            if (bat.toLowerCase().startsWith("bat:") && bat.contains("%")) {
                                track.setPressure(Float.parseFloat(bat.substring(4, bat.indexOf('%'))), fields[5].contains("%,") ? 3 : 0);
                            }
                            if (bat.toLowerCase().startsWith("battery:") && bat.contains("%")) {
                                track.setPressure(Float.parseFloat(bat.substring(8, bat.indexOf('%'))), fields[5].contains("%,") ? 3 : 0);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return found;
                }
                // Separate-token layout: latitude in field 1 and longitude in field 3, each with
                // an optional hemisphere letter, speed value in field 5 after a "speed:" label,
                // and date and time in fields 6 and 7.
                if (fields[0].equalsIgnoreCase("lat:") && fields[2].equalsIgnoreCase("long:")) {
                    String lat = fields[1];
                    if (lat.endsWith("N") || lat.endsWith("S")) lat = lat.substring(0, lat.length() - 1);
                    String lon = fields[3];
                    if (lon.endsWith("E") || lon.endsWith("W")) lon = lon.substring(0, lon.length() - 1);
                    float fLat = Float.parseFloat(lat);
                    float fLon = Float.parseFloat(lon);
                    // correct negative coordinates
                    if (fields[1].endsWith("S")) fLat *= -1;
                    if (fields[3].endsWith("W")) fLon *= -1;
                    track.setLatitude(fLat);
                    track.setLongitude(fLon);
                    if (fields[4].equalsIgnoreCase("speed:")) {
                        track.setSpeed((float) GeoFormat.kmhToKnots(Float.parseFloat(fields[5])));
                    }
                    if (fields[8].startsWith("F:") || fields[8].startsWith("L:")) {
                        // Field 8 starting with "F:" or "L:" gives the four characters after the
                        // prefix as a number, with flag 1 for F and 2 for L; "F:12.3V" gives 12.3.
                        track.setPressure(Float.parseFloat(fields[8].substring(2, 6)), fields[8].startsWith("F:") ? 1 : 2);
                    }
                    // A time using a colon is tried first; if it fails, the same text is parsed
                    // with a dot between hour and minute, and an error there propagates to the
                    // outer catch.
                    if (fields[7].length() == 5) {
                        try {
                            track.setTimestamp(parseDate(fields[6] + fields[7], "dd/MM/yyHH:mm"));
                        } catch (Exception e) {
                            track.setTimestamp(parseDate(fields[6] + fields[7], "dd/MM/yyHH.mm"));
                        }
                    }
                    int imeiStart = -1;
                    for (int i = 8; i < fields.length; i++) {
                        if (fields[i].toLowerCase().startsWith("imei:")) {
                            imeiStart = i;
                            break;
                        }
                    }
                    // The altitude is read two tokens after the imei token in this layout, not one
                    // as in the joined layout.
                    if (imeiStart != -1) {
                        if (fields[imeiStart].toLowerCase().startsWith("imei:")) {
                            if (fields[imeiStart].length() > 5) {
                                imei[0] = fields[imeiStart].substring(5);
                                try {
                                    track.updateAltitude(Float.parseFloat(fields[imeiStart + 2]), true);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } else {
                    // Search layout: the first "lat:" token sets the base index, which stays 0
                    // when none is found. Latitude is at +1, longitude at +3, speed at +5, date
                    // and time at +6 and +7, and the F:/L: token at +8. Any offset past the end
                    // throws and makes the method return false.
                    int latIndex = 0;
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].equalsIgnoreCase("lat:")) {
                            latIndex = i;
                            break;
                        }
                    }
                    String lat = fields[latIndex + 1];
                    if (lat.endsWith("N") || lat.endsWith("S")) lat = lat.substring(0, lat.length() - 1);
                    float fLat = Float.parseFloat(lat);
                    if (fields[latIndex + 1].endsWith("S")) fLat *= -1;
                    track.setLatitude(fLat);
                    String lon = fields[latIndex + 3];
                    if (lon.endsWith("E") || lon.endsWith("W")) lon = lon.substring(0, lon.length() - 1);
                    float fLon = Float.parseFloat(lon);
                    if (fields[latIndex + 3].endsWith("W")) fLon *= -1;
                    track.setLongitude(fLon);
                    track.updateAltitude(0d, true);
                    if (fields[latIndex + 4].equalsIgnoreCase("speed:")) {
                        track.setSpeed((float) GeoFormat.kmhToKnots(Float.parseFloat(fields[latIndex + 5])));
                    }
                    if (fields[latIndex + 7].length() == 5) {
                        track.setTimestamp(parseDate(fields[latIndex + 6] + fields[latIndex + 7], "dd/MM/yyHH:mm"));
                    }
                    if (fields[latIndex + 8].startsWith("F:") || fields[latIndex + 8].startsWith("L:")) {
                        track.setPressure(Float.parseFloat(fields[latIndex + 8].substring(2, 6)), fields[latIndex + 8].startsWith("F:") ? 1 : 2);
                    }
                    int imeiStart = -1;
                    for (int i = 9; i < fields.length; i++) {
                        if (fields[i].toLowerCase().startsWith("imei:")) {
                            imeiStart = i;
                            break;
                        }
                    }
                    if (imeiStart != -1) {
                        if (fields[imeiStart].toLowerCase().startsWith("imei:")) {
                            if (fields[imeiStart].length() > 5) {
                                imei[0] = fields[imeiStart].substring(5);
                                try {
                                    track.updateAltitude(Float.parseFloat(fields[imeiStart + 2]), true);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                return false;
            }
        } else if (!msg.toLowerCase().contains("location") && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:")) {
            try {
                String[] fields = msg.replace("  ", " ").split(" ");
                track.setLatitude(Float.parseFloat(msg.substring(4, msg.indexOf("lon:"))));
                track.setLongitude(Float.parseFloat(msg.substring(msg.indexOf("lon:") + 4, msg.indexOf("speed"))));
                track.updateAltitude(0d, true);
                long timestamp;
                // With a "T:" token the time comes from field 3 as HH:mm, and a length other than
                // 5 returns true without a time. Otherwise the third line of the text is parsed as
                // "T:yy/MM/dd HH:mm".
                if (fields[2].startsWith("T:")) {
                    if (fields[3].length() != 5) {
                        return true;
                    }
                    timestamp = parseDate(fields[3], "HH:mm");
                } else {
                    String time = msg.split("\n")[2];
                    fields = time.split(" ");
                    timestamp = parseDate(time, "'T:'yy/MM/dd' 'HH:mm");
                }
                track.setTimestamp(timestamp);
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.toLowerCase().contains("location") && msg.toLowerCase().contains("lat:") && msg.toLowerCase().contains("lon:")) {
            try {
                String[] fields = msg.replace("\n", " ").replace("  ", " ").split(" ");
                if (fields[4].toLowerCase().startsWith("lat:")) {
                    track.setLatitude(Float.parseFloat(fields[4].substring(4).trim()));
                }
                if (fields[5].toLowerCase().startsWith("lon:")) {
                    track.setLongitude(Float.parseFloat(fields[5].substring(4).trim()));
                }
                track.updateAltitude(0d, true);
                long timestamp = parseDate(fields[2] + fields[3], "yyyy/MM/ddHH:mm:ss");
                track.setTimestamp(timestamp);
                if (fields[8].toLowerCase().startsWith("batt:")) {
                    float pressure = Float.parseFloat(fields[8].substring(5).trim());
                    // Large battery readings are scaled down: 4100 gives 4.1 and 370 gives 3.7,
                    // while values up to 100 stay unchanged.
                    if (pressure > 1000) pressure /= 1000;
                    else if (pressure > 100) pressure /= 100;
                    track.setPressure(pressure, fields[8].contains("%,") ? 3 : 0);
                }
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.split(",").length == 10 || msg.split(",").length == 9) {
            String[] fields = msg.split(",");
            try {
                float lon = Float.parseFloat(fields[2].trim());
                float lat = Float.parseFloat(fields[3].trim());
                float alt = Float.parseFloat(fields[5].trim());
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(alt, true);
                long timestamp = fields[1].length() == 14 ? parseDate(fields[1], "yyyyMMddHHmmss") : System.currentTimeMillis();
                track.setTimestamp(timestamp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        } else if (msg.startsWith("DATE:")) {
            String[] fields = msg.split(",");
            try {
                float lon = Float.parseFloat(fields[5].trim());
                float lat = Float.parseFloat(fields[4].split("&q=")[1].trim());
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
                long timestamp = fields[1].startsWith("TIME:") ? parseDate(fields[0].substring(5) + fields[1].substring(5),
                        "yy/MM/dd" + "HH/mm/ss") : System.currentTimeMillis();
                track.setTimestamp(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (msg.contains("maps.google.com")) {
            try {
                // "%2c" is an encoded comma. The link is taken up to the first no-break space
                // (char 160) or plain space, minus the character just before it, which drops a
                // trailing separator. Latitude is read before "%2c" and longitude after it, from
                // the part after "q=".
                if (msg.contains("%2c")) {
                    String field;
                    if (msg.indexOf((char) 160) != -1) {
                        field = msg.trim().substring(0, msg.trim().indexOf((char) 160) - 1);
                    } else {
                        field = msg.trim().substring(0, msg.trim().indexOf(" ") - 1);
                    }
                    String[] data = field.trim().split("q=");
                    if (data.length == 2) {
                        float lat = Float.parseFloat(data[1].substring(0, data[1].indexOf("%2c")));
                        float lon = Float.parseFloat(data[1].substring(data[1].indexOf("%2c") + 3).trim());
                        track.setLatitude(lat);
                        track.setLongitude(lon);
                        track.updateAltitude(0d, true);
                        track.setTimestamp(System.currentTimeMillis());
                    }
                    // The text after the first space is split by commas; when it starts with "v:",
                    // field 1 is the time, field 2 the "bat:" value and field 3 the identifier.
                    field = msg.trim().substring(msg.trim().indexOf(" ") + 1).trim();
                    String[] info = field.split(",");
                    if (info[0].toLowerCase().startsWith("v:")) {
                        long timestamp = parseDate(info[1], "yyyy-MM-dd' 'HH:mm:ss");
                        track.setTimestamp(timestamp);
                        if (info[2].toLowerCase().startsWith("bat:")) {
                            String tmp = info[2].substring(4).trim();
                            int pressureFlag = info[2].contains("%") ? 3 : 0;
                            float pressure = Float.parseFloat(tmp.contains("%") ? tmp.substring(0, tmp.length() - 1) : tmp);
                            // Same scaling as the location layout, so 4100 gives 4.1; a '%' in the
                            // field gives flag 3, otherwise 0.
                            if (pressure > 1000) pressure /= 1000;
                            else if (pressure > 100) pressure /= 100;
                            track.setPressure(pressure, pressureFlag);
                        }
                        imei[0] = info[3];
                    }
                } else {
                    // Plain link form: the part after "q=" loses a "loc:" prefix, then everything
                    // from '&' or '(' onward, so "52.5,13.4(Boat)" becomes "52.5,13.4". A plain
                    // comma is tried first and "%2c" second, and the longitude is cut at the first
                    // space.
                    String field = msg.split("q=")[1];
                    if (field.contains("loc:")) {
                        field = field.substring(4);
                    }
                    if (field.contains("&")) {
                        field = field.substring(0, field.indexOf("&"));
                    }
                    if (field.contains("(")) {
                        field = field.substring(0, field.indexOf("("));
                    }
                    String[] data = field.split(",");
                    if (data.length == 1) {
                        data = field.split("%2c");
                    }
                    float lat = Float.parseFloat(data[0].trim());
                    if (data[1].indexOf(" ") != -1) {
                        data[1] = data[1].substring(0, data[1].indexOf(" "));
                    }
                    float lon = Float.parseFloat(data[1].trim());
                    track.setLatitude(lat);
                    track.setLongitude(lon);
                    track.updateAltitude(0d, true);
                    track.setTimestamp(System.currentTimeMillis());
                    // The identifier is taken from "imei=" up to '&', or from "imei:" up to a
                    // space; when both are present, the later check overwrites the earlier one.
                    if (msg.contains("imei=")) {
                        String idPart = msg.split("imei=")[1];
                        int i = idPart.indexOf("&");
                        if (i == -1) {
                            imei[0] = idPart;
                        } else {
                            imei[0] = idPart.substring(0, i);
                        }
                    }
                    if (msg.contains("imei:")) {
                        String idPart = msg.split("imei:")[1];
                        int i = idPart.indexOf(" ");
                        if (i == -1) {
                            imei[0] = idPart;
                        } else {
                            imei[0] = idPart.substring(0, i);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (msg.toLowerCase().contains(";(good)")) {
            try {
                String[] lines = msg.split(";");
                String[] loc = lines[lines.length - 2].split(",");
                float lat = Float.parseFloat(loc[1].trim().substring(1));
                if (loc[1].startsWith("S")) lat *= -1;
                float lon = Float.parseFloat(loc[0].trim().substring(1));
                if (loc[0].startsWith("W")) lon *= -1;
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
                long timestamp = System.currentTimeMillis();
                track.setTimestamp(timestamp);
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.toLowerCase().contains("latitude = ") && msg.toLowerCase().contains("longitude = ")) {
            // degrees, minutes and seconds with hemisphere letter
            String[] fields = msg.split(" ");
            double lat = 0;
            if (fields[0].startsWith("Latitude")) {
                try {
                    lat = Float.parseFloat(fields[2]) + ((double) Float.parseFloat(fields[3])) / 60;
                    lat += ((double) Float.parseFloat(fields[4].substring(0, fields[4].length() - 1))) / 3600;
                    if (fields[4].charAt(fields[4].length() - 1) != 'N') lat *= -1;
                } catch (Exception ignored) {
                    return false;
                }
            }
            double lon = 0;
            if (fields[5].startsWith("Longitude")) {
                try {
                    lon = Float.parseFloat(fields[7]) + ((double) Float.parseFloat(fields[8])) / 60;
                    // The longitude seconds may carry a trailing comma; end points at the
                    // hemisphere letter just before the comma, or at the last character when there
                    // is none.
                    int end = (fields[9].contains(",") ? fields[9].indexOf(',') : fields[9].length()) - 1;
                    lon += ((double) Float.parseFloat(fields[9].substring(0, end))) / 3600;
                    if (fields[9].charAt(end) != 'E') lon *= -1;
                } catch (Exception ignored) {
                    return false;
                }
            }
            long timestamp;
            // Field 11 split by commas must have an HH:mm third part; ":00" is appended so it fits
            // HH:mm:ss. Index errors here are outside any try and propagate to the caller.
            if (fields[11].length() > 0) {
                String[] dateTime = fields[11].split(",");
                if (dateTime[2].length() == 5) {
                    timestamp = parseDate(dateTime[2] + ":00", "HH:mm:ss");
                    track.setTimestamp(timestamp);
                }
            }
            // A latitude of exactly 0 counts as failure, which also covers text whose first token
            // is not "Latitude".
            if (lat != 0) {
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
            } else {
                return false;
            }

        } else if (msg.startsWith("!LOC_")) {
            double lat = 0, lon = 0;
            String[] fields = msg.split("_");
            if (fields[6].startsWith("N") || fields[6].startsWith("S")) {
                String[] coords = fields[6].substring(1).split("\\.");
                try {
                    lat = Integer.parseInt(coords[0]);
                    lat += Integer.parseInt(coords[1]) / 60f;
                    if (coords[2].contains(",")) coords[2] = coords[2].replace(',', '.');
                    lat += Float.parseFloat(coords[2]) / 3600f;
                    if (fields[6].startsWith("S")) lat *= -1;
                 } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            if (fields[7].startsWith("E") || fields[7].startsWith("W")) {
                String[] coords = fields[7].substring(1).split("\\.");
                try {
                    lon = Integer.parseInt(coords[0]);
                    lon += Integer.parseInt(coords[1]) / 60f;
                    if (coords[2].contains(",")) coords[2] = coords[2].replace(',', '.');
                    lon += Float.parseFloat(coords[2]) / 3600f;
                    if (fields[7].startsWith("W")) lon *= -1;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            long timestamp;
            // The time field must be 8 characters (HH:mm:ss); together with the date in field 8 it
            // is read as dd.MM.yyyy plus the time.
            if (fields[9].length() == 8) {
                timestamp = parseDate(fields[8] + fields[9], "dd.MM.yyyyHH:mm:ss");
                track.setTimestamp(timestamp);
            }
            if (lat == 0) {
                return false;
            }
            track.setLatitude(lat);
            track.setLongitude(lon);
            track.updateAltitude(0d, true);
        } else if (msg.startsWith("!TRC")) {
            String[] fields = msg.split("_");
            double lat = 0, lon = 0;
            if (fields[8].startsWith("N") || fields[8].startsWith("S")) {
                String[] coords = fields[8].substring(1).split("\\.");
                try {
                    lat = Integer.parseInt(coords[0]);
                    lat += Integer.parseInt(coords[1]) / 60f;
                    if (coords[2].contains(",")) coords[2] = coords[2].replace(',', '.');
                    lat += Float.parseFloat(coords[2]) / 3600f;
                    if (fields[8].startsWith("S")) lat *= -1;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            if (fields[9].startsWith("E") || fields[9].startsWith("W")) {
                String[] coords = fields[9].substring(1).split("\\.");
                try {
                    lon = Integer.parseInt(coords[0]);
                    lon += Integer.parseInt(coords[1]) / 60f;
                    if (coords[2].contains(",")) coords[2] = coords[2].replace(',', '.');
                    lon += Float.parseFloat(coords[2]) / 3600f;
                    if (fields[9].startsWith("W")) lon *= -1;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            long timestamp;
            if (fields[11].length() == 8) {
                timestamp = parseDate(fields[10] + fields[11], "dd.MM.yyyyHH:mm:ss");
                track.setTimestamp(timestamp);
            }
            if (lat == 0) {
                return false;
            }
            track.setLatitude(lat);
            track.setLongitude(lon);
            track.updateAltitude(0d, true);
        } else if (msg.startsWith("MVGSMS,0")) {
            String[] fields = msg.split(",");
            double lat, lon, alt;
            try {
                lat = Float.parseFloat(fields[4]);
                lon = Float.parseFloat(fields[5]);
                alt = Float.parseFloat(fields[6]);
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(alt, true);
                track.setTimestamp(System.currentTimeMillis());
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.startsWith("@") && msg.split(";").length >= 3) {
            try {
                String[] fields = msg.split(";");
                //timestamp:
                long timestamp = parseCompactDate(fields[1]);
                //positions:
                for (int i = 2; i < fields.length; i++) {
                    String[] fields2 = fields[i].split(",");
                    if (fields2[0].startsWith("A") || fields2[0].startsWith("V")) {
                        float lat = Float.parseFloat(fields2[0].substring(1));
                        float lon = Float.parseFloat(fields2[1]);
                        ExtendedLocation location = new ExtendedLocation("sms");
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        location.setAltitude(0d);
                        location.setTime(timestamp - ((fields.length - 1) - i) * 5000);
                        listeners.add(location);
                    }
                }
                if (listeners.size() <= 0) return true;
                // use last listener position as current track position
                track.setFromLocation((Location) listeners.get(listeners.size() - 1));
                track.setListeners(listeners);
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.toLowerCase().contains("m.geodog.de")) {
            try {
                String[] fields = msg.split("=");
                float lat = Float.parseFloat(fields[1].split("&")[0].trim());
                float lon = Float.parseFloat(fields[2].split("&")[0].trim());
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
                track.setTimestamp(System.currentTimeMillis());
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.toLowerCase().contains("maps.blackberry.com")) {
            try {
                String[] fields = msg.split("=");
                float lat = Float.parseFloat(fields[1].split("&")[0].trim());
                float lon = Float.parseFloat(fields[2].split("&")[0].trim());
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
                track.setTimestamp(System.currentTimeMillis());
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return false;
            }
        } else if (msg.contains("BREITE") && msg.contains("LAENGE") || msg.contains("LAT") && msg.contains("LONG")) {
            try {
                float lat, lon;
                String[] fields = msg.split("\n");
                String[] latFields = fields[2].split(" ");
                if (latFields.length == 1) {
                    lat = Float.parseFloat(latFields[0].trim());
                    lon = Float.parseFloat(fields[4].split(" ")[0].trim());
                } else if (latFields.length == 4) {
                    lat = (float) Integer.parseInt(latFields[0].trim()) + Float.parseFloat(latFields[1].trim()) / 60;
                    lat += Float.parseFloat(latFields[2].trim()) / 3600;
                    if (latFields[3].equals("S")) lat *= -1;
                    String[] lonFields = fields[4].split(" ");
                    lon = (float) Integer.parseInt(lonFields[0].trim()) + Float.parseFloat(lonFields[1].trim()) / 60;
                    lon += Float.parseFloat(lonFields[2].trim()) / 3600;
                    if (lonFields[3].equals("W")) lon *= -1;
                } else {
                    return false;
                }
                track.setLatitude(lat);
                track.setLongitude(lon);
                track.updateAltitude(0d, true);
                track.setTimestamp(System.currentTimeMillis());
            } catch (Exception ignored) {
                return false;
            }
        } else if (msg.split("\n").length >= 3) {
            try {
                String[] fields = msg.split("\n");
                //timestamp:
                long timestamp = parseCompactDate(fields[1]);
                //positions:
                for (int i = 2; i < fields.length; i++) {
                    String[] fields2 = fields[i].split(",");
                    if (fields2[0].startsWith("A") || fields2[0].startsWith("V")) {
                        float lat = Float.parseFloat(fields2[0].substring(1));
                        float lon = Float.parseFloat(fields2[1]);
                        ExtendedLocation location = new ExtendedLocation("sms");
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        location.setAltitude(0d);
                        location.setTime(timestamp - ((fields.length - 1) - i) * 5000);
                        listeners.add(location);
                    }
                }
                if (listeners.size() <= 0) return true;
                // use last listener position as current track position
                track.setFromLocation((android.location.Location) listeners.get(listeners.size() - 1));
                track.setListeners(listeners);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            // For "+CTSDSR" text the last comma field becomes a bit string for parseBinaryCoords,
            // and the method still returns false.
            if (msg.startsWith("+CTSDSR")) {
                String[] fields = msg.split(",");
                String binary = FileUtils.toBinaryString(fields[fields.length - 1]);
                parseBinaryCoords(binary);
            }
            return false;
        }
        // Reached by every matched branch that did not return earlier.
        return true;
    }

    /**
     * Sends a text either through an installed SMS plugin, whose package names are checked in
     * order, or directly through SmsManager. In the plugin case a SEND broadcast carries number
     * and message as extras. Otherwise an SmsResultReceiver is registered for "SMS_SENT" with a
     * Record describing the message, then the text is sent. An empty number sends nothing, and a
     * number that fails isWellFormedSmsAddress is only logged.
     */
    public static void sendSms(Context context, String number, String message) {
        boolean sent = AppUtils.isAppInstalled(context, "org.example.aftrack.plugin.smsd");
        if (!sent) sent = AppUtils.isAppInstalled(context, "org.example.aftrack.plugin.sms");
        if (sent) {
            Intent sendIntent = new Intent();
            sendIntent.setAction("org.example.aftrack.plugin.sms.SEND");
            sendIntent.putExtra("number", number);
            sendIntent.putExtra("message", message);
            context.sendBroadcast(sendIntent);
        } else {
            Record wpt = new Record();
            android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
            // Both PendingIntents use request code 0, but their actions differ, so the system
            // keeps them as separate intents.
            PendingIntent piSend = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent piDelivered = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

            SmsResultReceiver sendSmsReceiver = new SmsResultReceiver(context, wpt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistry.registerReceiver(context, sendSmsReceiver, new IntentFilter("SMS_SENT"));
            } else {
                context.registerReceiver(sendSmsReceiver, new IntentFilter("SMS_SENT"));
            }
            if (!number.equalsIgnoreCase("")) {
                if (PhoneNumberUtils.isWellFormedSmsAddress(number)) {
                    wpt.type = 0;
                    wpt.name = number;
                    wpt.description = message;
                    wpt.time = System.currentTimeMillis();
                    try {
                        // divideMessage splits the text at SMS size limits, for example 160 GSM-7
                        // characters for a single message. Longer texts go out as a multipart
                        // message without sent intents; a single part uses piSend, which triggers
                        // the receiver registered above.
                        ArrayList<String> msgArray = sms.divideMessage(wpt.description);
                        if (msgArray.size() > 1) {
                            sms.sendMultipartTextMessage(wpt.name, null, msgArray, null, null);
                        } else {
                            sms.sendTextMessage(wpt.name, null, wpt.description, piSend, null);
                        }
                    } catch (IllegalArgumentException e) {
                        Log2.i("AFTrack-Lite", "sms " + e);
                    } catch (Exception e) {
                        Log2.i("AFTrack-Lite", "sms " + e);
                    }
                } else Log2.i("AFTrack-Lite", "sms wrong number " + number);
            }
        }
    }

    /**
     * Replaces the contents of params with entries read from a JSON object whose "params" array
     * holds objects with "name", "number" and "message". For example,
     * {"params":[{"name":"a","number":"1","message":"m"}]} gives one TrackMeta. A JSON error is
     * printed, and the entries added before it stay in the list.
     */
    public static void loadParams(String wpts) {
        if (params != null) {
            params.clear();
            try {
                JSONArray list = new JSONObject(wpts).getJSONArray("params");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    TrackMeta wpt = new TrackMeta();
                    wpt.name = obj.getString("name");
                    wpt.number = obj.getString("number");
                    wpt.message = obj.getString("message");
                    params.add(wpt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the SMS help page in a dialog. A WebView with JavaScript, the web database and the
     * cache turned off loads German help when the locale language is "de", and English help
     * otherwise. A non-null phoneNumber replaces "4711" in the help with the configured number and
     * "xyz" with phoneNumber; a null phoneNumber turns the smsto link into plain text. It must be
     * called on the UI thread, because it creates a WebView and a dialog.
     */
    public static void showSmsHelp(final Activity activity, String phoneNumber) {
        // show instructions
        final WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Link taps in the help page are handled by IntentWebViewClient, created with the activity
        // and 2.
        webView.setWebViewClient(new IntentWebViewClient(activity, 2));
        // load help text
        final String fileName = AFTrack.getAppContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("de") ? "manual_de/sms_info_de.html" : "manual/sms_info.html";
        String instr = AppUtils.readAssetText(fileName);
        if (phoneNumber != null) {
            instr = instr.replace("4711", SMSPrefs.getSendToNumber(AFTrack.getAppContext())).replace("xyz", phoneNumber);
        } else {
            // This literal replace only has an effect when the asset contains exactly this anchor
            // text; otherwise the HTML is shown unchanged.
            instr = instr.replace("<a href=\"smsto:4711?body=xyz\">SMS App</a>", "SMS App");
        }
        // loadData is given the HTML itself, with the charset set in the MIME type so non-ASCII
        // help text displays correctly.
        webView.loadData(instr, "text/html; charset=UTF-8", null);
        // build dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setView(webView);
        builder.setTitle(R.string.sms_install_title);
        // The OK button uses MapLanguageClickListener created with 2; the dialog has no other
        // buttons.
        builder.setPositiveButton(R.string.ok, new MapLanguageClickListener(2));
        // Create the AlertDialog
        builder.create().show();
    }
}
