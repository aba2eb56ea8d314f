/*
 * Gate activity that checks storage and location permissions, then starts AFTrack with the action,
 * data and extras of the intent it received, and finishes itself. On API 23 and up, a missing
 * location permission triggers a runtime request and defers the launch to
 * onRequestPermissionsResult. In every other case AFTrack starts straight from onCreate.
 * attachBaseContext wraps the context for the app language before anything else runs.
 */
package de.dortetia.aftrack.sailtimer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.elevation.MapAttributeParser;

import app.ui2.PermissionHelper;

import java.util.ArrayList;

/**
 * Checks the needed permissions and then starts AFTrack with the incoming intent
 * 
 */
public class AFTrack_sailtimer extends Activity {

  @Override
  public final void attachBaseContext(Context base) {
    // getLocaleResources receives AFTrack_App.getAppLanguage() and the base context, and whatever
    // it returns becomes this activity's base context, so every resource lookup goes through it.
    super.attachBaseContext(MapAttributeParser.getLocaleResources(AFTrack_App.getAppLanguage(), base));
  }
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
      // From API 33 the storage check is skipped and counted as granted, so only location can end
      // up in the request.
      if (version >= 33 )
        writePermission = PackageManager.PERMISSION_GRANTED;
      int locationPermission = PermissionHelper.checkLocationPermission(this);
      ArrayList<String> permissions = new ArrayList<String>();

      // A missing storage permission is only added to the list. On its own it triggers no request
      // and does not hold back the launch.
      if (writePermission != PackageManager.PERMISSION_GRANTED)
      {
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      // only a missing location permission holds the start back
      if (locationPermission != PackageManager.PERMISSION_GRANTED)
      {
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permission = false;
        if (permissions.size() != 0)
          PermissionHelper.requestPermissions(this, permissions.toArray(new String[permissions.size()]));
      }
    }
    if (permission)
    {
      Intent aftrack_I = new Intent(this, AFTrack.class);
      Intent intent_I = getIntent();
      String strAction = intent_I.getAction();
      String strData = intent_I.getDataString();
      Bundle bundle = intent_I.getExtras();

      // Set action and data from intent
      aftrack_I.setAction(strAction);
      // Data is copied only when present, while the action is copied even when it is null.
      if (strData != null) {
        aftrack_I.setData(intent_I.getData());
      }
      // set the bundle to point to the extras from the intent
      if (bundle != null) {
        aftrack_I.putExtras(bundle);
      }
      startActivity(aftrack_I);
      // finish() drops this activity, so back navigation does not return to it.
      finish();
    }
  }

  @Override
  public final void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    if (requestCode == 100)
    {

      // Because && binds tighter than ||, this accepts either two results that are both granted or
      // a single granted result. Example: storage and location both requested with storage denied
      // gives {DENIED, GRANTED}, which falls through to the toast.
      if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)&& (grantResults[1] == PackageManager.PERMISSION_GRANTED) ||
              (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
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
      }
      else
      {
        Toast.makeText(this, R.string.permission_write, Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK, null);
      }
      finish();
    }
  }
}
