/*
 * Turns the hour spinner's position into owner.hourCount, which the area save stores as hashStage.
 */
package app.map5;

import android.view.View;
import android.widget.AdapterView;

public final class HourSelectionListener implements AdapterView.OnItemSelectedListener
{
    public final AreaEditOverlay owner;

    public HourSelectionListener(AreaEditOverlay owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
    {
        // Position 0 gives hourCount 2, and position 3 gives 5.
        owner.hourCount = i + 2;
    }

    @Override
    public final void onNothingSelected(AdapterView adapterview)
    {
    }
}
