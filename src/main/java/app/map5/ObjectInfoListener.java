/*
 * Receives the objects found at a point and clears the owner's downloading flag, so that another
 * lookup can start. It then shows an "Info" dialog with one picture-and-text row for each detail
 * entry of every object, each row carrying its object's icon. Cancel and row choices go to
 * listeners built with action code 4 and the owner, and the row listener also gets the object
 * list.
 */
package app.map5;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.NMSGeoObject;
import com.brinotor.android.nms.NMSGeoObjectStandard;
import com.brinotor.android.nms.BrinotorMobileServices;

import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ui.DialogActionListener;
import app.ui.MapDialogClickListener;
import app.ui2.PicTextAdapter;

public final class ObjectInfoListener implements BrinotorMobileServices.OnObjectsAtPointListener
{
    public final MapOverlayView owner;

    public ObjectInfoListener(MapOverlayView owner)
    {
        this.owner = owner;
    }


    @Override
    public final void objectsAtPoint(List geoObjects)
    {
        for (NMSGeoObject geoObject : (List<NMSGeoObject>) geoObjects)
        {
            boolean isStandard = geoObject instanceof NMSGeoObjectStandard;
            for (Map.Entry mapEntry : geoObject.getDetails().entrySet())
            {
                mapEntry.getValue().toString();
            }
        }
        // Cleared before the dialog is built. ActionClickListener2 starts a new point lookup only
        // while this flag is false.
        owner.downloading = false;
        Fragment fragment = owner.fragment;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Info");
        // one list row per detail of every object found
        ArrayList items = new ArrayList();
        for (NMSGeoObject geoObject : (List<NMSGeoObject>) geoObjects)
        {
            for (Map.Entry mapEntry : geoObject.getDetails().entrySet())
            {
                items.add(new LabeledBitmap(mapEntry.getValue().toString(), geoObject.getIcon()));
            }
        }
        // An empty object list still shows the dialog, with no rows.
        PicTextAdapter adapter = new PicTextAdapter(owner, fragment.getActivity(), items);
        builder.setNegativeButton(R.string.cancel, new DialogActionListener(4, owner));
        builder.setAdapter(adapter, new MapDialogClickListener(4, owner, geoObjects));
        builder.show();
    }

    
}
