/*
 * Routes a click to one of many small actions, picked by the integer action code fixed at
 * construction. The actions include closing dialogs, toggling the GPS pause flag, building the
 * map-layout overlay checkbox dialog and switching the route or track list between single and
 * multiple selection. Others leave map editing modes, save a drawn route, clear cached tiles or
 * copy the filtered altitude into a field. The target and data fields are untyped, and each case
 * casts them to what it expects, so whoever builds a listener must pair the code with matching
 * objects or the cast throws ClassCastException at click time. Most cases read and write static
 * state of other classes, and any code not listed, such as 17, falls to the default branch, which
 * mirrors one checkbox onto another and stores it as a routing preference.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.elevation.MapAttributeParser;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import app.log.GeoPoint2;
import app.map5.CalibrationOverlay;
import app.map5.DownloadRegionOverlay;
import app.map5.DownloadSelectionOverlay;
import app.map5.MapTransparencyOverlay;
import app.map5.RouteOverlay;
import app.map5.SpinnerRowAdapter;
import app.paths.AppPaths;
import app.tiles2.TileDatabase;
import app.track.GpsTracker;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.RouteManager;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.TrackRecorder;
import app.ui2.ActionClickListener4;
import app.ui2.DialogCallback;
import app.ui2.DialogClickListener3;
import app.ui2.GotoSailingFragment;
import app.ui2.MapLayoutDialog;
import app.ui2.RouteListFragment;
import app.ui2.SelectionActionListener;
import app.ui2.SettingsCheckListener;
import app.ui2.TrackListFragment;
import util.StringUtils;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.RoutingPrefs;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/* Click handler whose behaviour is selected by the action code. */
public final class ClickListener implements View.OnClickListener {

    /**
     * Chooses the branch taken in onClick and cannot change after construction.
     */
    public final int action;
    /**
     * The object the branch acts on, such as an activity, fragment or overlay; its runtime type
     * must match what the chosen action casts it to.
     */
    public final Object target;
    /**
     * A second argument whose type also depends on action: a dialog to dismiss, a view to update,
     * a layout name, a context or a map fragment.
     */
    public final Object data;

