/*
 * Shows `MapManager.baseMaps` as a single-choice list and preselects the row at
 * `MapManager.mapZoom`. Item taps go to `ItemClickListener2` in mode 4, and the back key goes to
 * `BackKeyListener` in mode 1. The home action returns an intent carrying map "new", maptype
 * "online" and `selectedId`, then finishes the activity.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.track.MapManager;

import java.util.ArrayList;

public class MapListFragment extends ListFragment {

    /**
     * Read from `MapManager.mapZoom` and used both as the checked row and as the id returned by
     * the home action.
     */
    public long selectedId = 0;
    public ArrayList mapNames = new ArrayList();

    @Override
    public final void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectedId = MapManager.mapZoom;

        // A copy of the list, so the clearing in `onDestroyView` leaves `MapManager.baseMaps`
        // intact.
        mapNames = new ArrayList( MapManager.baseMaps);
        setListAdapter( new ArrayAdapter( getActivity(), android.R.layout.simple_list_item_single_choice, mapNames));
        getListView().setTextFilterEnabled( true);
        getListView().setItemsCanFocus( false);
        getListView().setChoiceMode( ListView.CHOICE_MODE_SINGLE);

        getListView().setOnItemClickListener( new ItemClickListener2( 4, this));

        getListView().setSelection( (int) selectedId);
        getListView().setItemChecked( (int) selectedId, true);

        // The root view must take focus in touch mode so that its key listener receives the back
        // key.
        getView().setFocusableInTouchMode( true);
        getView().requestFocus();
        View listView = getView();
        listView.setOnKeyListener(new BackKeyListener( this, 1));
    }

    @Override
    public final void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, `onOptionsItemSelected` is not invoked for the home action.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        mapNames.clear();
        // After this, `mapNames` stays null until `onActivityCreated` builds it again.
        mapNames = null;
    }

    @Override
    public final void onListItemClick( ListView l, View v, int pos, long id) {

    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem item) {
        switch( item.getItemId()) {
            case android.R.id.home:
                long zoomlevel = selectedId;
                Intent data = new Intent();
                data.putExtra( "map", "new");
                data.putExtra( "maptype", "online");
                data.putExtra("id", zoomlevel);
                // The result goes to the parent activity when there is one; otherwise it goes to
                // this activity.
                Activity parent = getActivity() == null || getActivity().getParent() == null
                                ? getActivity() : getActivity().getParent();
                parent.setResult( Activity.RESULT_OK, data);
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected( item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }
}
