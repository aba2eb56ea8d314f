/*
 * Handles the GRIB panel buttons: mode 0 closes the overlay, mode 1 steps the time spinner
 * forward, and any other mode steps it back. Closing resets WindDataManager's time state and, when
 * the plugin link allows, sends it an update before hiding the panel.
 */
package app.map5;

import android.view.View;
import android.widget.Spinner;

import de.dortetia.aftrack.AFTrack;

import app.ui.PluginOverlayConnection;

import app.track.WindDataManager;

public final class GribNavClickListener implements View.OnClickListener
{
    public final int mode;
    public final GribOverlayView owner;

    public GribNavClickListener(GribOverlayView owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        switch(mode)
        {
        case 0:
        {
            WindDataManager.cloudActive = false;
            // The same timestamp is stored as lastTime and passed with the update below.
            long now = WindDataManager.lastTime = System.currentTimeMillis();
            WindDataManager.timeIndex = -1;
            // The update is sent only when the GRIB plugin is in use and connected. Both load
            // flags are cleared before the send.
            if (WindDataManager.ready)
            {
                PluginOverlayConnection notifier = WindDataManager.stepListener;
                if (notifier != null)
                {
                    WindDataManager.hasWindSpeed = false;
                    WindDataManager.hasWindDir = false;
                    notifier.sendSensorValue(now, "de.sampledev.aftrack.overlay.grib.data.update");
                    // hasUpdates is set only after the send call returns.
                    WindDataManager.hasUpdates = true;
                }
            }
            AFTrack.overlayState = 0;
            AFTrack.setMapZoom(0);
            owner.panelView.setVisibility(View.INVISIBLE);
            AFTrack.refreshMapView();
            return;
        }

        case 1:
        {
            int next = owner.spinner.getSelectedItemPosition() + 1;
            Spinner spinner = owner.spinner;
            // This guards the last entry: with 5 items and position 4, next is 5, and nothing
            // changes.
            if (next < spinner.getCount())
                spinner.setSelection(spinner.getSelectedItemPosition() + 1, true);
            return;
        }

        default:
            // At position 0 the test is -1 > -1, so the first entry stays selected. A changed
            // selection fires the spinner's item-selected listener.
            if (owner.spinner.getSelectedItemPosition() - 1 > -1)
            {
                Spinner spinner = owner.spinner;
                spinner.setSelection(spinner.getSelectedItemPosition() - 1, true);
            }
            break;
        }
    }
}
