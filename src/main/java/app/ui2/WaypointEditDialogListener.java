/*
 * Dialog OK handler for editing a waypoint group. It copies the name, size, sort order and icon
 * from the dialog's widgets into the WayGroup at index in WaypointManager.groups. It then saves
 * that group through the database and refreshes the fragment's list. Each write is skipped when
 * there are no groups or index is -1.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;

import app.elevation.MapAttributeParser;
import app.track.WayGroup;
import app.track.WaypointManager;
import de.dortetia.aftrack.AFTrack;
import app.log.Log2;

import java.io.File;

public final class WaypointEditDialogListener
    implements DialogInterface.OnClickListener
{

    public final WaypointGroupFragment owner;
    public final EditText nameInput;
    public final int index;
    public final EditText distanceInput;
    public final Spinner unitSpinner;
    public final Gallery mapGallery;
    public final GalleryAdapter fileList;


    public WaypointEditDialogListener(WaypointGroupFragment owner,
        EditText nameInput,int index,  
        EditText distanceInput, Spinner unitSpinner,
        Gallery mapGallery,GalleryAdapter fileList)
    {
        this.owner = owner;
        this.nameInput = nameInput;
        this.index = index;
        this.distanceInput = distanceInput;
        this.unitSpinner = unitSpinner;
        this.mapGallery = mapGallery;
        this.fileList = fileList;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        String value = MapAttributeParser.textOf(nameInput);
        if(WaypointManager.groups.size() > 0 && index != -1)
            ((WayGroup)WaypointManager.groups.get(index)).name = value;
        value = MapAttributeParser.textOf(distanceInput);
        if(WaypointManager.groups.size() > 0 && index != -1)
            try
            {
                // Text that is not a number, including an empty field, sets the size to 50 and
                // logs a warning.
                double s = Double.parseDouble(value);
                ((WayGroup)WaypointManager.groups.get(index)).size = s;
            }
            catch(NumberFormatException ex)
            {
                ex.printStackTrace();
                ((WayGroup)WaypointManager.groups.get(index)).size = 50D;
                Log2.warning(AFTrack.getAppContext(), "Number Problem");
            }
        // sortOrder comes from the spinner's selected item id, not from its position.
        int pos = (int)unitSpinner.getSelectedItemId();
        if(WaypointManager.groups.size() > 0 && index != -1)
            ((WayGroup)WaypointManager.groups.get(index)).sortOrder = pos;
        // Only the file name of the selected gallery key is kept as iconPath. For example, a key
        // ending in /icons/flag.png gives flag.png.
        pos = mapGallery.getSelectedItemPosition();
        File file = new File(fileList.keys[pos]);
        String iconpath = file.getName();
        if(WaypointManager.groups.size() > 0 && index != -1)
            ((WayGroup)WaypointManager.groups.get(index)).iconPath = iconpath;
        if(WaypointManager.groups.size() > 0 && index != -1)
            WaypointManager.database.updateGroup((WayGroup)WaypointManager.groups.get(index));
        // The adapter is notified even when no group was changed.
        owner.adapter.notifyDataSetChanged();
    }

}
