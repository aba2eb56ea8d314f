/*
 * Lists the areas held in AreaManager in a single-choice list and lets the user delete, edit,
 * export or pick one. onViewCreated restores the previously selected row from the
 * "lastareaselection" preference, binds the adapter and attaches the button, item-click and
 * context-menu listeners. Context-menu item IDs then route to confirmDelete, editArea,
 * returnResult or saveArea. Row positions serve as area IDs in AreaManager.selectArea and
 * FileUtils.saveLastArea, and the restored preference value is used as a row position. A result
 * for request code 0 starts a FileLoaderThread behind a progress dialog.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.CallbackHandler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.tiles2.TileCache;
import app.paths.AppPaths;
import app.files.FileUtils;
import app.track.AreaManager;
import app.track.FileLoaderThread;
import app.track.TrackStatistics;
import app.ui.DialogClickListener2;
import util.TileMath;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.ArrayList;
import java.util.Arrays;

// Area list fragment
public class AreaListFragment extends Fragment {
    /**
     * Row position of the chosen area, or -1 for none. It is restored from the preference in
     * onViewCreated and set again by returnResult.
     */
    public long selectedId = -1;
    public ListView listView;
    public MultiTypeListAdapter adapter;
    public static int formatMode = 2;
    /**
     * Area format index read from GPSPrefs each time the view is created.
     */
    public int unitIndex;
    /**
     * Row that export menu items 5 and 6 act on. Only item 4 sets it, so those items reuse the row
     * from the last item-4 selection, which is 0 if there was none.
     */
    public int selectedPosition;
    /**
     * Raw list of Integer row positions; onViewCreated adds the restored selection to it.
     */
    public final ArrayList selectedPositions = new ArrayList();

    /**
     * Asks before deleting the row at position. Yes passes the position to a DialogClickListener2
     * of kind 1, and No has no listener, so it only closes the dialog.
     */
    public final void confirmDelete(int position) {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_delete)
                .setTitle(R.string.delete_dialog)
                .setPositiveButton(R.string.yes, new DialogClickListener2(this, position, 1))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public final void editArea(int position) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_area_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Edit");
        builder.setView(dialogView);
        builder.create();

        EditText nameEdit = (EditText) dialogView.findViewById(R.id.name_edit);
        EditText descEdit = (EditText) dialogView.findViewById(R.id.desc_edit);
        Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.area_typ);

        nameEdit.setText(AreaManager.areaName(position));
        // The description field shows the entry's trackId, or "None" when the list is empty or
        // position is -1.
        descEdit.setText((AreaManager.areas.size() > 0 && position != -1)
                ? ((TrackStatistics) AreaManager.areas.get(position)).trackId
                : "None");

        typeSpinner.setAdapter(new PicTextAdapter(this, getActivity(), getResources().getStringArray(R.array.list_area)));
        int hashStage = (AreaManager.areas.size() > 0 && position != -1)
                ? ((TrackStatistics) AreaManager.areas.get(position)).hashStage
                : -1;
        // The stored hashStage is two more than the spinner index, so a value of 2 selects the
        // first type entry and 3 the second.
        typeSpinner.setSelection(hashStage - 2);

        builder.setPositiveButton(R.string.ok, new TrackDialogClickListener(this, nameEdit, position, descEdit, typeSpinner, 0));
        builder.setNegativeButton(R.string.cancel, new ImportDialogListener(this, 2));
        builder.show();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_areas, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.selectedId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("lastareaselection", -1L);
        unitIndex = GPSPrefs.getAreaFormat(AFTrack.getAppContext());
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        // A null AreaManager.areas gets a new empty list, so the adapter is always given a list.
        // Otherwise the adapter is given the areas list object itself.
        adapter = (AreaManager.areas == null)
                ? new MultiTypeListAdapter(this, getActivity(), R.layout.list_row_2_area, new ArrayList(), 0)
                : new MultiTypeListAdapter(this, getActivity(), R.layout.list_row_2_area, AreaManager.areas, 0);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setSmoothScrollbarEnabled(true);
        // Mode 1 is ListView.CHOICE_MODE_SINGLE, so at most one row is checked at a time.
        listView.setChoiceMode(1);
        // An empty list drops the restored selection, so no nonexistent row index is checked
        // below.
        if (adapter.getCount() == 0) {
            this.selectedId = -1L;
        }
        ((ImageView) view.findViewById(R.id.clear)).setOnClickListener(new app.ui2.DialogClickListener2(this, 0));
        ((ImageView) view.findViewById(androidx.appcompat.R.id.add)).setOnClickListener(new app.ui2.DialogClickListener2(this, 1));
        listView.setOnItemClickListener(new ItemClickListener2(0, this));
        listView.setOnCreateContextMenuListener(new ContextMenuHandler(this, 0));
        if (selectedId != -1L) {
            // The saved value is used as a row index: the list scrolls to that row, records it in
            // selectedPositions and checks it.
            listView.setSelection((int) selectedId);
            selectedPositions.add(Integer.valueOf((int) selectedId));
            listView.setItemChecked((int) selectedId, true);
        }
    }

    public final void saveArea(int position, final int action) {
        // The row position doubles as the area ID, both for AreaManager and for the saved last
        // area.
        long id = position;
        AreaManager.selectArea(id);
        FileUtils.saveLastArea(AFTrack.getAppContext(), id);
        this.adapter.notifyDataSetChanged();
        int formatIndex;
        // The condition yields format index 1 only for action 6; actions 0 and 5 both give 0.
        if (action == 5 || action != 6) {
            boolean enabled = AppPaths.debug;
            AreaManager.areaName(position);
            formatIndex = 0;
        } else {
            boolean enabled = AppPaths.debug;
            AreaManager.areaName(position);
            formatIndex = 1;
        }
        String fileName = AreaManager.areaName(position);
        // Areas cannot be exported to the last three target formats
        ArrayList combinedList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
        // Indices are removed from highest to lowest so that each removal leaves the lower ones in
        // place. Removing 3 first would shift the old items 4 and 5 down to 3 and 4. The array
        // needs at least six entries, or remove throws IndexOutOfBoundsException.
        combinedList.remove(5);
        combinedList.remove(4);
        combinedList.remove(3);
        String title = (String) getResources().getText(R.string.save_file);
        TileMath.createExportDialog(
                getActivity(),
                title,
                false,
                false,
                fileName,
                combinedList,
                new TileCache(this, position),
                formatIndex).show();
    }

    @Override // Fragment.onActivityResult
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 together with RESULT_OK starts loading; any other code or result is
        // ignored.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                OrientationLockProgressDialog progressDialog = new OrientationLockProgressDialog(getActivity());
                progressDialog.setMessage(getResources().getText(R.string.waiting_while_loading));
                progressDialog.setIndeterminate(true);
                // Neither back nor an outside touch can close the progress dialog. It is passed to
                // the CallbackHandler together with this fragment, and FileLoaderThread receives
                // the result Intent and that handler.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                CallbackHandler callback = new CallbackHandler(this, progressDialog, 2);
                new FileLoaderThread(this, data, callback, 1).start();
            }
        }
    }

    @Override // Fragment.onContextItemSelected
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                confirmDelete(info.position);
                return true;
            case 2:
                editArea(info.position);
                return true;
            case 3:
                returnResult(info.position);
                return true;
            case 4:
                saveArea(selectedPosition = info.position, 0);
                return true;
            case 5:
                // Items 5 and 6 use the stored selectedPosition, not the row the menu was opened
                // on.
                saveArea(selectedPosition, 5);
                return true;
            case 6:
                saveArea(selectedPosition, 6);
                return true;
            // Unhandled IDs return false, so normal context-menu processing can continue
            // elsewhere.
            default:
                return false;
        }
    }

    public final void returnResult(int position) {
        selectedId = position;
        Intent intent = new Intent();
        // With position -1 nothing is saved or selected and the intent carries no extra. The
        // activity still ends with RESULT_OK.
        if (selectedId != -1) {
            FileUtils.saveLastArea(AFTrack.getAppContext(), (int) selectedId);
            AreaManager.selectArea(selectedId);
            FileUtils.setAreaMode(AFTrack.getAppContext(), 8);
            intent.putExtra("area", "show");
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
