/*
 * Handles the confirm button of a two-field edit dialog by writing both texts into a shared entry
 * picked by index, saving it and refreshing the list fragment it came from. Variant 0 sets a map's
 * title and description, saves the map and posts message 105 to MapManager's handler. Any other
 * variant sets a track's name and id and updates the database. The fragment must be an
 * OfflineMapListFragment for variant 0 and a TrackListFragment otherwise, because each branch
 * casts it.
 */
package app.ui2;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.elevation.MapAttributeParser;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.TrackManager;
import app.track.TrackStatistics;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

public final class EntryEditListener implements DialogInterface.OnClickListener {
   public final int variant;
   public final Fragment fragment;
   public final EditText firstInput;
   public final int index;
   public final EditText secondInput;

   public EntryEditListener(Fragment fragment, EditText firstInput, int index, EditText secondInput, int variant) {
      this.variant = variant;
      this.fragment = fragment;
      this.firstInput = firstInput;
      this.index = index;
      this.secondInput = secondInput;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.variant) {
      case 0:
         String title = MapAttributeParser.textOf(this.firstInput);
         ArrayList maps = MapManager.maps;
         // A field is written only when the list exists and holds a non-null entry at index;
         // MapManager.maps is read again for each step.
         if (maps != null && maps.get(this.index) != null) {
            ((MapInfo)MapManager.maps.get(this.index)).title = title;
         }

         String description = MapAttributeParser.textOf(this.secondInput);
         ArrayList mapsForDescription = MapManager.maps;
         if (mapsForDescription != null && mapsForDescription.get(this.index) != null) {
            ((MapInfo)MapManager.maps.get(this.index)).description = description;
         }

         ArrayList mapsForSave = MapManager.maps;
         // The save and the 105 message need the same entry to be present; a null handler skips
         // only the message.
         if (mapsForSave != null && mapsForSave.get(this.index) != null) {
            MapManager.saveMap((MapInfo)MapManager.maps.get(this.index));
            Handler handler = MapManager.handler;
            if (handler != null) {
               Message.obtain(handler, 105).sendToTarget();
            }
         }

         OfflineMapListFragment mapList = (OfflineMapListFragment)this.fragment;
         int none = OfflineMapListFragment.NONE;
         // The rows are rebuilt from MapManager.getSortedMaps in the fragment's current sort mode,
         // with a new adapter set on the list.
         mapList.mapEntries = MapManager.getSortedMaps(mapList.sortMode);
         mapList.setListAdapter(mapList.adapter = new WaypointListAdapter(mapList, mapList.getActivity(), R.layout.list_row_2, mapList.mapEntries));
         // A selectedIndex of -1 skips this; any other position is scrolled to and checked again
         // after the adapter swap.
         if (mapList.selectedIndex != -1) {
            mapList.getListView().setSelection(mapList.selectedIndex);
            mapList.getListView().setItemChecked(mapList.selectedIndex, true);
         }

         mapList.adapter.notifyDataSetChanged();
         mapList.getListView().invalidate();
         break;
      default:
         String trackName = MapAttributeParser.textOf(this.firstInput);
         // Track fields are written only when the list is non-empty and index is not -1; the
         // database update at the end uses the same guard.
         if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && this.index != -1) {
            ((TrackStatistics)TrackManager.tracks.get(this.index)).trackName = trackName;
         }

         String trackId = MapAttributeParser.textOf(this.secondInput);
         if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && this.index != -1) {
            ((TrackStatistics)TrackManager.tracks.get(this.index)).trackId = trackId;
         }

         if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && this.index != -1) {
            TrackStatistics track = (TrackStatistics)TrackManager.tracks.get(this.index);
            TrackManager.database.updateTrack(track);
         }

         ((TrackListFragment)this.fragment).adapter.notifyDataSetChanged();
      }

   }
}
