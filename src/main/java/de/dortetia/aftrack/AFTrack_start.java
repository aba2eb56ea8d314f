/*
 * Launch activity that first ensures storage and fine location permissions, then shows a
 * non-cancelable dialog whose buttons depend on whether a second package can be opened as a
 * context. Permission requests are asynchronous: checkAndRequestPermissions fires request code 100
 * and the answer arrives in onRequestPermissionsResult. That method either forwards the launching
 * intent to the main activity or to MigrationActivity, or shows a denial toast, and finishes in
 * both cases.
 */
package de.dortetia.aftrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.dortetia.aftrack.display.MigrationActivity;
import de.dortetia.aftrack.lite.R;

import app.ui.StartDialogClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.files.FileUtils;

import app.paths.AppPaths;

/**
 * Start part of the application. Used to ask for the mandatory permissions "Read / Write to Disk" and "Location"
 */
public class AFTrack_start extends Activity {

	/*
	 * check and request the write ext. storage and fine location permissions
	 */
	public static boolean checkAndRequestPermissions ( final de.dortetia.aftrack.AFTrack_start afTrack_start ) {		
		// Below API 23 permissions are granted at install time, so the method returns true without
		// asking.
		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int writePermission = ContextCompat.checkSelfPermission ( afTrack_start ,
					Manifest.permission.WRITE_EXTERNAL_STORAGE );
	        final int accessPermission = ContextCompat.checkSelfPermission ( afTrack_start ,
					 Manifest.permission.ACCESS_FINE_LOCATION );

	        // From API 33 the storage permission is treated as granted, so only fine location can
	        // end up requested.
	        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				writePermission = PackageManager.PERMISSION_GRANTED;
			} 
			final List<String> listPermissionsNeeded = new ArrayList<> ();

			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if ( accessPermission != PackageManager.PERMISSION_GRANTED ) {
				listPermissionsNeeded.add ( Manifest.permission.ACCESS_FINE_LOCATION );
			}
			// Returns false right after starting the request; the caller must wait for
			// onRequestPermissionsResult rather than proceed.
			if ( !listPermissionsNeeded.isEmpty ( ) ) {
				final String[] needed = listPermissionsNeeded.toArray ( new String[listPermissionsNeeded.size ( ) ]);
				ActivityCompat.shouldShowRequestPermissionRationale ( afTrack_start , Manifest.permission.WRITE_EXTERNAL_STORAGE);

				Arrays.toString ( needed );
				// Request code 100 is the only case onRequestPermissionsResult handles; other
				// codes fall through its switch and do nothing.
				ActivityCompat.requestPermissions ( afTrack_start, needed, 100 );
				return ( false );
			}
		}
		return ( true );        
	}

	@Override
	public final void onActivityResult ( final int requestCode , final int resultCode , final Intent data ) {
		// Any returned activity result ends this activity with RESULT_OK and no data.
		setResult ( Activity.RESULT_OK , null );
		finish ( );	 	
	}

	/*------------------------------------------------------------------------------------------
	 * activity override
	 */
	@Override
	public final void onCreate ( final Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );

		if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
			AppPaths.prepareDirectories ( );
		}
		Context AFTE_context = null;

		// createPackageContext throws NameNotFoundException when that package is absent, leaving
		// the context null, which selects the first dialog variant.
		try {
		  AFTE_context = getApplicationContext ( )
		   .createPackageContext ( "de.sampledev.aftrack" , Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY );	
		} catch (PackageManager.NameNotFoundException e) {
		}  
		/*
		 * lite version dialog: offer the full version, or its deletion when the full version is installed
		 */
		final AlertDialog.Builder builder = new AlertDialog.Builder ( this );
	    builder.setTitle ( "AFTrack - Lite" );
	    builder.setIcon ( R.drawable.icon );
		
	    // Not cancelable, so the dialog can only close through one of its two buttons.
	    builder.setCancelable ( false );

		// The integer passed to StartDialogClickListener tells the buttons apart: 0 and 1 when the
		// package is missing, 2 and 3 when it is present.
		if ( AFTE_context== null ) {
	    	builder.setMessage ( R.string.app_lite );
			builder.setPositiveButton ( R.string.app_buy,  new StartDialogClickListener  ( this , 0 ) );
			builder.setNegativeButton ( R.string.app_later,  new StartDialogClickListener  ( this , 1 ) );
		} else {
	    	builder.setMessage ( R.string.app_lite_delete );    	
			builder.setPositiveButton ( R.string.app_delete,  new StartDialogClickListener  ( this , 2 ) );
			builder.setNegativeButton ( R.string.app_start,  new StartDialogClickListener  ( this , 3 ) );
		};
		final Dialog dialog = builder.create ( );
	    dialog.show ( );
	}
	    
	@Override  
	public final void onDestroy ( ) {
		super.onDestroy ( );
	
		setResult ( Activity.RESULT_OK , null );
 	}

	@Override
	public final void onRestart( ) {
		super.onRestart ( );
	}

	@Override
	public final void onStop ( ) {
		super.onStop ( );
	}

	/*-------------------------------------------------------------------------------------------------
	 * permission handling 
	 */
	@Override
	public final void onRequestPermissionsResult ( final int requestCode, final String[] permissions, final int[] grantResult) {	
		boolean storagePermit = true;
		boolean accessPermit = true;

		Arrays.toString ( permissions );
		Arrays.toString ( grantResult );
			
		switch ( requestCode ) {
		case 100 :
		{	
			// Records storage and location denials by permission name, so the result order does
			// not matter.
			for ( int i = 0; i < grantResult.length; i++ ) {
			    final String permission = permissions [ i ];
			    final int result = grantResult [ i ];

			    if (permission.equals ( Manifest.permission.WRITE_EXTERNAL_STORAGE ) 
			    &&	grantResult [ i ] != PackageManager.PERMISSION_GRANTED
			    ) {
			    	storagePermit = false;
			    }
			    else {
				    if (permissions [ i ] .equals ( Manifest.permission.ACCESS_FINE_LOCATION ) 
				    &&	grantResult [ i ] != PackageManager.PERMISSION_GRANTED
				    ) {
					    	accessPermit = false;
			    	}
			    }
			    if (permissions [ i ] .equals ( Manifest.permission.ACCESS_BACKGROUND_LOCATION ) 
				 &&	grantResult [ i ] == PackageManager.PERMISSION_GRANTED
				 ) {  
					    final String trackName = AFTrack.currentTrackName;
					}
			}
			// Success needs every result granted for one or two results, but only the first two
			// for three results. An empty array, as from a cancelled request, takes the denial
			// branch.
			if ( ( grantResult.length == 3             	
			   && grantResult [ 0 ] == PackageManager.PERMISSION_GRANTED
			   && grantResult [ 1 ] == PackageManager.PERMISSION_GRANTED
			  )
			  || ( grantResult.length == 2 
			  && grantResult [ 0 ] == PackageManager.PERMISSION_GRANTED
			  && grantResult [ 1 ] == PackageManager.PERMISSION_GRANTED
			  )
			  || ( grantResult.length == 1
		      && grantResult [ 0 ] == PackageManager.PERMISSION_GRANTED
		      ) 
			) {
				final Intent i = new Intent ( this, AFTrack.class );

				// The launching intent's action, data and extras are copied so the main activity
				// sees what started this one.
				final Intent startIntent = getIntent();
				final String action = startIntent.getAction ( );
				final String data = startIntent.getDataString ( );
				final Bundle extras =  startIntent.getExtras ( );

				i.setAction ( action );
				if ( data != null ) i.setData ( startIntent.getData ( ) );
				if ( extras != null ) i.putExtras ( extras ); 

				final File root = new File ( AppPaths.DATA_DIRECTORY );
				if ( root.exists ( ) ) {
					// Redirects to MigrationActivity only when the data directory exists,
					// FileUtils.freeSpace reports under 10 and the device runs exactly API 29.
					if (( FileUtils.freeSpace( AFTrack.getInstance ( ) ) < 10 ) 
					&&  (android.os.Build.VERSION.SDK_INT == 29)
					) {
						AppPaths.prepareDirectories ( );
						i.setClass ( this, MigrationActivity.class );
					}
				}      
				startActivity ( i );
			}
			else {
			//  not all needed permission granted
				if ( !accessPermit ) {
		   			Toast.makeText ( this, R.string.permission_position,  Toast.LENGTH_LONG ) .show ( );
				}
				else {
				  if ( !storagePermit ) {
		   			  Toast.makeText ( this, R.string.permission_write,  Toast.LENGTH_LONG ).show( );
				  }
				}
				setResult ( Activity.RESULT_OK , null );
			}
			// Finishes in both branches, so this activity does not stay behind the next one.
			finish ( );
			return;
		}
		}
	}	
}
