/*
 * Stricter version of the permission gate in AFTrack_sailtimer. On API 23 and up, a missing
 * storage or location permission each holds back the launch and is requested. The incoming action,
 * data and extras reach AFTrack only after every requested permission is granted, and no language
 * context is attached.
 */
package de.dortetia.aftrack.test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.ui2.PermissionHelper;

import java.util.ArrayList;

/**
 * Checks the needed permissions and then starts AFTrack with the incoming intent
 * 
 */
public class AFTrack_test extends Activity {

	@TargetApi(23)
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int version = Build.VERSION.SDK_INT;
	  boolean permission = true;
	  if (version >= 23) 
	  {
	  	// check permissions
	    int writePermission = PermissionHelper.checkStoragePermission(this);
	    // From API 33 storage counts as granted, so only location can end up in the request.
	    if (version >= 33 )
	      writePermission = PackageManager.PERMISSION_GRANTED;
	  	int locationPermission = PermissionHelper.checkLocationPermission(this);
	  	ArrayList<String> permissions = new ArrayList<String>();
		// Each missing permission both joins the request and blocks the immediate launch. Example:
		// on API 30 with neither granted, {WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION} is
		// requested and permission stays false.
		if (writePermission != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permission = false;
		}
		if (locationPermission != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			permission = false;
		}
		if (permissions.size() != 0)
			PermissionHelper.requestPermissions(this, permissions.toArray(new String[permissions.size()]));
	  }
		// Below API 23, or with everything granted, AFTrack starts right away and this activity
		// finishes.
		if (permission)
		{
	        Intent aftrack_I = new Intent(this, AFTrack.class);
	        Intent intent_I = getIntent();
	        String strAction = intent_I.getAction();
	        String strData = intent_I.getDataString();
	        Bundle bundle = intent_I.getExtras();
	        
	        // Set action and data from intent
	        aftrack_I.setAction(strAction);
	        if (strData != null) {
	            aftrack_I.setData(intent_I.getData());
	        }
	        // set the bundle to point to the extras from the intent
	        if (bundle != null) {
	            aftrack_I.putExtras(bundle);
	        }
	        startActivity(aftrack_I);
	        finish();
		}
	}
	
    @Override
    public final void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
      Intent aftrack_I = new Intent(this, AFTrack.class);
	    // Any other request code ends the activity with RESULT_OK and no launch.
	    if (requestCode != 100)
      {
        setResult(Activity.RESULT_OK, null);
        finish();
        return;
      }

      // Because && binds tighter than ||, this accepts two results that are both granted or one
      // granted result. A single denial among two results leads to the toast.
      if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)&& (grantResults[1] == PackageManager.PERMISSION_GRANTED) ||
             (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
      {
        Intent intent_I = getIntent();
        String strAction = intent_I.getAction();
        String strData = intent_I.getDataString();
        Bundle bundle = intent_I.getExtras();

        // Set action and data from intent
        aftrack_I.setAction(strAction);
        if (strData != null) {
          aftrack_I.setData(intent_I.getData());
        }
        // set the bundle to point to the extras from the intent
        if (bundle != null) {
          aftrack_I.putExtras(bundle);
        }
        startActivity(aftrack_I);
      }
      else
      {
        Toast.makeText(this, R.string.permission_write, Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK, null);
      }
      // The activity closes either way, whether or not AFTrack was started.
      finish();
    }
}
