/*
 * Handles the buttons of the start dialogs of AFTrack_start, with one behaviour per type: open a
 * store page, continue into the main AFTrack activity, or ask the system to uninstall a package.
 * Continuing requires the permission check to pass, and it may send the user to MigrationActivity
 * instead when an old database file exists, the stored data version is below 10 and the device
 * runs API level 29. Types 0 and 2 always finish the start activity. The continue paths finish it
 * only after starting the next one.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_start;
import de.dortetia.aftrack.display.MigrationActivity;

import java.io.File;

import app.paths.AppPaths;
import app.files.FileUtils;

public final class StartDialogClickListener implements DialogInterface.OnClickListener
{
	public final int type;
	public final AFTrack_start activity;
		
	public StartDialogClickListener(final AFTrack_start activity, final int type)
	{
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch(this.type)
		{
		case 0:
			Intent i1 = new Intent(Intent.ACTION_VIEW);
			i1.setData(Uri.parse("market://details?id=com.example.tracker"));
			try {
				this.activity.startActivity(i1);
			} catch (ActivityNotFoundException e) {
				// no store app installed; nothing to open
			}
			// The start activity finishes even when no store app could be opened.
			this.activity.finish();
			break;
		case 1:
			dialog.cancel();
	        // If the check returns false, nothing is started and the start activity stays open
	        // behind the closed dialog.
	        if (AFTrack_start.checkAndRequestPermissions(this.activity))
			{
	            Intent intent = new Intent(this.activity, AFTrack.class);
	            Intent intent2 = this.activity.getIntent();
	            String action = intent2.getAction();
	            String dataString = intent2.getDataString();
	            Bundle extras = intent2.getExtras();
	            // The action is copied even when null, while data is copied only when the
	            // launching intent has some.
	            intent.setAction(action);
	            if (dataString != null)
	            {
	                intent.setData(intent2.getData());
	            }
	            if (extras != null) {
	                intent.putExtras(extras);
	            }
	            final File oldDbPath2 = new File(AppPaths.oldDbPath);
	            // All three must hold for migration: the old file exists, the data version is
	            // under 10, and the API level is exactly 29.
	            if (oldDbPath2.exists() && FileUtils.getDataVersion(AFTrack.getAppContext()) < 10 && Build.VERSION.SDK_INT == 29) {
	                intent.setClass(this.activity, MigrationActivity.class);
	            }
	            this.activity.startActivity(intent);
	            this.activity.finish();
	        }
			break;
		case 2:
            // The DELETE action with a package: URI asks the system to uninstall that package,
            // after which the start activity finishes.
            final Uri uri = Uri.parse("package:" + "com.example.tracker.lite");
			this.activity.startActivity(new Intent("android.intent.action.DELETE", uri));
			this.activity.finish();
			break;
		default:
			dialog.cancel();
	        if (AFTrack_start.checkAndRequestPermissions(this.activity))
			{
	            Intent intent = new Intent(this.activity, AFTrack.class);
	            Intent intent2 = this.activity.getIntent();
	            String action = intent2.getAction();
	            String dataString = intent2.getDataString();
	            Bundle extras = intent2.getExtras();
	            final File oldDbPath2 = new File(AppPaths.oldDbPath);
	            final File newDbPath2 = new File(AppPaths.newDbPath);
	            // Unlike type 1, migration here also requires the new database file to be absent.
	            // The started intent carries no action, data or extras from the launching one.
	            if (oldDbPath2.exists() && !newDbPath2.exists() && FileUtils.getDataVersion(AFTrack.getAppContext()) < 10 && Build.VERSION.SDK_INT == 29) {
	                intent.setClass(this.activity, MigrationActivity.class);
	            }
	            this.activity.startActivity(intent);
	            this.activity.finish();
	        }
			break;
		}
	}

}
