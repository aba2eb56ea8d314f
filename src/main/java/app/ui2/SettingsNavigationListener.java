/*
 * Action bar navigation callback for the settings screen that records the selected position and
 * shows that tab.
 */
package app.ui2;

import androidx.appcompat.app.ActionBar;

import de.dortetia.aftrack.display.SettingsTabFragmentActivity;

public final class SettingsNavigationListener
    implements ActionBar.OnNavigationListener
{
    public final SettingsTabFragmentActivity activity;

    public SettingsNavigationListener(SettingsTabFragmentActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id)
    {
        // Positions 4 and 5 need prepareTab before their tab is shown.
        if(position == 5 || position == 4)
        {
            activity.prepareTab();
        }
        activity.selectedTab = position;
        activity.showTab(position);
        // Returning false reports the event as not handled.
        return false;
    }

}
