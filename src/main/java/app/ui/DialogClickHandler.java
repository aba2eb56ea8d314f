/*
 * One dialog button listener serves several dialogs: the mode fixed at construction picks the
 * branch onClick runs, and five untyped fields carry that branch's views and targets, cast back in
 * onClick. Modes 1 and 4 parse coordinates in the format chosen by TileMath.coordFormat into a
 * MapPoint or a Waypoint. Mode 2 saves four text fields as preferences, and mode 3 copies picked
 * documents into the map directory and hands them to a fragment. Modes 5, 6 and the default save
 * display settings. Arguments that do not match the mode's casts throw ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.DisplayPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.elevation.MapAttributeParser;
import app.log.GeoFormat;
import app.log.Log2;
import app.settings.DisplayPrefsClickListener;
import app.settings.EditorApplyHelper;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapPoint;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui2.OfflineMapListFragment;
import app.files.FileUtils;
import util.TileMath;
import app.paths.AppPaths;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int mode;
    /**
     * The meaning of each Object field depends on mode. In mode 3, for example, holder is the
     * OfflineMapListFragment, target the picked DocumentFile directory, extraField the document
     * list, secondaryField the file name and primaryField the MapInfo.
     */
    public final Object holder;
    public final Object secondaryField;
    public final Object target;
    public final Object extraField;
    public final Object primaryField;

    /**
     * Used for the coordinate modes, where holder is the dialog view that holds the validate_loc
     * text view. The caller supplies the mode.
     */
    public DialogClickHandler(EditText primaryField, EditText secondaryField, Object target, EditText extraField, View holder, int mode) {
        this.mode = mode;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.target = target;
        this.extraField = extraField;
        this.holder = holder;
    }

    /**
     * General constructor for any mode. Its parameter order (holder, secondary, target, extra,
     * primary) differs from the constructor above, so arguments must follow this order.
     */
    public DialogClickHandler(Object holder, Object secondaryField, Object target, Object extraField, Object primaryField, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.secondaryField = secondaryField;
        this.target = target;
        this.extraField = extraField;
        this.primaryField = primaryField;
    }

    /**
     * Fixes mode 6. The four fields hold boat length, width, height and draft in that order, and
     * holder supplies the DisplayPrefs context.
     */
    public DialogClickHandler(DisplayPrefsClickListener holder, EditText primaryField, EditText secondaryField, EditText target, EditText extraField) {
        this.mode = 6;
        this.holder = holder;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.target = target;
        this.extraField = extraField;
    }

    /**
     * Fixes mode 2. target must be an Activity, because that branch casts it to set the
     * orientation. holder is the fourth text field, stored as nvc_cd.
     */
    public DialogClickHandler(Context target, EditText primaryField, EditText secondaryField, EditText extraField, EditText holder) {
        this.mode = 2;
        this.target = target;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.extraField = extraField;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = mode;

        switch (i) {
            case 0:
                ((AlertDialog) secondaryField).dismiss();
                // secondaryField is the AlertDialog, dismissed first. The text of primaryField is
                // then sent with the Location held in extraField.
                TileMath.sendLocationText((Context) target, (Location) extraField, ((EditText) primaryField).getText().toString());
                break;
            case 1:
                // Any RuntimeException from parsing or splitting lands in the catch below. dismiss
                // is reached only when every step succeeds; on failure, not_valid is written into
                // validate_loc instead.
                try {
                    int format = TileMath.coordFormat;
                    double latitude;
                    double longitude;
                    // Formats below 3 parse latitude and longitude from separate fields, with axis
                    // index 0 for the first field and 1 for the second.
                    if (format < 3) {
                        latitude = TileMath.parseCoordinate(0, ((EditText) primaryField).getText().toString().trim());
                        longitude = TileMath.parseCoordinate(1, ((EditText) secondaryField).getText().toString().trim());
                    } else if (format == 3) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        String xText = ((EditText) secondaryField).getText().toString().trim();
                        String normalizedX = xText.replace(',', '.');
                        String normalizedY = gridText.replace(',', '.');
                        // Decimal commas are turned into points before splitting. Example: primary
                        // "A 12,5" becomes "A 12.5" and splits into "A" and "12.5", and secondary
                        // "3,25" becomes 3.25, the first number passed. Text without a space gives
                        // one part, so parts[1] throws and is caught. A double space gives an
                        // empty part and a NumberFormatException.
                        String[] parts = normalizedY.split(" ");
                        PointF point = GeoFormat.utmToPoint(Double.valueOf(normalizedX), Double.valueOf(parts[1]), parts[0], null);
                        // PointF keeps y as latitude and x as longitude, both in float precision
                        // before they are widened to double.
                        latitude = point.y;
                        longitude = point.x;
                    } else if (format == 4) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        PointF point = GeoFormat.parseGridReference(gridText);
                        latitude = point.y;
                        longitude = point.x;
                    } else if (format == 5) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        double[] values = GeoFormat.parseOsgbGridReference(gridText);
                        latitude = values[0];
                        longitude = values[1];
                    } else {
                        // Any format above 5 writes these fixed coordinates whatever the fields
                        // contain.
                        longitude = -5.15;
                        latitude = 51.05;
                    }

                    ((MapPoint) target).position.latitude = latitude;
                    ((MapPoint) target).position.longitude = longitude;
                    ((EditText) extraField).getText().toString();
                    dialog.dismiss();
                    // After the map refresh, a message with what = -1 goes to TileMath.handler.
                    // Message.obtain sets that handler as the target, so sendToTarget delivers it
                    // there.
                    AFTrack.refreshMapView();
                    Handler h1 = TileMath.handler;
                    Message msg1 = Message.obtain(h1, -1);
                    msg1.sendToTarget();
                } catch (RuntimeException ex) {
                    TextView validate = ((View) holder).findViewById(R.id.validate_loc);
                    validate.setText(R.string.not_valid);
                    Log2.error("AFTrack-Lite", "Convertion problem", ex);
                }
                break;
            case 2:
                Context context = (Context) target;
                EditText field1 = (EditText) primaryField;

                String name1 = MapAttributeParser.textOf(field1);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Each value gets its own editor and is applied separately, so a failure on a
                // later key leaves the earlier keys written.
                editor.putString("nvc_name1", name1);
                EditorApplyHelper.applyOrCommit(editor);

                String name2 = MapAttributeParser.textOf((EditText) secondaryField);
                SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor1.putString("nvc_name2", name2);
                EditorApplyHelper.applyOrCommit(editor1);

                String mail = MapAttributeParser.textOf((EditText) extraField);
                SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor2.putString("nvc_mail", mail);
                EditorApplyHelper.applyOrCommit(editor2);

                String cd = MapAttributeParser.textOf((EditText) holder);
                SharedPreferences.Editor editor3 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor3.putString("nvc_cd", cd);
                EditorApplyHelper.applyOrCommit(editor3);

                ((Activity) context).setRequestedOrientation(4);
                dialog.dismiss();
                break;
            case 3:
                // The name is appended to mapDir with no separator, so any needed separator must
                // already be part of mapDir or the name.
                Uri targetUri = Uri.parse(Uri.parse(AppPaths.mapDir).toString() + (String) secondaryField);
                // Copying and import run only on API 24 and later. On older devices the dialog is
                // just dismissed.
                boolean compatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                if (compatible) {
                    OfflineMapListFragment fragment = (OfflineMapListFragment) holder;
                    DocumentFile directory = (DocumentFile) target;
                    List documentList = (List) extraField;

                    List importedDocs = new ArrayList();

                    for (Object object : documentList) {

                        DocumentFile sourceDoc = (DocumentFile) object;
                        String originalName = sourceDoc.getName();
                        String originalNameFull = sourceDoc.getName();
                        // A non-null extension means the document needs a companion file, which is
                        // looked up in the picked directory.
                        String targetExtension = MapManager.getExtensionTarget(originalNameFull);

                        if (targetExtension != null) {
                            DocumentsContract.getDocumentId(sourceDoc.getUri());

                            int main_dot = originalNameFull.lastIndexOf(".");
                            // The base keeps the final dot. Example: "map.abc" has its last dot at
                            // 3, giving "map.", so the companion name is "map." plus the target
                            // extension. A name without a dot gives -1 and an empty base.
                            String baseName = originalNameFull.substring(0, main_dot + 1);
                            String newDocFullPath = baseName + targetExtension;
                            DocumentFile newDocumentFile = directory.findFile(newDocFullPath);
                            if (newDocumentFile == null) {
                                // This continue skips the whole document, so its own copy further
                                // down is not made either.
                                continue;
                            }

                            newDocumentFile.getName();
                            newDocumentFile.canRead();
                            newDocumentFile.canWrite();
                            // documents whose companion file is missing are not imported
                            if (!newDocumentFile.exists() || !newDocumentFile.canRead()) {
                                continue;
                            }

                            // The companion is copied before the main document, and its copy
                            // result is not checked.
                            FileUtils.copyDocument(newDocumentFile, AFTrack.getAppContext(), targetUri);
                        }

                        boolean result = FileUtils.copyDocument(sourceDoc, AFTrack.getAppContext(), targetUri);
                        if (result) {

                            // The copy is looked for as a plain file, built from the string form
                            // of the target URI and the original name. Only a readable result is
                            // collected.
                            File targetDirFile = new File(targetUri.toString(), originalName);
                            targetDirFile.getAbsolutePath();
                            targetDirFile.canRead();
                            targetDirFile.canWrite();

                            DocumentFile targetDocumentFile = DocumentFile.fromFile(targetDirFile);
                            Objects.toString(targetDocumentFile.getUri());
                            targetDocumentFile.canRead();
                            targetDocumentFile.canWrite();
                            if (targetDocumentFile.canRead()) {
                                importedDocs.add(targetDocumentFile);
                            }
                        }
                    }

                    // The caller's list is replaced only when at least one copy succeeded.
                    // Otherwise it keeps the original picks.
                    if (importedDocs.size() > 0) {

                        documentList.clear();
                        documentList.addAll(importedDocs);
                    }

                    MapInfo importMap = (MapInfo) primaryField;
                    // This is the same list object as documentList, so the fragment receives the
                    // copies whenever the list was replaced.
                    List files = (List) extraField;

                    fragment.importDocuments(files, importMap);
                }
                dialog.dismiss();
                break;
            case 4:
                try {
                    int format = TileMath.coordFormat;
                    double latitude;
                    double longitude;

                    if (format < 3) {
                        latitude = TileMath.parseCoordinate(0, ((EditText) primaryField).getText().toString().trim());
                        longitude = TileMath.parseCoordinate(1, ((EditText) secondaryField).getText().toString().trim());
                    } else if (format == 3) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        String zoneText = ((EditText) secondaryField).getText().toString().trim();
                        String normalizedZone = gridText.replace(',', '.');
                        String normalizedRef = zoneText.replace(',', '.');
                        // The variable names differ from mode 1, but the data flow is the same:
                        // primary is split into two parts, and secondary gives the first number.
                        String[] zoneParts = normalizedZone.split(" ");
                        PointF point = GeoFormat.utmToPoint(Double.valueOf(normalizedRef), Double.valueOf(zoneParts[1]), zoneParts[0], null);
                        latitude = point.y;
                        longitude = point.x;
                    } else if (format == 4) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        PointF point = GeoFormat.parseGridReference(gridText);
                        latitude = point.y;
                        longitude = point.x;
                    } else if (format == 5) {
                        String gridText = ((EditText) primaryField).getText().toString().trim();
                        double[] values = GeoFormat.parseOsgbGridReference(gridText);
                        latitude = values[0];
                        longitude = values[1];
                    } else {
                        longitude = -5.15;
                        latitude = 51.05;
                    }

                    ((Waypoint) target).setLatitude(latitude);
                    ((Waypoint) target).setLongitude(longitude);
                    // The coordinates are already set, so a bad elevation is only logged and
                    // leaves the altitude unchanged. An empty field also throws
                    // NumberFormatException here.
                    String eleText = ((EditText) extraField).getText().toString().trim();
                    String eleNormalized = eleText.replace(',', '.');

                    try {
                        Float altitudeFloat = Float.valueOf(eleNormalized);
                        float altitude = altitudeFloat.floatValue();
                        ((Waypoint) target).altitude = altitude;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // A coordinate failure throws before the setters run, so the waypoint reaches
                    // this update only when parsing succeeded.
                    WaypointManager.updateWaypoint((Waypoint) target);

                    dialog.dismiss();
                    AFTrack.refreshMapView();
                    Handler handler = TileMath.handler;
                    Message msg = Message.obtain(handler, -1);
                    msg.sendToTarget();
                } catch (RuntimeException ex) {
                    View holderView = (View) holder;
                    TextView validate = holderView.findViewById(R.id.validate_loc);
                    validate.setText(R.string.not_valid);
                    Log2.error("AFTrack-Lite", "Convertion problem", ex);
                }
                break;
            case 5:
                // Mode 5 stores through the DisplayPrefs context. The default branch stores the
                // same four keys through AFTrack.getAppContext().
                DisplayPrefsClickListener listener = (DisplayPrefsClickListener) holder;
                DisplayPrefs prefs = listener.prefs;
                CheckBox checkBox = (CheckBox) secondaryField;
                boolean checked = checkBox.isChecked();
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putBoolean("showdistancering", checked));

                // SeekBar progress starts at 0, so the stored size runs from 1: progress 0 gives
                // 1.
                int distanceRingSize = ((SeekBar) target).getProgress() + 1;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putInt("distanceringsize", distanceRingSize));

                // Steps of 50 starting at 50: progress 0 gives 50, and progress 3 gives 200.
                int distanceRingDistance = ((SeekBar) extraField).getProgress() * 50 + 50;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putInt("distanceringdistance", distanceRingDistance));
                // Stored as 1 when the feet button is checked. Any other selection, or none,
                // stores 0.
                int distanceFeet = ((RadioGroup) primaryField).getCheckedRadioButtonId() == R.id.radioButtonFeet ? 1 : 0;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(prefs).edit().putInt("distanceringunit", distanceFeet));
                // cancel() also notifies the dialog's cancel listener before dismissing it.
                dialog.cancel();
                break;
            case 6:
                try {
                    // All four fields are parsed before any write, so one invalid number leaves
                    // all four stored values unchanged.
                    String attributeValue = ((EditText) primaryField).getText().toString().trim();
                    float floatValue = Float.parseFloat(attributeValue);

                    String attributeValue1 = ((EditText) secondaryField).getText().toString().trim();
                    float floatValue1 = Float.parseFloat(attributeValue1);

                    String attributeValue2 = ((EditText) target).getText().toString().trim();
                    float floatValue2 = Float.parseFloat(attributeValue2);

                    String attributeValue3 = ((EditText) extraField).getText().toString().trim();
                    float floatValue3 = Float.parseFloat(attributeValue3);

                    // Example: length 10, width 3, height 0.4 and draft 1.2 store length, width
                    // and draft and skip height. A width above the length blocks both length and
                    // width.
                    if (floatValue > floatValue1 && floatValue > 1.0F) {
                        // boat_length is written through AFTrack.getAppContext(). The other three
                        // values go through the DisplayPrefs context.
                        EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putFloat("boat_length", floatValue));
                    }

                    if (floatValue > floatValue1 && floatValue1 > 1.0F) {
                        EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(((DisplayPrefsClickListener) holder).prefs).edit().putFloat("boat_width", floatValue1));
                    }

                    if (floatValue2 > 0.5F) {
                        EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(((DisplayPrefsClickListener) holder).prefs).edit().putFloat("boat_height", floatValue2));
                    }

                    if (floatValue3 > 0.1F) {
                        EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(((DisplayPrefsClickListener) holder).prefs).edit().putFloat("boat_draft", floatValue3));
                    }
                } catch (NumberFormatException nfe) {
                    // invalid input leaves the stored boat dimensions unchanged
                }
                break;
            default:
                // Any mode outside 0 to 6 lands here and needs the field layout of mode 5, except
                // that holder is not read.
                MapAttributeParser.saveBooleanPreference(AFTrack.getAppContext(), "showdistancering", ((CheckBox) secondaryField).isChecked());

                int distanceRingSize1 = ((SeekBar) target).getProgress() + 1;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putInt("distanceringsize", distanceRingSize1));

                int distanceRingDistance1 = ((SeekBar) extraField).getProgress() * 50 + 50;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putInt("distanceringdistance", distanceRingDistance1));

                int distanceFeet1 = ((RadioGroup) primaryField).getCheckedRadioButtonId() == R.id.radioButtonFeet ? 1 : 0;
                EditorApplyHelper.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit().putInt("distanceringunit", distanceFeet1));

                dialog.cancel();
                break;
        }
    }

}
