/*
 * Adapts a list to one of four row layouts chosen by mode, with owner as the fragment or context
 * that each mode reads its selection state from. Modes 0 to 2 draw rows from TrackStatistics or
 * WayGroup items: the selected row gets the darkgray background, a visible edit strip and button
 * listeners that carry its position and an action index. The default mode, used by the context
 * constructor, draws connection rows from items. Views are recycled through a holder kept as the
 * view's tag, so a recycled view must come from the same mode that created it.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.GeoFormat;
import app.paths.AppPaths;
import app.settings.ConnectionRowHolder;
import app.settings.NoOpTextWatcher;
import app.track.TrackStatistics;
import app.track.WayGroup;
import app.track.WaypointManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MultiTypeListAdapter extends ArrayAdapter {
    // 0 = areas, 1 = routes, 2 = waypoint groups, 3 = GPS connections
    public final int mode;
    /**
     * A Context in the first constructor and a Fragment in the second; getView casts it per mode
     * to RouteListFragment, WaypointGroupFragment, AreaListFragment or Context, so a mismatched
     * owner throws ClassCastException.
     */
    public final Object owner;
    /**
     * Modes 0 to 2 read rows from this list by position, so it must hold the same rows the
     * superclass counts.
     */
    public final ArrayList items;

    /**
     * Builds a mode 3 adapter whose rows live only in items, since the superclass gets a null
     * list; that is why getCount reads items in this mode.
     */
    public MultiTypeListAdapter(final Context context) {
        super(context, R.layout.list_gps_conn, (List)null);
        this.mode = 3;
        this.owner = context;
        this.items = new ArrayList();
    }

    /**
     * n is only handed to ArrayAdapter; getView inflates its own layout in every mode.
     */
    public MultiTypeListAdapter(final Fragment fragment, final FragmentActivity activity, final int n, final ArrayList list, final int mode) {
        super(activity, n, list);
        this.mode = mode;
        this.owner = fragment;
        this.items = list;
    }

    @Override
    public final int getCount() {
        // Mode 3 counts items; every other mode uses the superclass count of the list given to its
        // constructor.
        switch (this.mode) {
            case 3: {
                return this.items.size();
            }
            default: {
                return super.getCount();
            }
        }
    }

    @Override
    public final Object getItem(final int n) {
        // Modes 0 and 1 both return TrackStatistics and mode 2 a WayGroup; a wrong element type
        // throws ClassCastException. Other modes only log an in-range item and always return null.
        switch (mode) {
            case 0: {
                switch (mode) {
                    case 0: {
                        return (TrackStatistics) items.get(n);
                    }
                    default: {
                        return (TrackStatistics) items.get(n);
                    }
                }
            }
            case 2: {
                return (WayGroup) items.get(n);
            }
            case 1: {
                switch (mode) {
                    case 0: {
                        return (TrackStatistics) items.get(n);
                    }
                    default: {
                        return (TrackStatistics) items.get(n);
                    }
                }
            }
            default: {
                if (n < items.size()) {
                    StringUtils.log(items.get(n));
                }
                return null;
            }
        }
    }

    @Override
    public final View getView(final int n, final View view, final ViewGroup viewGroup) {
        switch (mode) {
            case 1: {
                RouteRowHolder routeRowHolder = null;
                View inflate;
                // A new view is inflated once and its child views are cached in a RouteRowHolder;
                // a recycled view reuses the holder from its tag.
                if (view == null) {
                    inflate = ((LayoutInflater) ((RouteListFragment) owner).getActivity().getSystemService("layout_inflater")).inflate(R.layout.list_row_2_route, null);
                    (routeRowHolder = new RouteRowHolder()).checkedText = (CheckedTextView) inflate.findViewById(R.id.textoben);
                    routeRowHolder.entryRow = (LinearLayout) inflate.findViewById(R.id.entry);
                    routeRowHolder.editRow = (LinearLayout) inflate.findViewById(R.id.editfield);
                    routeRowHolder.runButton = (ImageView) inflate.findViewById(R.id.showrun);
                    routeRowHolder.mapButton = (ImageView) inflate.findViewById(R.id.showmap);
                    routeRowHolder.editButton = (ImageView) inflate.findViewById(R.id.showedit);
                    routeRowHolder.profileButton = (ImageView) inflate.findViewById(R.id.showprofile);
                    routeRowHolder.exportButton = (ImageView) inflate.findViewById(R.id.showexport);
                    routeRowHolder.deleteButton = (ImageView) inflate.findViewById(R.id.showdelete);
                    routeRowHolder.moreButton = (ImageView) inflate.findViewById(R.id.showmore);
                    inflate.setTag(routeRowHolder);
                } else {
                    inflate = view;
                    routeRowHolder = (RouteRowHolder) view.getTag();
                }
                // Text is an optional "NoGo: " prefix for hashStage 7, the name, a newline, then
                // point count, the formatted value of getElapsedSeconds with the owner's gpsType,
                // and trackId; a track "Lake" with 120 points and id 5 gives "Lake\n120 -
                // <formatted> - 5".
                final String string = new StringBuilder().append((((TrackStatistics) items.get(n)).hashStage == 7) ? "NoGo: " : "").append(((TrackStatistics) items.get(n)).trackName).append("\n").append(((TrackStatistics) items.get(n)).pointCount).append(" - ").append(GeoFormat.formatDistanceWithUnit(((TrackStatistics) items.get(n)).getElapsedSeconds(), ((RouteListFragment) owner).gpsType)).append(" - ").append(((TrackStatistics) items.get(n)).trackId).toString();
                if (string != null) {
                    if (routeRowHolder.checkedText != null) {
                        routeRowHolder.checkedText.setText(string);
                    }
                    // Outside select mode a row is checked when its position equals the static
                    // RouteListFragment.selectedId; in select mode when the static selectedIds
                    // contains it.
                    if (!((RouteListFragment) owner).selectMode) {
                        if (n == RouteListFragment.selectedId) {
                            routeRowHolder.checkedText.setChecked(true);
                        }
                        else {
                            routeRowHolder.checkedText.setChecked(false);
                        }
                    }
                    else if (RouteListFragment.selectedIds.contains(n)) {
                        routeRowHolder.checkedText.setChecked(true);
                    }
                    else {
                        routeRowHolder.checkedText.setChecked(false);
                    }
                    if (routeRowHolder.entryRow != null) {
                        // Only outside select mode can a row be highlighted, and only then is its
                        // edit strip shown; 0 and 8 are View.VISIBLE and View.GONE.
                        routeRowHolder.entryRow.setBackgroundResource((!((RouteListFragment) owner).selectMode && n == RouteListFragment.selectedId) ? R.color.darkgray : R.color.darkergray);
                    }
                    if (routeRowHolder.editRow != null) {
                        routeRowHolder.editRow.setVisibility((!((RouteListFragment) owner).selectMode && n == RouteListFragment.selectedId) ? 0 : 8);
                    }
                }
                // Button listeners are set only on the single selected row, outside select mode.
                if (routeRowHolder != null && !((RouteListFragment) owner).selectMode && n == RouteListFragment.selectedId) {
                    if (routeRowHolder.runButton != null) {
                        final boolean runTrack = AFTrack.runTrack;
                        // The run button shows stop while AFTrack.runTrack is true and play
                        // otherwise.
                        routeRowHolder.runButton.setImageDrawable(((RouteListFragment) owner).getActivity().getResources().getDrawable(runTrack ? R.drawable.btn_stop : R.drawable.btn_play));
                        // ActionClickListener2 action index by button: run 0, map 1, edit 2,
                        // profile 3, export 4, delete 5; the more button instead gets an
                        // ActionClickListener3 with 3 and no position.
                        routeRowHolder.runButton.setOnClickListener(new ActionClickListener2(this, n, 0));
                    }
                    if (routeRowHolder.mapButton != null) {
                        routeRowHolder.mapButton.setOnClickListener(new ActionClickListener2(this, n, 1));
                    }
                    if (routeRowHolder.editButton != null) {
                        routeRowHolder.editButton.setOnClickListener(new ActionClickListener2(this, n, 2));
                    }
                    if (routeRowHolder.profileButton != null) {
                        routeRowHolder.profileButton.setOnClickListener(new ActionClickListener2(this, n, 3));
                    }
                    if (routeRowHolder.exportButton != null) {
                        routeRowHolder.exportButton.setOnClickListener(new ActionClickListener2(this, n, 4));
                    }
                    if (routeRowHolder.deleteButton != null) {
                        routeRowHolder.deleteButton.setOnClickListener(new ActionClickListener2(this, n, 5));
                    }
                    if (routeRowHolder.moreButton != null) {
                        routeRowHolder.moreButton.setOnClickListener(new ActionClickListener3(3, this));
                    }
                }
                return inflate;
            }
            // Mode 2 draws waypoint group rows; selection here is the owner's instance selectedId,
            // not a static field.
            case 2: {
                WaypointRowHolder waypointRowHolder = null;
                View inflate2;
                if (view == null) {
                    inflate2 = ((LayoutInflater) ((WaypointGroupFragment) owner).getActivity().getSystemService("layout_inflater")).inflate(R.layout.list_row_2_wptgrp, null);
                    (waypointRowHolder = new WaypointRowHolder()).titleView = (CheckedTextView) inflate2.findViewById(R.id.textoben);
                    // The holder's editRow is bound to the entry view and entryRow to the
                    // editfield view, the reverse of the route rows, so editRow takes the
                    // background and entryRow the visibility.
                    waypointRowHolder.editRow = (LinearLayout) inflate2.findViewById(R.id.entry);
                    waypointRowHolder.entryRow = (LinearLayout) inflate2.findViewById(R.id.editfield);
                    waypointRowHolder.showEditButton = (ImageView) inflate2.findViewById(R.id.showedit);
                    waypointRowHolder.showCalibrateButton = (ImageView) inflate2.findViewById(R.id.showrework);
                    waypointRowHolder.showInfoButton = (ImageView) inflate2.findViewById(R.id.showmkroute);
                    waypointRowHolder.showDeleteButton = (ImageView) inflate2.findViewById(R.id.showmkarea);
                    waypointRowHolder.showMapButton = (ImageView) inflate2.findViewById(R.id.showexport);
                    waypointRowHolder.favoriteButton = (ImageView) inflate2.findViewById(R.id.showdelete);
                    inflate2.setTag(waypointRowHolder);
                } else {
                    inflate2 = view;
                    waypointRowHolder = (WaypointRowHolder) view.getTag();
                }
                final String name = ((WayGroup) items.get(n)).name;
                if (name != null) {
                    if (waypointRowHolder.titleView != null) {
                        waypointRowHolder.titleView.setText(name);
                        if (n == ((WaypointGroupFragment) owner).selectedId) {
                            waypointRowHolder.titleView.setChecked(true);
                        }
                        else {
                            waypointRowHolder.titleView.setChecked(false);
                        }
                    }
                    final ImageView imageView = (ImageView) inflate2.findViewById(R.id.type);
                    // The non-short-circuit & evaluates both sides, so iconPath must be non-null
                    // even when the row has no type image; the bitmap comes from the icon
                    // directory joined with iconPath.
                    if ((imageView != null & ((WayGroup) items.get(n)).iconPath.length() > 0)) {
                        final String currentTrackName = AFTrack.currentTrackName;
                        imageView.setImageBitmap(WaypointManager.worker.getBitmap(AppPaths.iconDir + ((WayGroup) items.get(n)).iconPath));
                    }
                    if (waypointRowHolder.editRow != null) {
                        if (n == ((WaypointGroupFragment) owner).selectedId) {
                            // Drawing the selected row also stores its position as the owner's
                            // contextPosition, so contextPosition follows the last selected row
                            // bound.
                            waypointRowHolder.editRow.setBackgroundResource(R.color.darkgray);
                            ((WaypointGroupFragment) owner).contextPosition = n;
                        }
                        else {
                            waypointRowHolder.editRow.setBackgroundResource(R.color.darkergray);
                        }
                    }
                    if (waypointRowHolder.entryRow != null) {
                        if (n == ((WaypointGroupFragment) owner).selectedId) {
                            waypointRowHolder.entryRow.setVisibility(View.VISIBLE);
                            ((WaypointGroupFragment) owner).contextPosition = n;
                        }
                        else {
                            waypointRowHolder.entryRow.setVisibility(View.GONE);
                        }
                    }
                }
                if (waypointRowHolder != null && n == ((WaypointGroupFragment) owner).selectedId) {
                    if (waypointRowHolder.showEditButton != null) {
                        // RowClickListener indices follow holder fields: edit 0, map 1, calibrate
                        // 2, info 3, delete 4, favorite 5; the fields' view ids differ from their
                        // names, e.g. showMapButton is the showexport view and favoriteButton the
                        // showdelete view.
                        waypointRowHolder.showEditButton.setOnClickListener(new RowClickListener(this, n, 0));
                    }
                    if (waypointRowHolder.showMapButton != null) {
                        waypointRowHolder.showMapButton.setOnClickListener(new RowClickListener(this, n, 1));
                    }
                    if (waypointRowHolder.showCalibrateButton != null) {
                        waypointRowHolder.showCalibrateButton.setOnClickListener(new RowClickListener(this, n, 2));
                    }
                    if (waypointRowHolder.showInfoButton != null) {
                        waypointRowHolder.showInfoButton.setOnClickListener(new RowClickListener(this, n, 3));
                    }
                    if (waypointRowHolder.showDeleteButton != null) {
                        waypointRowHolder.showDeleteButton.setOnClickListener(new RowClickListener(this, n, 4));
                    }
                    if (waypointRowHolder.favoriteButton != null) {
                        waypointRowHolder.favoriteButton.setOnClickListener(new RowClickListener(this, n, 5));
                    }
                }
                return inflate2;
            }
            // Mode 0 draws area rows; the displayed value is read from averageSpeed and scaled by
            // the owner's unitIndex.
            case 0: {
                RowHolder rowHolder = null;
                View inflate3;
                if (view == null) {
                    inflate3 = ((LayoutInflater) ((AreaListFragment) owner).getActivity().getSystemService("layout_inflater")).inflate(R.layout.list_row_2_area, null);
                    (rowHolder = new RowHolder()).checkedText = (CheckedTextView) inflate3.findViewById(R.id.textoben);
                    rowHolder.areaEntry = (LinearLayout) inflate3.findViewById(R.id.entry);
                    rowHolder.areaEditField = (LinearLayout) inflate3.findViewById(R.id.editfield);
                    rowHolder.areaMapButton = (ImageView) inflate3.findViewById(R.id.showmap);
                    rowHolder.areaEditButton = (ImageView) inflate3.findViewById(R.id.showedit);
                    rowHolder.areaExportButton = (ImageView) inflate3.findViewById(R.id.showexport);
                    rowHolder.areaDeleteButton = (ImageView) inflate3.findViewById(R.id.showdelete);
                    inflate3.setTag(rowHolder);
                } else {
                    inflate3 = view;
                    rowHolder = (RowHolder) view.getTag();
                }
                double area = ((TrackStatistics) items.get(n)).averageSpeed;
                final int unitIndex = ((AreaListFragment) owner).unitIndex;
                final SimpleDateFormat dateFormat = GeoFormat.dateFormat;
                final Resources resources = AFTrack.getContext().getResources();
                // unitIndex 0 multiplies by 0.2915533495981, 1 by 0.386, 3 by 1,000,000, and 2 or
                // any other index leaves the value unchanged; for example 0.5 with index 3 becomes
                // 500000.0.
                if (unitIndex == 0) {
                    area *= 0.2915533495981;
                }
                else if (unitIndex == 1) {
                    area *= 0.386;
                }
                else if (unitIndex != 2) {
                    if (unitIndex == 3) {
                        area *= 1000000.0;
                    }
                }
                final StringBuffer sb = new StringBuffer();
                String s;
                // Values below 1 use threeDecimalFormat and the rest oneDecimalFormat; the unit
                // label is entry unitIndex of entryvalues_list_areaformat, so unitIndex must be
                // within that array.
                if (area < 1.0) {
                    sb.append(GeoFormat.threeDecimalFormat.format(area));
                    sb.append(' ');
                    s = resources.getStringArray(R.array.entryvalues_list_areaformat)[unitIndex];
                }
                else {
                    sb.append(GeoFormat.oneDecimalFormat.format(area));
                    sb.append(' ');
                    s = resources.getStringArray(R.array.entryvalues_list_areaformat)[unitIndex];
                }
                // Row text is name, newline, point count, the value with its unit and a trailing
                // "²", then trackId.
                final String text = new StringBuilder().append(((TrackStatistics) items.get(n)).trackName).append("\n").append(((TrackStatistics) items.get(n)).pointCount).append(" - ").append(sb.append(s).append("\u00b2").toString()).append(" - ").append(((TrackStatistics) items.get(n)).trackId).toString();
                if (text != null) {
                    if (rowHolder.checkedText != null) {
                        rowHolder.checkedText.setText(text);
                        if (n == ((AreaListFragment) owner).selectedId) {
                            rowHolder.checkedText.setChecked(true);
                        }
                        else {
                            rowHolder.checkedText.setChecked(false);
                        }
                    }
                    final View entry = rowHolder.areaEntry;
                    int n3 = R.color.darkergray;
                    if (entry != null) {
                        rowHolder.areaEntry.setBackgroundResource((n == ((AreaListFragment) owner).selectedId) ? R.color.darkgray : R.color.darkergray);
                    }
                    // The edit strip is shown only for the selected position and hidden on every
                    // other row, including recycled ones.
                    if (rowHolder.areaEditField != null) {
                        final LinearLayout editField = rowHolder.areaEditField;
                        if (n == ((AreaListFragment) owner).selectedId) {
                            n3 = View.VISIBLE;
                        }
                        else {
                            n3 = View.GONE;
                        }
                        editField.setVisibility(n3);
                    }
                }
                final ImageView typeIcon = (ImageView) inflate3.findViewById(R.id.type);
                // hashStage picks the type icon: 2 n_area, 3 n_area_nogo, 4 n_area_fence; any
                // other stage leaves the image as it was, and the type view must exist in the
                // layout.
                final int hashStage = ((TrackStatistics) items.get(n)).hashStage;
                if (hashStage != 2) {
                    if (hashStage != 3) {
                        if (hashStage == 4) {
                            typeIcon.setImageResource(R.drawable.n_area_fence);
                        }
                    }
                    else {
                        typeIcon.setImageResource(R.drawable.n_area_nogo);
                    }
                }
                else {
                    typeIcon.setImageResource(R.drawable.n_area);
                }
                // ItemActionListener index by field: areaMapButton 0, areaEditButton 1,
                // areaExportButton 2, areaDeleteButton 3.
                if (rowHolder != null && n == ((AreaListFragment) owner).selectedId) {
                    if (rowHolder.areaMapButton != null) {
                        rowHolder.areaMapButton.setOnClickListener(new ItemActionListener(this, n, 0));
                    }
                    if (rowHolder.areaEditButton != null) {
                        rowHolder.areaEditButton.setOnClickListener(new ItemActionListener(this, n, 1));
                    }
                    if (rowHolder.areaExportButton != null) {
                        rowHolder.areaExportButton.setOnClickListener(new ItemActionListener(this, n, 2));
                    }
                    if (rowHolder.areaDeleteButton != null) {
                        rowHolder.areaDeleteButton.setOnClickListener(new ItemActionListener(this, n, 3));
                    }
                }
                return inflate3;
            }
            default: {
                View inflate4;
                if (view == null) {
                    // owner is cast to Context here, so this branch needs the context constructor;
                    // a new row also gets text watchers on its host, port and filter fields with
                    // indices 0, 1 and 2.
                    inflate4 = ((LayoutInflater) ((Context) owner).getSystemService("layout_inflater")).inflate(R.layout.list_gps_conn, null);
                    final ConnectionRowHolder tag = new ConnectionRowHolder();
                    final LinearLayout mainEntry = (LinearLayout) inflate4.findViewById(R.id.main_list_entry);
                    final TextView textName = (TextView) inflate4.findViewById(R.id.textName);
                    final RadioButton rbUse = (RadioButton) inflate4.findViewById(R.id.rbUse);
                    final ImageView moreImage = (ImageView) inflate4.findViewById(R.id.imageMore);
                    final LinearLayout extra = (LinearLayout) inflate4.findViewById(R.id.extra);
                    final CheckBox cbNMEA = (CheckBox) inflate4.findViewById(R.id.cbNMEA);
                    final LinearLayout online = (LinearLayout) inflate4.findViewById(R.id.online);
                    ((EditText) inflate4.findViewById(R.id.host_edit)).addTextChangedListener(new NoOpTextWatcher(this, 0));
                    ((EditText) inflate4.findViewById(R.id.port_edit)).addTextChangedListener(new NoOpTextWatcher(this, 1));
                    ((EditText) inflate4.findViewById(R.id.filter_edit)).addTextChangedListener(new NoOpTextWatcher(this, 2));
                    final RadioButton rbTCP = (RadioButton) inflate4.findViewById(R.id.rbTCP);
                    final RadioButton rbUDP = (RadioButton) inflate4.findViewById(R.id.rbUDP);
                    final RadioButton rbSignalK = (RadioButton) inflate4.findViewById(R.id.rbSignalK);
                    final LinearLayout delete = (LinearLayout) inflate4.findViewById(R.id.delete);
                    final ImageView ivDelete = (ImageView) inflate4.findViewById(R.id.ivdelete);
                    // Setting the tag once lets recycled views skip inflation and watcher setup on
                    // later calls.
                    inflate4.setTag(tag);
                }
                else {
                    final ConnectionRowHolder tag = (ConnectionRowHolder) view.getTag();
                    inflate4 = view;
                }
                // In mode 3 the row shows the connection's name.
                ((TextView) inflate4.findViewById(R.id.textName)).setText(String.valueOf(items.get(n)));
                return inflate4;
            }
        }
    }
}
