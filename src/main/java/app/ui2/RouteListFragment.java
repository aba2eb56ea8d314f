/*
 * Lists the stored routes and turns each row's context-menu choice into a route action: delete,
 * edit, export, reverse, resample, show details, recompute segments, reset, or close the activity
 * with a result telling the caller to show, run or profile the route. The static adapter,
 * listView, selectedId and selectedIds are shared with the listener classes and with later
 * instances. onViewCreated fills them from RouteManager.routes and the saved "lastrouteselection"
 * preference, and onDestroy clears them only while this instance still owns the adapter. Long jobs
 * (resample, download, config import) show a non-cancelable progress dialog and run on a worker
 * thread that reports to a ListRefreshHandler on the main looper, each with its own code. List
 * positions are used directly as indexes into RouteManager.routes.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.files.FileUtils;
import app.log.GeoFormat;
import app.track.FileLoaderThread;
import app.track.RouteManager;
import app.track.TrackPoint;
import app.track.TrackStatistics;
import app.ui.TrackHandler;
import app.ui.ClickListener;
import app.ui.DialogClickListener2;
import util.StringUtils;
import util.TileMath;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public class RouteListFragment extends Fragment {


    /**
     * Static so the listener classes can reach the current list. It is set in onViewCreated only
     * when RouteManager.routes is non-null, and cleared in onDestroy by its owner.
     */
    public static MultiTypeListAdapter adapter;
    /**
     * Holds a row index, not a database id, with -1 meaning none. It is restored from preferences
     * when the view is made, set by the context actions, and sent as the "id" extra on Up
     * navigation.
     */
    public static long selectedId = -1L;
    public static ListView listView;
    /**
     * Row indexes checked in the list; onViewCreated resets it to the single restored selection.
     */
    public static final ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * One handler shared by every instance, built once with the code 5.
     */
    public static final TrackHandler actionDispatcher = new TrackHandler(5);
    /**
     * The row an export was last opened for. Only item 5 sets it; items 6 and 7 export this stored
     * row rather than the menu's own position.
     */
    public int menuPosition;
    /**
     * Distance format from GPSPrefs, read in onViewCreated.
     */
    public int gpsType;
    public LinearLayout topPanel;
    public LinearLayout listPanel;
    public TextView titleView;
    /**
     * Picks multiple-choice mode with the lower panel, or single-choice mode with the top panel.
     * It must be set before onViewCreated runs to have any effect.
     */
    public boolean selectMode = false;

    public RouteListFragment() {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is made focusable and given focus so the BackKeyListener attached below
        // receives key events; a view without focus gets no key callbacks.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener(this, 2));
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // info.position is the adapter row, which is backed by RouteManager.routes. Ids 1 to 7 and
        // 9 to 14 are handled; any other id returns false so other handlers can take it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        TrackStatistics info2;
        switch (item.getItemId()) {
        case 1:
            confirmDelete(info.position);

            return true;
        case 2:
            editRoute(info.position);

            return true;
        case 3:
            finishWithShow(info.position);

            return true;
        case 4:
            finishWithProfile(info.position);

            return true;
        case 5:
            this.menuPosition = info.position;
            // Format code 0 reaches exportRoute unchanged, so the dialog opens with entry 0
            // preselected.
            exportRoute(this.menuPosition, 0);

            return true;
        case 6:
            // exportRoute maps only 0, 7 and 8, so code 6 falls to its default and also preselects
            // entry 0. Code 7 below preselects entry 1.
            exportRoute(this.menuPosition, 6);

            return true;
        case 7:
            exportRoute(this.menuPosition, 7);

            return true;

        case 9:
            finishWithRun(info.position);

            return true;
        case 10:
            // Reverse. If the last stored point carries a comment starting with "routecfg:", the
            // route is rebuilt from that config with its coordinate list reversed. Otherwise the
            // user confirms a plain reversal handled by ReverseRouteListener.
            long id = info.position;
            selectedId = id;

            info2 = (TrackStatistics) adapter.getItem((int)id);
            String comment = null;

            // A lastPointTime of -1 means there is no point to load, so comment stays null and the
            // confirm dialog is shown.
            if (info2.lastPointTime != -1) {
                TrackPoint last = RouteManager.loadRoutePoints(info2.startMillis, info2.lastPointTime);
                comment = last != null ? last.comment : null;
            }
            if (comment != null && comment.startsWith("routecfg:")) {
                importRouteConfig(info2, comment, true);
            } else {
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_menu_info_details)
                        .setTitle(R.string.route_revers_dialog_title).setMessage(R.string.route_revers_dialog_text)
                        .setPositiveButton(R.string.yes, new ReverseRouteListener(this, id))
                        .setNegativeButton(R.string.cancel, new ConfirmDialogListener(this, 1)).show();
            }

            return true;
        case 11:
            // Resample. This uses the same config check as reverse, but importRouteConfig is
            // called with rev false, so the config is replayed in its stored order.
            long id2 = info.position;
            selectedId = id2;

            info2 = (TrackStatistics) adapter.getItem((int)id2);
            String comment2 = null;

            if (info2.lastPointTime != -1) {
                TrackPoint last = RouteManager.loadRoutePoints(info2.startMillis, info2.lastPointTime);
                comment2 = last != null ? last.comment : null;
            }
            if (comment2 != null && comment2.startsWith("routecfg:")) {
                importRouteConfig(info2, comment2, false);
            } else {
                // Without a config, a dialog offers five profile icons. Each RowClickListener2
                // receives a profile number from 0 to 4, in the order foot, bike, car, boat, canoe
                // by their view ids, together with the checkbox so a tap can read its state.
                final AlertDialog creator = new AlertDialog.Builder(getActivity()).create();
                LayoutInflater li = getLayoutInflater();
                View layout1 = (View) li.inflate(R.layout.dialog_resample_route, null);
                ((ImageView) layout1.findViewById(R.id.close)).setOnClickListener(new ClickListener(5, this, creator));
                final CheckedTextView checkBox = (CheckedTextView) layout1.findViewById(R.id.make_new_route);
                // The make-new-route option starts checked; its ClickListener with code 6 handles
                // toggling.
                checkBox.setChecked(true);
                checkBox.setOnClickListener(new ClickListener(6, this, checkBox));
                ((ImageView) layout1.findViewById(R.id.ivfoot)).setOnClickListener(
                        new RowClickListener2(this, creator, id2, checkBox, 0));
                ((ImageView) layout1.findViewById(R.id.ivbike)).setOnClickListener(
                        new RowClickListener2(this, creator, id2, checkBox, 1));
                ((ImageView) layout1.findViewById(R.id.ivcar)).setOnClickListener(
                        new RowClickListener2(this, creator, id2, checkBox, 2));
                ImageView btn4 = (ImageView) layout1.findViewById(R.id.ivboat);
                btn4.setOnClickListener(new RowClickListener2(this, creator, id2, checkBox, 3));
                ((ImageView) layout1.findViewById(R.id.ivcanoe)).setOnClickListener(
                        new RowClickListener2(this, creator, id2, checkBox, 4));

                creator.setView(layout1);
                creator.show();
            }

            return true;
        case 12:
            // Details. The row is loaded as the current route, then the waypoint dialog layout is
            // reused with every action icon and the button row hidden. Only the name, the
            // description text and the close icon remain.
            int position = info.position;
            // This shows the route of the clicked row.
            RouteManager.loadRoute(position);
            TrackStatistics route = RouteManager.getCurrentRoute();
            String aPos = route.trackId;
            // show the route description in the waypoint dialog with all actions hidden
            Dialog dialog = new Dialog(getActivity());
            // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before
            // setContentView.
            dialog.requestWindowFeature(1);
            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout container = (LinearLayout) inflater.inflate(R.layout.dialog_show_waypoint,
                    null);
            // Minimum width is 300 pixels.
            container.setMinimumWidth(300);
            TextView infoLabel = (TextView) container.findViewById(R.id.nvname);
            infoLabel.setText(route.trackName);

            // The text is the description label, the trackId, then the start date and time,
            // separated by <br/> tags that Html.fromHtml turns into line breaks.
            // LinkMovementMethod makes any links in it tappable.
            String txt1 = getResources().getText(R.string.dialog_track_edit_desc)+":<br/>\n" +
                    aPos+"<br/>\n"+GeoFormat.formatDate(route.timer.startTime)+" "+ GeoFormat.formatTime(route.timer.startTime);
            ScrollView scl = (ScrollView) container.findViewById(R.id.scrollView1);
            TextView tv = new TextView(getActivity());
            tv.setText(Html.fromHtml(txt1));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            scl.setPadding(14, 2, 10, 12);
            scl.addView(tv);
            dialog.setContentView(container);

            ImageView btnF = (ImageView) container.findViewById(R.id.favorite);
            btnF.setVisibility(View.GONE);
            ImageView btnE = (ImageView) container.findViewById(R.id.edit);
            btnE.setVisibility(View.GONE);
            ImageView cancel = (ImageView) container.findViewById(R.id.cancel);
            cancel.setOnClickListener(new ClickListener(4, this, dialog));
            LinearLayout ll = (LinearLayout) container.findViewById(R.id.btns);
            ll.setVisibility(View.GONE);
            ImageView btnD = (ImageView) container.findViewById(R.id.delete);
            btnD.setVisibility(View.GONE);
            ImageView wptgoto = (ImageView) container.findViewById(R.id.wptgoto);
            wptgoto.setVisibility(View.GONE);
            ImageView wptbearing = (ImageView) container.findViewById(R.id.wptbearing);
            wptbearing.setVisibility(View.GONE);
            ImageView wptmove = (ImageView) container.findViewById(R.id.wptmove);
            wptmove.setVisibility(View.GONE);
            ImageView wptshare = (ImageView) container.findViewById(R.id.wptshare);
            wptshare.setVisibility(View.GONE);

            dialog.show();

            return true;

        case 13: // update
            // Update. The segments of the route in this row are recomputed, then its points are
            // written back.
            int routeIdx = info.position;
            RouteManager.loadRoute(routeIdx);
            route = RouteManager.getCurrentRoute();

            RouteManager.computeSegments(route);
            RouteManager.persistRoutePoints(route);

            return true;

        case 14: // reset
            // Reset. Pending points are dropped, the paused flag is cleared, and every point gets
            // type 0 and a null label. The track is then saved and routeLoaded is set to true.
            routeIdx = info.position;
            RouteManager.loadRoute(routeIdx);
            route = RouteManager.getCurrentRoute();
            long routeId = route.startMillis;

            if (route.pendingPoints != null){
                route.pendingPoints.clear();
                route.pendingPoints = null;
            }
            route.paused = false;

            // route.points is cast to a typed list so the loop can read TrackPoint entries.
            for (TrackPoint p : (java.util.List<TrackPoint>) route.points) {
                p.pointType = 0;
                p.label = null;
            }
            RouteManager.routeDb.updateTrack(route);
            RouteManager.routeLoaded = true;

            return true;
        }
        return false;
    }

    /**
     * Opens a dialog to edit the name, the description and the route or no-go choice. The
     * description field shows the trackId, or "None" when routes is empty or idx is -1. The OK
     * listener receives both edit fields, the index and the No-Go button, so it can save all of
     * them.
     */
    public final void editRoute(int idx) {
        Context context = getActivity();

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_track_entry, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Edit");
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.create();
        final EditText nameEdit = (EditText) promptsView.findViewById(R.id.name_edit);
        final EditText descEdit = (EditText) promptsView.findViewById(R.id.desc_edit);
        nameEdit.setText(RouteManager.getRouteName(idx));
        String s = "None";
        if (RouteManager.routes.size() > 0 && idx != -1)
            s = ((TrackStatistics) RouteManager.routes.get(idx)).trackId;
        descEdit.setText(s);

        RadioButton rbRo = (RadioButton) promptsView.findViewById(R.id.rbRoute);
        RadioButton rbNG = (RadioButton) promptsView.findViewById(R.id.rbNoGo);

        int stage = RouteManager.getRouteAt(idx).hashStage;
        // A hashStage of 1 checks Route; any other value, for example 7, checks No-Go.
        if(stage == 1) {
            rbRo.setChecked(true);
            rbNG.setChecked(false);
        }else{
            rbRo.setChecked(false);
            rbNG.setChecked(true);
        }
        alertDialogBuilder.setPositiveButton(R.string.ok, new TrackDialogClickListener(this, nameEdit, idx, descEdit, rbNG,1));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new ConfirmDialogListener(this, 2));

        alertDialogBuilder.show();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.list_routes, container, false);
        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A list made again (a new activity) may have set its own adapter and view already.
        if (adapter != null && adapter.owner == this) {
            // Otherwise the static fields would keep this destroyed fragment's adapter and list.
            adapter = null;
            listView = null;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        long id = selectedId;
        Intent i = new Intent();
        i.putExtra("route", "new");
        i.putExtra("id", id);
        // hand the result to the parent activity when there is one
        Activity target = getActivity() == null || getActivity().getParent() == null
                ? getActivity() : getActivity().getParent();
        target.setResult(Activity.RESULT_OK, i);
        getActivity().finish();
        return true;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState){
        // Order matters here: views are found and the selection restored, the adapter is set, the
        // mode is chosen, buttons are wired, and the saved row is checked last because checking
        // needs the adapter.
        listView = (ListView) v.findViewById(android.R.id.list);
        topPanel = (LinearLayout) v.findViewById(R.id.listTop);
        listPanel = (LinearLayout) v.findViewById(R.id.listPanel);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A row index stored earlier under "lastrouteselection", or -1 when absent.
        selectedId = prefs.getLong("lastrouteselection", -1L);
        gpsType = GPSPrefs.getDistFormat(getActivity());

        View empty = v.findViewById(R.id.empty);

        // ListView shows this view by itself whenever the adapter has no rows.
        listView.setEmptyView(empty);

        if (RouteManager.routes != null) {
            // The adapter takes this fragment as its owner, which onDestroy compares before
            // clearing the statics.
            adapter = new MultiTypeListAdapter(this, getActivity(),
                    R.layout.list_row_2_route, RouteManager.routes, 1);

            listView.setAdapter(adapter);
        }

        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(false);

        if(selectMode){
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listPanel.setVisibility(View.VISIBLE);
            topPanel.setVisibility(View.GONE);
        }else{
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listPanel.setVisibility(View.GONE);
            topPanel.setVisibility(View.VISIBLE);

            // In single mode, any pending multi-selection is dropped and needsRefill is set to
            // true.
            RouteManager.pendingRoutes = null;
            RouteManager.needsRefill = true;
        }

        // The adapter is non-null here because routes was non-null above. An empty list makes any
        // restored index meaningless, so it is reset to -1.
        if (RouteManager.routes != null && adapter.getCount() == 0) {
            selectedId = -1L;
        }

        ImageView btn1 = (ImageView) v.findViewById(R.id.clear);
        btn1.setOnClickListener(new ActionClickListener7(this, 0));

        ImageView btn2 = (ImageView) v.findViewById(R.id.multi);
        btn2.setOnClickListener(new ClickListener(7, this, v)); //multi

        ImageView btn3 = (ImageView) v.findViewById(androidx.appcompat.R.id.add);
        btn3.setOnClickListener(new ActionClickListener7(this, 1)); //add new

        // While followPosition is set, the add and clear buttons are disabled.
        if(AFTrack.followPosition){
            btn3.setEnabled(false);
            btn1.setEnabled(false);
        }

        listView.setOnItemClickListener(new ItemClickListener(this, v, 0));
        listView.setOnCreateContextMenuListener(new ContextMenuHandler(this, 2));

        // Example: a saved value of 3 scrolls to row 3, sets selectedIds to [3] and checks row 3.
        if (selectedId != -1) {
            listView.setSelection((int) selectedId);
            selectedIds.clear();
            selectedIds.add(Integer.valueOf((int) selectedId));
            listView.setItemChecked((int) selectedId, true);
        }

    }

    public final void confirmDelete(int idx) {
        // The Yes listener with code 5 carries the row index. Passing null for No makes that
        // button just dismiss the dialog.
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.delete_dialog).setPositiveButton(R.string.yes, new DialogClickListener2(this, idx, 5)).setNegativeButton(R.string.no, null).show();
    }

    /**
     * The bounds check lets only existing rows through: with 3 routes, idx 2 passes and idx 3 does
     * nothing. The track is deleted from the database by its startMillis and removed from the
     * list. The first remaining route, at index 0 with its startMillis, becomes the last
     * selection, or -1 and -1 when none remain, and then that route is loaded.
     */
    public static void deleteRoute(RouteListFragment routesActivity, int idx) {
        if (RouteManager.routes.size() - 1 >= idx) {
            long startMillis = ((TrackStatistics) RouteManager.routes.get(idx)).startMillis;
            RouteManager.routeDb.deleteTrack(startMillis);
            RouteManager.routes.remove(idx);
            long selId = -1L;
            long selIdx = -1L;
            if (RouteManager.routes.size() > 0){
                selIdx = 0;
                selId = ((TrackStatistics) RouteManager.routes.get((int)selIdx)).startMillis;
            }
            RouteManager.lastRouteSelection = selIdx;
            RouteManager.lastRouteId = selId;

            RouteManager.loadRoute(RouteManager.lastRouteSelection);
        }
    }

    public static void resampleRoute(RouteListFragment fragment, long position, int profile, boolean makeNew) {
        // The progress dialog cannot be cancelled. RouteResampleThread gets the row, the profile
        // and the make-new flag, and reports to a handler built with code 3 on the main looper.
        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(fragment.getActivity());
        progress.setMessage(fragment.getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        ListRefreshHandler listRefreshHandler = new ListRefreshHandler(fragment, Looper.getMainLooper(), progress, 3);
        new RouteResampleThread(position, profile, makeNew, listRefreshHandler).start();
    }

    public final void exportRoute(int idx, int selected) {
        long id = idx;
        // The row is loaded and stored as the last route before the dialog opens, and the adapter
        // is notified of the change.
        RouteManager.loadRoute(id);
        FileUtils.setLastRouteId(getActivity(), id);
        adapter.notifyDataSetChanged();

        String pre = "";

        // A hashStage of 7 prefixes "nogo_" to the default file name; for example, a route named
        // "Lake" becomes "nogo_Lake".
        if (RouteManager.getRouteAt(idx).hashStage == 7){
            pre = "nogo_";
        }
        // map the menu entry to the format preselected in the dialog
        if(selected == 0) {
            RouteManager.getRouteName(idx);
        }else if(selected == 7) {
            RouteManager.getRouteName(idx);
            selected = 1;
        }else if(selected == 8) {
            RouteManager.getRouteName(idx);
            selected = 6;
        }else{
            RouteManager.getRouteName(idx);
            selected = 0;
        }

        // Entry 4 is removed before entry 3 so index 3 still points at the original fourth entry.
        // In the other order, removing 3 first would shift entries up, and the original fifth
        // entry would go instead of the fourth.
        String[] result0 = getResources().getStringArray(R.array.format_to);
        ArrayList<String> list0 = new ArrayList<String>(Arrays.asList(result0));
        list0.remove(4);
        list0.remove(3);
        String title = (String) getResources().getText(R.string.save_file);
        String defaultName = pre + RouteManager.getRouteName(idx);
        // DialogCallback with code 3 receives the chosen name and format; selected sets the format
        // preselected in the list.
        AlertDialog formatDialog0 = TileMath.createExportDialog(getActivity(), title, false, true, defaultName, list0, new DialogCallback(3, this), selected);
        formatDialog0.show();
    }

    public final void downloadRoute(String trackUrl) {

        // Like the other progress dialogs, this one cannot be cancelled; here touches outside it
        // are ignored too.
        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(getActivity());
        progress.setMessage(getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        progress.setCanceledOnTouchOutside(false);

        progress.show();

        // The handler uses code 0. FileLoaderThread fetches trackUrl with its own code 3 and
        // reports back through this handler.
        ListRefreshHandler listRefreshHandler = new ListRefreshHandler(this, Looper.getMainLooper(), progress, 0);
        FileLoaderThread flt = new FileLoaderThread(this, trackUrl, listRefreshHandler, 3);
        flt.start();
    }

    public final void importRouteConfig(TrackStatistics info, String comment, boolean rev){
        // The comment is split on "&" into key=value parts. With rev set, the part starting with
        // "lonlats" has its "|"-separated entries reversed. For example, "lonlats=1,2|3,4|5,6"
        // becomes "lonlats=5,6|3,4|1,2".
        String[] comments = comment.split("&");
        for (int i = 0; i < comments.length; i++) {
            String s = comments[i];

            if (rev && s.startsWith("lonlats")) {
                // reverse the order of the lon/lat pairs
                String lonlats = s.substring(s.indexOf("=") + 1);
                // split takes a regular expression, so the pipe has to be escaped.
                String[] entries = lonlats.split("\\|");
                String result = "";
                for (int j = entries.length - 1; j >= 0; --j) {
                    // A separator is added only between entries, so the result has no leading or
                    // trailing pipe.
                    if (result.length() > 0)
                        result += "|";
                    result += entries[j];
                }
                result = StringUtils.concat("lonlats=", result);
                comments[i] = result;
                // The loop stops after the first lonlats part, leaving any later parts as they
                // were.
                break;
            }else {
                if(rev && s.startsWith("lons")){
                    String lons = s.substring(s.indexOf("=") + 1);

                }
                if(rev && s.startsWith("lats")){
                    String lons = s.substring(s.indexOf("=") + 1);

                }
            }
        }
        boolean aftrack = false;
        // Every part is checked; the flag is set if any part contains the fixed package text.
        for(int i=0; i<comments.length; i++){
            if(comments[i].contains("com.example.tracker")){
                aftrack = true;
            }
        }

        OrientationLockProgressDialog progress = new OrientationLockProgressDialog(getActivity());

        progress.setMessage(getResources().getText(R.string.waiting_while_loading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        progress.show();
        // Handler code 1 on the main looper. GpsdReceiverThread gets the possibly reversed parts,
        // the flag and the route statistics.
        ListRefreshHandler listRefreshHandler = new ListRefreshHandler(this, Looper.getMainLooper(), progress, 1);

        GpsdReceiverThread gt = new GpsdReceiverThread(this, comments, aftrack, info, listRefreshHandler);
        gt.start();
    }

    public final void finishWithShow(int idx) {
        // Loads the row, stores it as the last route id, sets route mode 7 and returns
        // "route"="show". With idx -1 the intent is empty, but the result is still RESULT_OK.
        selectedId = idx;
        Intent i = new Intent();
        if (selectedId != -1) {
            RouteManager.loadRoute(selectedId);
            FileUtils.setLastRouteId(getActivity(), (int) selectedId);
            FileUtils.setRouteMode(getActivity(), 7);
            i.putExtra("route", "show");
        }
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    public final void finishWithRun(int idx) {
        // Like finishWithShow, but it leaves the route mode unchanged and returns "route"="run".
        long id = idx;
        selectedId = id;
        Intent i = new Intent();
        if (selectedId != -1) {
            RouteManager.loadRoute(selectedId);
            FileUtils.setLastRouteId(getActivity(), id);
            i.putExtra("route", "run");
        }
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    public final void finishWithProfile(int idx) {
        // Like finishWithShow, but it sets route mode 10 and returns "route"="profile".
        long id = idx;
        selectedId = id;
        Intent i = new Intent();
        if (selectedId != -1) {
            RouteManager.loadRoute(selectedId);
            FileUtils.setLastRouteId(getActivity(), (int) selectedId);
            FileUtils.setRouteMode(getActivity(), 10);
            i.putExtra("route", "profile");
        }
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }
}
