/*
 * Dialog OK handler that writes the edited name, description and type of one list entry back to
 * memory and storage, then refreshes the owning list. Mode 0 edits an area in AreaManager and
 * stores both its track row and its points. Any other mode edits a route in RouteManager, copies
 * the changes into the current route's task when it is the same track, and stores only the track
 * row.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.elevation.MapAttributeParser;
import app.track.AreaManager;
import app.track.RouteManager;
import app.track.TaskRef;
import app.track.TrackStatistics;

public final class TrackDialogClickListener implements DialogInterface.OnClickListener
{
  public TrackDialogClickListener(Fragment activity, EditText name, int position, EditText desc, View radioButton, int flags)
  {   
    mode = flags;
    fragment = activity;
    nameEdit = name;
    index = position;
    descriptionEdit = desc; 
    typeView = radioButton;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    String track_name;

    switch(mode)
    {
    // Each write checks for a non-empty list and an index other than -1, so an invalid selection
    // skips the edit but still clears busy and refreshes the list.
    case 0:
      track_name = MapAttributeParser.textOf(nameEdit);
      if(AreaManager.areas.size()>0&&index!=-1)
          ((TrackStatistics) AreaManager.areas.get(index)).trackName = track_name;
      String desc = MapAttributeParser.textOf(descriptionEdit);
      if(AreaManager.areas.size()>0&&index!=-1)
          ((TrackStatistics) AreaManager.areas.get(index)).trackId = desc;

      Spinner spinner = (Spinner) typeView;
      int hash_stage = spinner.getSelectedItemPosition();
      if(AreaManager.areas.size()>0&&index!=-1)
        ((TrackStatistics) AreaManager.areas.get(index)).hashStage = hash_stage + 2; // spinner positions start at stage 2
      // Persist area modifications upon user ok
      if(AreaManager.areas.size()>0&&index!=-1)
      {
        TrackStatistics t_1 = (TrackStatistics) AreaManager.areas.get(index);
        AreaManager.database.updateTrack(t_1);
        AreaManager.database.replaceTrackPoints(t_1);
      }
      // busy is cleared whether or not anything was saved.
      AreaManager.busy = false;
      ((AreaListFragment) fragment).adapter.notifyDataSetChanged();
      break;

    default: // 1
      track_name = MapAttributeParser.textOf(nameEdit);
      if(RouteManager.routes.size()>0&&index!=-1)
          ((TrackStatistics) RouteManager.routes.get(index)).trackName = track_name;
      desc = MapAttributeParser.textOf(descriptionEdit);
      if(RouteManager.routes.size()>0&&index!=-1)
          ((TrackStatistics) RouteManager.routes.get(index)).trackId = desc;

      // A checked radio button stores type 7, otherwise type 1.
      boolean t = ((RadioButton) typeView).isChecked();
      if (t)
        RouteManager.getRouteAt(index).hashStage = 7;
        else
          RouteManager.getRouteAt(index).hashStage = 1;

        // Persist waypoint modifications upon user ok
        if(RouteManager.routes.size()>0&&index!=-1)
        {
          TrackStatistics info = (TrackStatistics) RouteManager.routes.get(index);
          // The current route holds its own TrackStatistics object; a matching startMillis marks
          // the same track, so its fields are copied to keep the active route in step with the
          // list.
          TaskRef current = RouteManager.currentRoute;
          if(current!=null)
          {
            TrackStatistics task = current.task;
            if(task!=null&&info.startMillis==task.startMillis)
            {
              task.hashStage = info.hashStage;
              task.trackName = info.trackName;
              task.trackId = info.trackId;
            }
          }
          // Unlike the area branch, only the track row is updated here and route points are not
          // rewritten.
          RouteManager.routeDb.updateTrack(info);
        }
        RouteListFragment.adapter.notifyDataSetChanged();
        break;
    }
  }

  public final int mode;
  public final Fragment fragment;
  public final EditText nameEdit;
  public final int index;
  public final EditText descriptionEdit;
  public final View typeView;

}
