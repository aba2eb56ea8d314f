/*
 * On Android M and later, a click checks READ_PHONE_STATE through PermissionHelper. If the
 * permission is missing, it shows an explanation dialog whose OK button hands control to
 * ProblemReportDialogListener, and it stops there. Otherwise, including on older versions, it
 * shows the dialog from AppUtils.createNvDialog, so at most one dialog appears per click.
 */
package app.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.Preference;
import app.ui2.PermissionHelper;

import app.normevo.AppUtils;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;

/** Asks for the phone state permission before showing the dialog. */
public final class PhoneStatePermissionListener implements Preference.OnPreferenceClickListener {
    public final MapPreferencesFragment host;
    /**
     * @param host fragment whose activity is used for permission checks and dialogs
     */
    public PhoneStatePermissionListener(MapPreferencesFragment host) {
        this.host = host;
    }

    /** Shows the permission request dialog if needed, otherwise the dialog from AppUtils. */
    @Override
    public boolean onPreferenceClick(Preference p1) {
        // Flag: 1 means the AppUtils dialog will be shown. It is cleared to 0 once the permission
        // dialog is shown.
        int granted=1;
        // Below API 23 there are no runtime permissions, so the check is skipped and the AppUtils
        // dialog is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int iResult=PermissionHelper.checkPhoneStatePermission(host.getActivity());
            final ArrayList<String> arrayListForRequest=new ArrayList<>();
            if (iResult != PackageManager.PERMISSION_GRANTED) {
                arrayListForRequest.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (arrayListForRequest.size() != 0) {
                final String[] permissionArray=new String[arrayListForRequest.size()];
                arrayListForRequest.toArray(permissionArray);
                // The "No" button has a null listener, so it only dismisses the dialog and the
                // AppUtils dialog is not opened.
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(host.getActivity()).
                        setMessage(R.string.permission_id).
                        setPositiveButton(R.string.ok, new ProblemReportDialogListener(host, 1)).
                        setNegativeButton(R.string.no, null);
                alertDialog.show();
                granted=0;
            }
        }
        if (granted!=0) {
            AlertDialog nvDialog=AppUtils.createNvDialog(host.getActivity());
            nvDialog.show();
        }
        return true;
    }
}