    /**
     * Stores the three values as given; nothing here checks that dialogType fits the types of
     * owner and data.
     */
    public ClickListener(int dialogType, Object owner, Object data) {
        this.action = dialogType;
        this.target = owner;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            // Codes 0, 3, 4 and 9 all dismiss data as a Dialog, and code 5 does the same through
            // AlertDialog.
            case 0:
                ((Dialog) data).dismiss();
                return;
            case 1:
                // When paused, this clears the static pause flag, restores the motor icon and
                // shows the wind-adjust button only if wind adjustment is allowed. Otherwise it
                // sets the flag, shows the off icon over a motor background and hides the wind
                // button.
                if (AFTrack.getGpsTracker().isPaused()) {
                    AFTrack.getGpsTracker();
                    GpsTracker.pauseFlag = false;
                    ((ImageView) data).setImageResource(R.drawable.btn_motor);
                    if (GotoSailingFragment.windAdjustAllowed)
                        GotoSailingFragment.adjustWindButton.setVisibility(View.VISIBLE);
                    else
                        GotoSailingFragment.adjustWindButton.setVisibility(View.GONE);
                } else {
                    AFTrack.getGpsTracker();
                    GpsTracker.pauseFlag = true;
                    ((ImageView) data).setImageResource(R.drawable.btn_off);
                    ((ImageView) data).setBackgroundResource(R.drawable.btn_motor);
                    GotoSailingFragment.adjustWindButton.setVisibility(View.GONE);
                }
                // Runs after either branch of the toggle: tracking mode 5 is applied only while
                // mapState is 2.
                if (AFTrack.mapState == 2)
                    AFTrack.setTrackingMode(5);
                return;
            case 2: {
                // The layout name comes from data unless MapLayoutDialog.greeting differs from
                // "hallo", in which case greeting itself is used.
                String layoutName = MapLayoutDialog.greeting.equals("hallo") ? (String) data : MapLayoutDialog.greeting;
                Activity activity = (Activity) target;
                // Wrapped around this listener and handed to the OK button below.
                DialogCallback callback = new DialogCallback(0, this);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                PreferenceManager.getDefaultSharedPreferences(activity);
                // Overlay choices live in the private "map_layout" preferences file, keyed by each
                // overlay's id, separate from the default preferences.
                SharedPreferences prefs = activity.getSharedPreferences("map_layout", Context.MODE_PRIVATE);
                ScrollView scroll = new ScrollView(activity);
                LinearLayout layout = new LinearLayout(activity);
                // 1 is LinearLayout.VERTICAL, so the checkboxes stack inside the scroll view.
                layout.setOrientation(1);
                layout.setMinimumWidth(200);
                scroll.addView(layout);
                b.setTitle(R.string.menu_layout);
                String language = Locale.getDefault().getLanguage();
                XmlRenderThemeStyleMenu config = MapManager.layoutStyles;
                layout.removeAllViews();
                // one checkbox per overlay of the chosen layout, labelled in the device language
                // if available
                for (XmlRenderThemeStyleLayer item : config.getLayer(layoutName).getOverlays()) {
                    CheckBox box = new CheckBox(activity);
                    box.setText(item.getTitle(language));
                    // An unset key shows whether the overlay is enabled by default; the listener
                    // writes each change back under the same key.
                    box.setChecked(prefs.getBoolean(item.getId(), item.isEnabled()));
                    box.setOnCheckedChangeListener(new SettingsCheckListener(prefs, item));
                    layout.addView(box);
                }
                b.setView(scroll);
                // OK is the only button; its DialogClickListener3 gets the callback that wraps
                // this listener.
                b.setPositiveButton(R.string.ok, new DialogClickListener3(0, callback));
                b.create().show();
                return;
            }
            case 3:
                ((Dialog) data).dismiss();
                return;
            case 4:
                ((Dialog) data).dismiss();
                return;
            case 5:
                ((AlertDialog) data).dismiss();
                return;
            case 6:
                ((CheckedTextView) data).setChecked(!((CheckedTextView) data).isChecked());
                return;
            // Toggles the route list between multiple choice (mode 2,
            // ListView.CHOICE_MODE_MULTIPLE) and single choice (mode 1), swapping the top panel
            // for the selection panel and back.
            case 7: {
                RouteListFragment frag = (RouteListFragment) target;
                frag.selectMode = !frag.selectMode;
                // On either toggle, a set followPosition flag is cleared and the clear and add
                // buttons inside the view in data are re-enabled.
                if (AFTrack.followPosition) {
                    AFTrack.followPosition = false;
                    View view = (View) data;
                    ((ImageView) view.findViewById(R.id.clear)).setEnabled(true);
                    ((ImageView) view.findViewById(androidx.appcompat.R.id.add)).setEnabled(true);
                }
                if (frag.selectMode) {
                    RouteListFragment.listView.setChoiceMode(2);
                    frag.topPanel.setVisibility(View.GONE);
                    frag.listPanel.setVisibility(View.VISIBLE);
                    ((ImageView) frag.listPanel.findViewById(R.id.ready)).setOnClickListener(new SelectionActionListener(this, 0));
                    // Old checks and the selected id set are cleared, so the counter starts at
                    // zero over the list count, e.g. "0/12" for twelve routes.
                    RouteListFragment.listView.clearChoices();
                    // The counter and the four action buttons are set up only when the static
                    // adapter already exists.
                    if (RouteListFragment.adapter != null) {
                        RouteListFragment.adapter.notifyDataSetChanged();
                        RouteListFragment.selectedIds.clear();
                        frag.titleView = (TextView) frag.listPanel.findViewById(R.id.textoben);
                        frag.titleView.setText(RouteListFragment.selectedIds.size() + "/" + RouteListFragment.listView.getCount());
                        ((ImageView) frag.listPanel.findViewById(R.id.delete)).setOnClickListener(new SelectionActionListener(this, 1));
                        ((ImageView) frag.listPanel.findViewById(R.id.merge)).setOnClickListener(new SelectionActionListener(this, 2));
                        ((ImageView) frag.listPanel.findViewById(R.id.map)).setOnClickListener(new SelectionActionListener(this, 3));
                        ((ImageView) frag.listPanel.findViewById(R.id.checkall)).setOnClickListener(new SelectionActionListener(this, 4));
                    }
                } else {
                    RouteListFragment.listView.setChoiceMode(1);
                    frag.topPanel.setVisibility(View.VISIBLE);
                    frag.listPanel.setVisibility(View.GONE);
                }
                return;
            }
            // Toggles the track list the same way, with ActionClickListener4 codes 0 to 4, no
            // adapter null check and no followPosition handling.
            case 8: {
                TrackListFragment frag = (TrackListFragment) target;
                frag.multiSelect = !frag.multiSelect;
                if (frag.multiSelect) {
                    frag.trackList.setChoiceMode(2);
                    frag.topPanel.setVisibility(View.GONE);
                    frag.listPanel.setVisibility(View.VISIBLE);
                    ((ImageView) frag.listPanel.findViewById(R.id.ready)).setOnClickListener(new ActionClickListener4(this, 0));
                    frag.trackList.clearChoices();
                    frag.adapter.notifyDataSetChanged();
                    frag.trackItems.clear();
                    frag.title = (TextView) frag.listPanel.findViewById(R.id.textoben);
                    frag.title.setText(frag.trackItems.size() + "/" + frag.trackList.getCount());
                    ((ImageView) frag.listPanel.findViewById(R.id.delete)).setOnClickListener(new ActionClickListener4(this, 1));
                    ((ImageView) frag.listPanel.findViewById(R.id.exporttracks)).setOnClickListener(new ActionClickListener4(this, 2));
                    ((ImageView) frag.listPanel.findViewById(R.id.map)).setOnClickListener(new ActionClickListener4(this, 3));
                    ((ImageView) frag.listPanel.findViewById(R.id.checkall)).setOnClickListener(new ActionClickListener4(this, 4));
                } else {
                    frag.trackList.setChoiceMode(1);
                    frag.topPanel.setVisibility(View.VISIBLE);
                    frag.listPanel.setVisibility(View.GONE);
                }
                return;
            }
            case 9:
                ((Dialog) data).dismiss();
                return;
            // Leaves calibration: drops the map image, hides its buttons, resets mapState and zoom
            // mode to 0, then lets the map fragment in data refresh which buttons show.
            case 10: {
                CalibrationOverlay overlay = (CalibrationOverlay) target;
                overlay.mapImage = null;
                overlay.buttonPanel.setVisibility(View.INVISIBLE);
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                ((MapFragmentBase) data).updateButtonVisibility();
                return;
            }
            case 11: {
                // the radio button state does not change what follows
                ((RadioButton) data).isChecked();
                RouteOverlay overlay = (RouteOverlay) target;
                int spinnerPos = overlay.add_wpt_type.getSelectedItemPosition();
                // In area mode, a dialog lists the R.array.list_area entries, and the picked row
                // goes to DialogActionListener code 3 for this overlay; nothing is saved here.
                if (overlay.areaMode) {
                    AlertDialog.Builder b = new AlertDialog.Builder(overlay.mapFragment.getActivity());
                    b.setTitle(R.string.save);
                    String[] items = overlay.getResources().getStringArray(R.array.list_area);
                    b.setAdapter(new SpinnerRowAdapter(overlay, overlay.mapFragment.getActivity(), items),
                            new DialogActionListener(3, overlay));
                    b.setNegativeButton(R.string.cancel, null);
                    b.create().show();
                } else {
                    // Spinner positions 2 to 6 hand off to startRouting with that position; any
                    // other position saves the drawn points directly as a new route.
                    if (spinnerPos == 2 || spinnerPos == 3 || spinnerPos == 4 || spinnerPos == 5 || spinnerPos == 6) {
                        overlay.startRouting(spinnerPos);
                    } else {
                        // The name is R followed by two-digit year, month, day, hour and minute,
                        // so two routes saved within the same minute get the same name.
                        RouteManager.createRoute(new SimpleDateFormat("'R'yyMMddHHmm").format(new Date(System.currentTimeMillis())));
                        ArrayList<GeoPoint2> points = overlay.routeLayer.points;
                        // If no current route exists after createRoute, nothing is written, but
                        // the editing mode is still closed below.
                        if (RouteManager.currentRoute != null) {
                            TrackRecorder recorder = new TrackRecorder(System.currentTimeMillis());
                            int count = 0;
                            // Coordinates are held as millionths of a degree, so a latE6 of
                            // 52500000 becomes 52.5. Each point goes both to the recorder, for
                            // statistics, and to the route's task.
                            for (GeoPoint2 gp : points) {
                                TrackPoint tp = new TrackPoint();
                                tp.latitude = gp.latE6 / 1000000.0;
                                tp.longitude = gp.lonE6 / 1000000.0;
                                recorder.addLocation(System.currentTimeMillis(), tp);
                                RouteManager.currentRoute.task.addPoint(tp);
                                ++count;
                            }
                            // Once all points are added, the task takes its count and statistics
                            // from the recorder; only then are the task record and its points
                            // written to the route database.
                            RouteManager.currentRoute.task.pointCount = count;
                            RouteManager.currentRoute.task.timer = recorder.getStats();
                            RouteManager.currentRoute.task.segmentCount = MapAttributeParser.computeOffset(recorder, recorder.getStats().getElapsedSeconds(), 2,
                                    recorder.getStats().getElapsedSeconds());
                            // lastIndex is the midpoint between reset2() and getTimerValue(): with
                            // 100 and 300 it is 100 + (300 - 100) / 2 = 200.
                            RouteManager.currentRoute.task.lastIndex = recorder.getStats().reset2()
                                    + (recorder.getStats().getTimerValue() - recorder.getStats().reset2()) / 2;
                            RouteManager.currentRoute.task.finished = recorder.getStats().crossesDateline;
                            RouteManager.currentRoute.task.segmentIndex = TrackManager.classifyTrack(RouteManager.currentRoute.task);
                            RouteManager.routeDb.updateTrack(RouteManager.currentRoute.task);
                            RouteManager.routeDb.replaceTrackPoints(RouteManager.currentRoute.task);
                            RouteManager.needsRefill = true;
                        }
                        AFTrack.mapState = 0;
                        AFTrack.setMapZoom(0);
                        overlay.panel.setVisibility(View.INVISIBLE);
                    }
                    // Refreshes the map after both routing and direct saving, but not after the
                    // area-mode dialog is opened.
                    AFTrack.refreshMapView();
                }
                return;
            }
            // Clears cached tiles for the renderer now shown. It opens filecache.db in the cache
            // directory, deletes the rows whose name is the renderer name, marks the overlay's
            // database status -1 and closes the shared static handle. Nothing happens without a
            // map view.
            case 12:
                if (MapFragmentBase.mapView != null) {
                    DownloadRegionOverlay overlay = (DownloadRegionOverlay) target;
                    overlay.tileDb = new TileDatabase(AFTrack.getAppContext(), StringUtils.concat(new StringBuilder(), AppPaths.cacheDir, "filecache.db"));
                    overlay.tileDb.open();
                    String[] args = new String[]{MapFragmentBase.mapView.getRenderer().getName()};
                    Cursor c = TileDatabase.database.rawQuery("delete from tiles where name=? ", args);
                    // rawQuery runs a statement only when its cursor is first moved, so
                    // moveToFirst is what makes the delete take effect before close.
                    c.moveToFirst();
                    c.close();
                    overlay.tileDb.status = -1;
                    if (TileDatabase.database != null) {
                        SQLiteDatabase.releaseMemory();
                        TileDatabase.database.close();
                        // The static handle is nulled after closing so later code does not reuse
                        // the closed database.
                        TileDatabase.database = null;
                    }
                }
                return;
            // Shows the map-inspector choice list; the chosen item goes to DialogActionListener
            // code 5 with this listener as owner, giving that handler access to data.
            case 13: {
                AlertDialog.Builder b = new AlertDialog.Builder(((MapFragmentBase) data).getActivity());
                b.setTitle(R.string.selectmap).setItems(R.array.entry_list_mapinspector, new DialogActionListener(5, this));
                b.create().show();
                return;
            }
            // Asks for confirmation before a download; Start is handled by DialogActionListener
            // code 7 with this listener, and Cancel only closes.
            case 14: {
                AlertDialog.Builder b = new AlertDialog.Builder((Context) data);
                b.setMessage(R.string.msg_download)
                        .setPositiveButton(R.string.start, new DialogActionListener(7, this))
                        .setNegativeButton(R.string.cancel, null).show();
                return;
            }
            // Ends a download selection: stops the listener if present, hides the controls and
            // resets zoom mode. If tiles were counted and plugin data is set, it switches the map
            // fragment to the first map whose title contains that text.
            case 15: {
                DownloadSelectionOverlay overlay = (DownloadSelectionOverlay) target;
                if (overlay.listener != null)
                    overlay.listener.shutdown();
                overlay.controlView.setVisibility(View.INVISIBLE);
                AFTrack.setMapZoom(0);
                if (overlay.tileCount > 0 && overlay.pluginData != null) {
                    // mapId stays -1 when no title matches, and -1 is still passed to
                    // selectOnlineMap.
                    long mapId = -1;
                    for (MapInfo mapInfo : MapManager.maps) {
                        if (!mapInfo.title.contains(overlay.pluginData)) continue;
                        mapId = mapInfo.id;
                        break;
                    }
                    ((MapFragmentBase) data).selectOnlineMap(mapId);
                }
                // Sends message 111 to the aisCallback handler only when one is set.
                if (AFTrack.aisCallback != null)
                    Message.obtain(AFTrack.aisCallback, 111).sendToTarget();
                overlay.mainMapFragment.refreshAll();
                return;
            }
            // Leaves transparency mode like case 10: mapState and zoom mode go to 0, the overlay
            // buttons are hidden and the fragment updates its buttons.
            case 16:
                AFTrack.mapState = 0;
                AFTrack.setMapZoom(0);
                ((MapTransparencyOverlay) target).buttonsView.setVisibility(View.INVISIBLE);
                ((MapFragmentBase) data).updateButtonVisibility();
                return;
            // Codes 18 and 19 both write the filtered altitude into the EditText; the cast to int
            // drops the fraction, so 123.9 shows as 123.
            case 18: {
                int alt = (int) AFTrack.getGpsTracker().filteredAltitude;
                ((EditText) data).setText(Integer.toString(alt));
                return;
            }
            case 19: {
                int alt = (int) AFTrack.getGpsTracker().filteredAltitude;
                ((EditText) data).setText(Integer.toString(alt));
                return;
            }
            // Copies the clicked checkbox state onto the one in data and stores it under
            // "windrouting" using the RoutingPrefs application context.
            default: {
                CheckBox cb = (CheckBox) data;
                cb.setChecked(((CheckBox) v).isChecked());
                MapAttributeParser.saveBooleanPreference(((RoutingPrefs) target).getApplicationContext(), "windrouting", ((CheckBox) data).isChecked());
                return;
            }
        }
    }

    /**
     * Shortcut for the layout dialog: action 2, with the activity as target and the layout name as
     * data.
     */
    public ClickListener(Activity activity, String layoutName) {
        this.action = 2;
        this.data = layoutName;
        this.target = activity;
    }
}
