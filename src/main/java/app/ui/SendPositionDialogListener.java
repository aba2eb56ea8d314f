/*
 * Handles clicks from several dialogs: mode picks the branch, and first, second and owner are read
 * as different types in each. Mode 0 is a send-position menu with SMS, HTTP and share entries, and
 * mode 1 saves a render style choice and reports back through SelectionCallback. Mode 2 picks an
 * export file suffix and starts a background export thread behind a progress dialog, and any other
 * mode adds a waypoint placed by course and distance from the map position. Each cast must match
 * the mode, or onClick throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.os.Looper;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.HTTPPrefs;

import java.util.ArrayList;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import app.log.GeoFormat;
import app.files.FileUtils;
import app.track.GpsdClientThread;
import app.track.SmsReceiver;
import app.track.TrackMeta;
import app.track.Waypoint;
import app.track.WaypointManager;

import app.ui2.MapLayoutDialog;
import app.ui2.OrientationLockProgressDialog;
import app.ui2.SelectionCallback;
import app.ui2.TrackListFragment;
import app.ui2.WaypointListFragment;

import util.StringUtils;
import util.TileMath;

public final class SendPositionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object owner;

    /**
     * Style menu constructor: it fixes mode 1 with the prefs as first, the style menu as second
     * and the callback as owner.
     */
    public SendPositionDialogListener(SharedPreferences prefs, XmlRenderThemeStyleMenu group, SelectionCallback owner) {
        this.mode = 1;
        this.first = prefs;
        this.second = group;
        this.owner = owner;
    }

    /**
     * General constructor; the caller must give first, second and owner of the types onClick casts
     * to for this mode.
     */
    public SendPositionDialogListener(Object owner, Object first, Object second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.mode) {
            case 0:
                AlertDialog editDialog;
                switch (which) {
                    case 0:
                        // SMS entry: while tracking runs (static AFTrack.runTrack), the position
                        // is sent at once if SmsReceiver.params is empty; otherwise a chooser of
                        // commands is shown.
                        if (AFTrack.runTrack) {
                            AFTrack track = (AFTrack) owner;
                            if (SmsReceiver.params.size() <= 0) {
                                AFTrack.sendPositionText(track, AFTrack.buildSmsText((Context)first, (Location)second), false);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(track);
                                builder.setTitle(R.string.menu_sendposition);
                                // One slot for each command plus slot 0 for plain SMS; e.g. two
                                // commands give three items, with the commands in slots 1 and 2.
                                CharSequence[] items = new CharSequence[SmsReceiver.params.size() + 1];
                                items[0] = track.getResources().getString(R.string.menu_sendsms);
                                int cnt = 1;

                                for (TrackMeta command : SmsReceiver.params) {
                                    items[cnt] = "Cmd: " + command.name + " [" + command.number + "]";
                                    ++cnt;
                                }

                                // Chooser clicks go to a MultiDialogListener given the same
                                // context, location and command list.
                                builder.setItems(items, new MultiDialogListener(track, (Context)this.first, (Location)this.second, SmsReceiver.params, 0));
                                builder.setNegativeButton(R.string.cancel, new AlertClickListener(track, 13));
                                AlertDialog dialog2 = builder.create();
                                dialog2.show();
                            }
                        } else if (Telephony.Sms.getDefaultSmsPackage((AFTrack) owner) == null) {
                            Toast.makeText((AFTrack) owner, R.string.sms_not_available, Toast.LENGTH_LONG).show();
                        } else {
                            String msgtext = AFTrack.buildSmsText((AFTrack) owner, (Location)second);
                            SmsReceiver.showSmsHelp((AFTrack) owner, msgtext);
                        }
                        break;
                    case 1:
                        Context ctx =(Context) this.first;
                        // HTTP entry: a non-empty httpkeytext in the profile prefs first asks for
                        // free text in a dialog; an empty or missing key sends the location at
                        // once with empty text.
                        if (HTTPPrefs.getProfilePrefs(ctx).getString("httpkeytext", "").length() > 0) {
                            AFTrack track = (AFTrack) owner;
                            editDialog = new AlertDialog.Builder(track).create();
                            editDialog.setTitle(R.string.http_sendtext_title);
                            editDialog.setIcon(R.drawable.icon);
                            // Not cancelable, so the dialog closes only through its buttons;
                            // Cancel uses MapDialogClickListener kind 0 with this same dialog as
                            // data.
                            editDialog.setCancelable(false);
                            final View layout = LayoutInflater.from(track).inflate(R.layout.dialog_editbox, null);
                            EditText et = (EditText)layout.findViewById(R.id.etComments);
                            editDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogClickHandler(track, editDialog, ctx, (Location)this.second, et, 0));
                            editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new MapDialogClickListener(0, track, editDialog));
                            editDialog.setView(layout);
                            editDialog.show();
                        } else {
                            TileMath.sendLocationText(ctx, (Location)this.second, "");
                        }
                        break;
                    case 2:
                        Location loc = (Location)this.second;
                        AFTrack context = (AFTrack)owner;

                        // Share entry: the first two strings from GeoFormat.formatLocation become
                        // two lines of the plain-text message.
                        String[] coordinates = GeoFormat.formatLocation(loc, 8);
                        String message = "Position is \n" + coordinates[0] + "\n" + coordinates[1] + "\n" + "Send by AFTrack";
                        Intent emailIntent = new Intent("android.intent.action.SEND");
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra("android.intent.extra.SUBJECT", "My Position");
                        emailIntent.putExtra("android.intent.extra.TEXT", message);
                        // NEW_TASK is added to the chooser's inner intent only.
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(emailIntent, "Send Position"));
                }
                break;
            case 1:
                dialog.dismiss();
                // A greeting that differs from the sentinel "hallo" is saved under the style
                // menu's id, and 1 is reported.
                if (!MapLayoutDialog.greeting.equals("hallo")) {
                    SharedPreferences p = (SharedPreferences)this.first;
                    p.edit().putString(((XmlRenderThemeStyleMenu)this.second).getId(), MapLayoutDialog.greeting).apply();
                    ((SelectionCallback)this.owner).onSelected(1);
                } else {
                    // Otherwise 1 is reported only when the static MapLayoutDialog.layoutChanged
                    // is set, else 0.
                    if (MapLayoutDialog.layoutChanged) {
                        ((SelectionCallback)this.owner).onSelected(1);
                    } else {
                        ((SelectionCallback)this.owner).onSelected(0);
                    }
                }
                break;
            case 2:
                // .gpx covers index 0 and any index not listed. Indexes 4 and 5 depend on whether
                // first holds exactly 5 formats: with 5, index 4 is .tcx and 5 is .json; otherwise
                // 4 is .igc, 5 is .tcx and 6 is .json.
                String suffix = ".gpx";
                switch (which) {
                    case 1:
                        suffix = ".kml";
                        break;
                    case 2:
                        suffix = ".kml.txt";
                        break;
                    case 3:
                        suffix = ".ovl";
                        break;
                    case 4:
                        if (((ArrayList)first).size() == 5) {
                            suffix = ".tcx";
                            // which is changed to 5 so the thread gets the same index as the .tcx
                            // entry of the longer list.
                            which = 5;
                        } else {
                            suffix = ".igc";
                        }
                        break;
                    case 5:
                        if (((ArrayList)first).size() == 5) {
                            suffix = ".json";
                        } else {
                            suffix = ".tcx";
                        }
                        break;
                    case 6:
                        suffix = ".json";
                }

                TrackListFragment frag = (TrackListFragment)owner;
                Long[] list = (Long[])second;

                // An indeterminate progress dialog that can't be cancelled stays up while the
                // export runs; it is also given to the main-looper handler.
                OrientationLockProgressDialog progress = new OrientationLockProgressDialog(frag.getActivity());
                progress.setMessage(frag.getResources().getText(R.string.waiting));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                android.support.v4.media.UiHandler handler = new android.support.v4.media.UiHandler(frag, Looper.getMainLooper(), progress);
                // The export thread gets the selected track ids (second, as Long[]), the suffix,
                // the possibly changed index and the handler.
                Thread thread = new GpsdClientThread(frag, list, progress, suffix, which, handler);
                thread.start();
                break;
            default:
                // The waypoint at the current location is added before parsing, so it stays even
                // when a text box holds an invalid number.
                WaypointManager.addCurrentLocationWaypoint();

                try {
                    // Both values are parsed as float and widened to double, so they keep only
                    // float precision; trim allows spaces around the input.
                    double course = Float.parseFloat(((EditText)this.first).getText().toString().trim());
                    double dist = Float.parseFloat(((EditText)this.second).getText().toString().trim());

                    // calculate reference point lat/lon
                    double wpLat = AFTrack.getMapSettings().getLatitude();
                    double wpLon = AFTrack.getMapSettings().getLongitude();
                    double meters = StringUtils.multiply(dist, dist, dist, dist, 1852.0D);
                    // destinationPoint gives x as longitude and y as latitude, as the setters
                    // below use them.
                    PointF latLon = FileUtils.destinationPoint(wpLat, wpLon, course, meters, (PointF)null);
                    Waypoint geoPoint = WaypointManager.currentWaypoint;
                    // currentWaypoint is static; when it is null, nothing is moved or refreshed.
                    if (geoPoint != null) {
                        geoPoint.setLatitude(latLon.y);
                        WaypointManager.currentWaypoint.setLongitude(latLon.x);
                        WaypointManager.updateWaypoint(WaypointManager.currentWaypoint);
                        ((WaypointListFragment)owner).refreshList();
                    }
                } catch (NumberFormatException e) {
                    // Invalid input ends the click silently, and the waypoint added above stays at
                    // the current location.
                    return;
                }
        }

    }
}
