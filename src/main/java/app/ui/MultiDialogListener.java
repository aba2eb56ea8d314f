/*
 * Handles clicks for several dialogs through one listener. Its opcode picks the action, and four
 * generic slots carry that action's views, contexts and data, cast per branch. The actions send an
 * SMS (own position, a stored command or typed text) or copy selected map files and their
 * companion files into the map folder, then import them. Others project a waypoint from two typed
 * numbers and route to it, or store three vario audio settings. The two narrow constructors fix
 * opcode 1 and 2 and fill the slots in their own order, and each branch reads the slots in that
 * order.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.SMSPrefs;

import app.settings.EditorApplyHelper;
import app.settings.PreferenceClickHandler;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.SmsReceiver;
import app.track.TrackMeta;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui2.OfflineMapListFragment;
import app.handlers.TaskHandler;
import app.log.Log2;
import util.StringUtils;
import app.files.FileUtils;
import app.paths.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MultiDialogListener implements DialogInterface.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int opcode;

    /**
     * General form; the caller must pass objects whose types match the casts used by the branch
     * for the given opcode.
     */
    public MultiDialogListener(Object first, Object second, Object third, Object fourth, int opcode) {
        this.opcode = opcode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Text-SMS form (opcode 1): typed input goes to first, the context to second, the dialog to
     * third and the message prefix to fourth.
     */
    public MultiDialogListener(AlertDialog dialog, Context context, String text, EditText input) {
        this.opcode = 1;
        this.third = dialog;
        this.second = context;
        this.fourth = text;
        this.first = input;
    }

    /**
     * Map-copy form (opcode 2): first is the list fragment, second the source folder, third the
     * current map and fourth the selected documents, which onClick may replace in place.
     */
    public MultiDialogListener(OfflineMapListFragment listFragment, DocumentFile destination, ArrayList selected, MapInfo currentMap) {
        this.opcode = 2;
        this.first = listFragment;
        this.second = destination;
        this.fourth = selected;
        this.third = currentMap;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context;
        switch (this.opcode) {
            case 0:
                // Item 0 sends the own position. Item n (n >= 1) maps to command list entry n - 1,
                // so the list in fourth must match the order of the dialog items after the first.
                if (which == 0) {
                    context = (Context) this.second;
                    // Builds the SMS text from the Location in third and sends it through the
                    // AFTrack activity in first.
                    AFTrack.sendPositionText((AFTrack) this.first, AFTrack.buildSmsText(context, (Location) this.third), false);
                } else {
                    context = (Context) this.second;
                    List commandList = (List) this.fourth;
                    TrackMeta meta = (TrackMeta) commandList.get(which - 1);
                    SmsReceiver.sendSms(context, meta.number, meta.message);
                    AFTrack myActivity = (AFTrack) this.first;
                    // The toast joins the send menu label and the command's name with a space.
                    Toast.makeText(myActivity, myActivity.getResources().getText(R.string.menu_send) + " " + meta.name, Toast.LENGTH_LONG).show();

                }
                break;

            case 1:
                String message = (String) this.fourth;
                Context context3 = (Context) this.second;
                ((AlertDialog) this.third).dismiss();
                // Prefix and typed text are joined by a newline: "Position" and "ok" give
                // "Position\nok".
                String msgText = message + "\n" + ((EditText) this.first).getText().toString();
                String number = SMSPrefs.getSendToNumber(context3);
                // An empty stored number shows "No Number" and sends nothing.
                if (number.length() == 0) {
                    Log2.showMessage(context3, "No Number");
                    return;
                } else {
                    SmsReceiver.sendSms(context3, number, msgText);
                    return;
                }

            case 2:
                Uri treeUri = Uri.parse(AppPaths.mapDir);
                DocumentFile destination = (DocumentFile) this.second;
                List selected = (List) this.fourth;
                OfflineMapListFragment listFragment = (OfflineMapListFragment) this.first;
                MapInfo currentMap = (MapInfo) this.third;
                // copy the selected maps to the configured map path
                Uri dest = treeUri.buildUpon().appendPath(destination.getName()).build();
                // Copy and import run only on API 24 (Android 7.0) and later; on older versions
                // the dialog just closes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ArrayList<DocumentFile> files = new ArrayList<>();
                    for (int idx=0; idx<selected.size(); idx++) {
                        DocumentFile intentDocuments = (DocumentFile) selected.get(idx);
                        String file = intentDocuments.getName();
                        // When getExtensionTarget yields an extension, a file with the same base
                        // name and that extension must exist in the source folder.
                        String ext = MapManager.getExtensionTarget(intentDocuments.getName());
                        if (ext != null) {
                            // look for the companion file with the same name but a different extension
                            String id = DocumentsContract.getDocumentId(intentDocuments.getUri());
                            int pos = file.lastIndexOf(".");
                            // substring keeps the dot: city.map with ext poi gives city.poi.
                            String mapFileName = file.substring(0, pos + 1) + ext;
                            DocumentFile docFile = destination.findFile(mapFileName);
                            // A missing or unreadable companion skips the whole entry, so the
                            // selected map itself is not copied either.
                            if (docFile == null) {
                                continue;
                            }
                            String name = docFile.getName();
                            boolean rd = docFile.canRead();
                            boolean wr = docFile.canWrite();
                            if (!docFile.exists() || !docFile.canRead()) {
                                continue;
                            }
                            // found the companion file, copy it to the map path as well
                            FileUtils.copyDocument(docFile, AFTrack.getAppContext(), dest);
                        }
                        // After a successful copy, the file is kept for import only if it can be
                        // read at its new path.
                        if (FileUtils.copyDocument(intentDocuments, AFTrack.getAppContext(), dest)) {
                            File mapFile = new File(dest.toString(), file);
                            String p = mapFile.getAbsolutePath();
                            boolean r = mapFile.canRead();
                            boolean w = mapFile.canWrite();
                            DocumentFile mapFileDocument = DocumentFile.fromFile(mapFile);
                            Uri u = mapFileDocument.getUri();
                            boolean rE = mapFileDocument.canRead();
                            boolean wE = mapFileDocument.canWrite();
                            if (mapFileDocument.canRead()) {
                                files.add(mapFileDocument);
                            }
                        }
                    }
                    // If no copy is readable the original selection is imported unchanged;
                    // otherwise the list is refilled in place with the copies.
                    if (files.size() > 0) {
                        // use target files that can be read
                        selected.clear();
                        selected.addAll(files);
                    }
                    // import the files into the map list
                    listFragment.importDocuments(selected, currentMap);
                }
                dialog.dismiss();
                break;

            case 3:
                // The waypoint at the current location is added before parsing, so it remains even
                // when a field is not a number and the method returns early.
                WaypointManager.addCurrentLocationWaypoint();
                double traveledDistance0;
                double headingAngle0;
                double startNorthWaypoint;
                double startEastWaypoint;
                try {
                    // Both fields are trimmed and parsed as float; the start point comes from the
                    // Waypoint in fourth.
                    traveledDistance0 = (double) Float.parseFloat(((EditText) this.second).getText().toString().trim());
                    headingAngle0 = (double) Float.parseFloat(((EditText) this.third).getText().toString().trim());
                    startNorthWaypoint = ((Waypoint) this.fourth).latitude;
                    startEastWaypoint = ((Waypoint) this.fourth).longitude;
                } catch (NumberFormatException oops) {
                    return;
                }
                // nautical miles to meters
                double traveledDistance1 = StringUtils.multiply(headingAngle0, headingAngle0, headingAngle0, headingAngle0, 1852.0);
                try {
                    // The projected point comes back with x as longitude and y as latitude; it
                    // overwrites the current waypoint, which is then routed to with a handler of
                    // code 9.
                    PointF startWaypoint = FileUtils.projectPoint(startNorthWaypoint, startEastWaypoint, traveledDistance0, traveledDistance1, null);
                    WaypointManager.currentWaypoint.setLatitude(startWaypoint.y);
                    WaypointManager.currentWaypoint.setLongitude(startWaypoint.x);
                    TaskHandler handler = new TaskHandler(9, this);
                    WaypointManager.routeToWaypoint(WaypointManager.currentWaypoint, handler);
                } catch (NumberFormatException numberFormatException) {
                }
                break;

            case 4:
                PreferenceClickHandler handler = (PreferenceClickHandler) this.first;
                boolean enabled = ((CheckBox) this.second).isChecked();
                // Each of the three values is written and applied through its own editor on the
                // default preferences of handler.prefs.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(handler.prefs).edit();
                editor.putBoolean("usevarioaudio", enabled);
                EditorApplyHelper.applyOrCommit(editor);
                // Progress p maps to (p + 1) / 10, so the lowest stored lift is 0.1; p = 4 stores
                // 0.5.
                float maxValue = (((float) (((SeekBar) this.third).getProgress() * 1)) + 1.0f) / 10.0f;
                SharedPreferences.Editor liftEditor = PreferenceManager.getDefaultSharedPreferences(handler.prefs).edit();
                liftEditor.putFloat("variolift", maxValue);
                EditorApplyHelper.applyOrCommit(liftEditor);
                // Sink uses the same scale negated: p = 9 stores -1.0.
                float minValue = 0.0f - ((((float) (((SeekBar) this.fourth).getProgress() * 1)) + 1.0f) / 10.0f);
                SharedPreferences.Editor sinkEditor = PreferenceManager.getDefaultSharedPreferences(handler.prefs).edit();
                sinkEditor.putFloat("variosink", minValue);
                EditorApplyHelper.applyOrCommit(sinkEditor);
                // cancel rather than dismiss also fires the dialog's cancel listener, if one is
                // set.
                dialog.cancel();
                break;

            default:
                // Stores the same three settings as case 4 but through the application context;
                // first is not read in this branch.
                Context appContext = AFTrack.getAppContext();
                boolean audioEnabled = ((CheckBox) this.second).isChecked();
                SharedPreferences.Editor audioEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                audioEditor.putBoolean("usevarioaudio", audioEnabled);
                EditorApplyHelper.applyOrCommit(audioEditor);
                float lift = ((float) (((SeekBar) this.third).getProgress() * 1)) + 1.0f;
                SharedPreferences.Editor defaultLiftEditor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                defaultLiftEditor.putFloat("variolift", lift / 10.0f);
                EditorApplyHelper.applyOrCommit(defaultLiftEditor);
                float sink = ((float) (((SeekBar) this.fourth).getProgress() * 1)) + 1.0f;
                SharedPreferences.Editor defaultSinkEditor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
                // (0 - (p + 1)) / 10 matches the case 4 formula: p = 2 gives -0.3.
                defaultSinkEditor.putFloat("variosink", (0.0f - sink) / 10.0f);
                EditorApplyHelper.applyOrCommit(defaultSinkEditor);
                dialog.cancel();
                break;
        }
    }

}
