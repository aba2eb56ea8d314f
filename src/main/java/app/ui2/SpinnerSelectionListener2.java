/*
 * Spinner listener that resets WindDataManager.cloudMode to 0 on every selection. The selected
 * item is cast to NoneMarker first, so any other item type throws before the reset.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.nav.NoneMarker;
import app.track.WindDataManager;

public final class SpinnerSelectionListener2
    implements AdapterView.OnItemSelectedListener
{
    public SpinnerSelectionListener2()
    {
    }

    @Override
    public void onItemSelected(AdapterView adapter, View view, int position, long id)
    {
        ((NoneMarker) adapter.getSelectedItem()).getClass();
        WindDataManager.cloudMode=0;
    }

    @Override
    public void onNothingSelected(AdapterView adapter)
    {
    }
}
