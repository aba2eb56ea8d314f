/*
 * Reacts to a selection in the action bar's drop-down navigation for one of two activities. Mode 0
 * treats the activity as the lists screen: it records the chosen position, shows that tab and
 * rebuilds the options menu. Any other mode treats it as the settings screen. There, positions 4
 * and 5 first ask, on Android 6.0 and later, for whichever SMS, phone-state and contacts
 * permissions are still missing, and the tab is then switched in every case.
 */
package app.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import de.dortetia.aftrack.display.ListsTabActivityFragment;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

public final class NavigationListener implements ActionBar.OnNavigationListener {
    public final Activity activity;
    /**
     * Decides which activity type the activity is cast to; a mismatch throws ClassCastException.
     */
    public final int mode;

    public NavigationListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(int position, long id) {
        switch (this.mode) {
            case 0: {
                ListsTabActivityFragment listsTabActivity = (ListsTabActivityFragment)activity;
                // The position is stored before showTab, and the options menu is rebuilt
                // afterwards to match the list now shown.
                listsTabActivity.selectedTab = position;
                listsTabActivity.showTab(position);
                ((ListsTabActivityFragment)activity).invalidateOptionsMenu();
                // Returning false reports the event to the action bar as not handled.
                return false;
            }
            default: {
                if (position == 5 || position == 4) {
                    SettingsTabActivity settings = (SettingsTabActivity)activity;

                    // Runtime permissions exist only from API level 23, so earlier releases skip
                    // the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Each permission not yet granted is asked for.
                        ArrayList list = new ArrayList();
                        if (PermissionHelper.checkSmsPermission(settings) != PackageManager.PERMISSION_GRANTED)
                            list.add("android.permission.SEND_SMS");
                        if (PermissionHelper.checkPhoneStatePermission(settings) != PackageManager.PERMISSION_GRANTED)
                            list.add("android.permission.READ_PHONE_STATE");
                        if (PermissionHelper.checkContactsPermission(settings) != PackageManager.PERMISSION_GRANTED)
                            list.add("android.permission.READ_CONTACTS");
                        // Nothing is shown when every permission is already granted.
                        if (list.size() != 0)
                        {
                        	String[] permissions = (String[])list.toArray(new String[list.size()]);
                            // The toast is created once and reused on later selections.
                            if (settings.messageToast == null)
                                settings.messageToast = new MessageToast(settings);
                            settings.messageToast.callback = new android.support.v4.media.p_2(settings, permissions, 2);
                            Resources rsc = settings.getResources();
                            CharSequence subtitle = rsc.getText(R.string.permission_get);
                            CharSequence title = rsc.getText(R.string.permission_id);
                            // The prompt does not block, so the tab switch below happens right
                            // away.
                            settings.messageToast.show(title.toString(), subtitle.toString());
                        }
                    }
                }

                ((SettingsTabActivity)activity).tabHost.setCurrentTab(position);
                return false;
            }
        }
    }
}
