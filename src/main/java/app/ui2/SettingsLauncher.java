/*
 * Dialog button listener that opens SettingsTabFragmentActivity with the extra "set" set to 12,
 * from whatever screen raised the dialog. The kind fixed at construction says what target is. Each
 * case unwraps target to the fragment or context whose activity starts the intent. The clicked
 * button index is ignored, so the same screen opens whichever button this is attached to.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

import app.map5.AreaOverlay;
import app.tiles2.TileCache;

public final class SettingsLauncher implements android.content.DialogInterface.OnClickListener {
    /**
     * Its runtime type must match kind; a mismatch fails with ClassCastException in onClick.
     */
    public final Object target;
    public final int kind;

    public SettingsLauncher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            // The kinds are: 0 a TileCache whose data is an AreaListFragment, 1 an
            // OfflineMapListFragment, 2 a DialogCallback over a RouteListFragment, 3 an
            // ExportAction, 4 a WaypointListFragment, 5 a DialogCallback over a
            // WaypointGroupFragment, and 6 a AppDatabase whose delegate is an AreaOverlay.
            case 0:
                TileCache tileCache = (TileCache)target;
                // Kind 0 reaches the fragment through the tile cache's data field rather than
                // holding it directly.
                Fragment fragment = (AreaListFragment) tileCache.data;
                Bundle bundle = new Bundle();
                // Every case puts the same value under "set" and starts the same activity; only
                // the source of the Context differs.
                bundle.putInt("set", 12);
                Intent intent = new Intent(fragment.getActivity(), SettingsTabFragmentActivity.class);
                intent.putExtras(bundle);
                fragment.getActivity().startActivity(intent);
                return;
            case 1:
                // Kinds 1 and 4 hold the fragment itself as target.
                OfflineMapListFragment offlineMapListFragment = (OfflineMapListFragment) target;
                Bundle bundle2 = new Bundle();
                bundle2.putInt("set", 12);
                Intent intent2 = new Intent(offlineMapListFragment.getActivity(), SettingsTabFragmentActivity.class);
                intent2.putExtras(bundle2);
                offlineMapListFragment.getActivity().startActivity(intent2);
                return;
            case 2:
                DialogCallback callback = (DialogCallback)target;
                Bundle bundle3 = new Bundle();
                bundle3.putInt("set", 12);
                // The DialogCallback's target field holds the list fragment, and its activity
                // launches the intent.
                Fragment fragment2 = (RouteListFragment) callback.target;
                Intent intent3 = new Intent(fragment2.getActivity(), SettingsTabFragmentActivity.class);
                intent3.putExtras(bundle3);
                fragment2.getActivity().startActivity(intent3);
                return;
            case 3:
                ExportAction exportAction = (ExportAction) target;
                Bundle bundle4 = new Bundle();
                bundle4.putInt("set", 12);
                // ExportAction passes itself here from applySettings, so owner is its
                // TrackListFragment; a kind 1 ExportAction would fail this cast.
                Fragment fragment3 = (TrackListFragment) exportAction.owner;
                Intent intent4 = new Intent(fragment3.getActivity(), SettingsTabFragmentActivity.class);
                intent4.putExtras(bundle4);
                fragment3.getActivity().startActivity(intent4);
                return;
            case 4:
                Fragment fragment4 = (WaypointListFragment) target;
                Bundle bundle5 = new Bundle();
                bundle5.putInt("set", 12);
                Intent intent5 = new Intent(fragment4.getActivity(), SettingsTabFragmentActivity.class);
                intent5.putExtras(bundle5);
                fragment4.getActivity().startActivity(intent5);
                return;
            case 5:
                DialogCallback callback2 = (DialogCallback)target;
                Bundle bundle6 = new Bundle();
                bundle6.putInt("set", 12);
                Fragment fragment5 = (WaypointGroupFragment) callback2.target;
                Intent intent6 = new Intent(fragment5.getActivity(), SettingsTabFragmentActivity.class);
                intent6.putExtras(bundle6);
                fragment5.getActivity().startActivity(intent6);
                return;
            case 6:
                android.support.v4.media.session.AppDatabase host = (android.support.v4.media.session.AppDatabase) target;
                Bundle bundle7 = new Bundle();
                bundle7.putInt("set", 12);
                // The AreaOverlay's mapFragment supplies the activity both for building the intent
                // and for launching it.
                Intent intent7 = new Intent(((AreaOverlay)host.delegate).mapFragment.getActivity(), SettingsTabFragmentActivity.class);
                intent7.putExtras(bundle7);
                ((AreaOverlay)host.delegate).mapFragment.getActivity().startActivity(intent7);
                return;
            default:
                // Any kind other than 0 to 6 treats target as a Context and starts the activity
                // from it directly.
                Context context = (Context) target;
                Bundle bundle8 = new Bundle();
                bundle8.putInt("set", 12);
                Intent intent8 = new Intent(context, SettingsTabFragmentActivity.class);
                intent8.putExtras(bundle8);
                context.startActivity(intent8);
                return;
        }
    }
}
