/*
 * Shows and edits routing settings: the routing mode, the routing site, wind routing and seven
 * routing profile files (foot, bike, car, boat, canoe, and internal boat and canoe profiles), all
 * kept as preferences. onCreate copies bundled default files into place and seeds missing boat and
 * canoe profile preferences. It then wires the views to listener objects and fills the labels
 * through onSharedPreferenceChanged, which rereads every profile preference and runs again after
 * each activity result. Picking a profile goes through openFilePicker and returns to
 * onActivityResult with request 104, where profileIndex chooses the key to write. loadProfile
 * parses a profile's parameter lines with parseParams and opens a parameter dialog with request
 * 116; the values that dialog returns are stored under a key derived from the hash of the
 * profile's path.
 */
package de.dortetia.aftrack.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;

import app.paths.AppPaths;
import app.elevation.MapAttributeParser;
import app.engine.BRouterHelper;
import app.log.Log2;
import routing.RoutingParam;
import app.settings.RoutingModeListener;
import settings.RoutingPrefsClickListener;
import app.settings.RoutingSiteListener;
import app.track.RouteManager;
import app.files.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Registers itself on the default SharedPreferences in onCreate and unregisters in onDestroy, so
 * the profile labels follow preference changes while the screen exists.
 */
public class RoutingPrefs extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Chooses which profile key onActivityResult writes after the picker returns: 0 foot, 1 bike,
	 * 2 car, 3 boat, 4 canoe, 5 boat_internal, 6 canoe_internal. With any other value, only the
	 * directory is stored for a DirDialog result. Nothing in this class assigns it beyond its
	 * initial 0, so it must be set before openFilePicker is called.
	 */
	public int profileIndex = 0;
	/**
	 * Raw list of RoutingParam parsed by the latest loadProfile call. It is replaced with a new
	 * empty list at the start of each call, so it stays empty when reading fails.
	 */
	public ArrayList params;
	
    /**
     * Parses the profile at pofn (a file path or a content: URI string) and opens a parameter
     * dialog for it with request code 116. With r equal to 0, 1 or 2, the external routing app's
     * dialog is used when BRouterHelper.checkRoutingAppVersion accepts it; any other case uses the
     * internal RoutingParameterDialog. Failures show a short message instead of throwing.
     */
    public static void loadProfile (RoutingPrefs activity, String pofn, int r) 
    {
    	activity.params = new ArrayList();
    	
    	// A string shorter than 9 characters is taken as a profile base name rather than a path.
    	// The picker opens with that name plus a routing mode suffix: "car" with routing_mode 0
    	// gives "car_short", and with any other mode it gives "car_fast".
    	if ((pofn != null) && (pofn.length () < 9)) {
	    	int rm = FileUtils.getInt (activity.getApplicationContext(), "routing_mode", 0);
	    	String suf = rm == 0 ? "short" : "fast";
	    	activity.openFilePicker(pofn+"_"+suf);
	    	// With pofn cleared, no profile is read on this path, and the catch block below skips
	    	// its "cannot open profile" message because pofn is null.
	    	pofn = null;
    	}
    	    	
    	InputStream is = null;
    	try 
    	{
			// content: strings come from the document picker and are opened through the
			// ContentResolver; anything else is treated as a file system path.
			if (pofn.startsWith ("content:")) 
			{
				is = AFTrack.getContext ().getContentResolver ().openInputStream (Uri.parse (pofn));
			} 
			else
			{
				is = new FileInputStream(pofn);
			}

			if (is != null)
	        {
	        	// The parsed list is also stored on the activity, so it is still reachable from
	        	// onActivityResult after the dialog returns.
	        	ArrayList params = activity.params = parseParams(is);
	        	// An empty list, e.g. a profile without any "# %name% |" lines, opens no dialog.
	        	if (params.size() > 0) 
	        	{
	          	    Intent intent = null;

	                if ((r == 0 || r == 1 || r == 2) && BRouterHelper.checkRoutingAppVersion (activity))
	                {
	                	// The external app's dialog is addressed by explicit package and class
	                	// name, so no intent resolution by action takes place.
	                	ComponentName cn = new ComponentName("btools.routingapp" ,"btools.routingapp.RoutingParameterDialog");
	            		intent = new Intent();
	            		intent.setComponent( cn );
	                }
	                else
	                {
	                	intent = new Intent (activity, RoutingParameterDialog.class);
	                }

	    			String profile = null;
	
	        		// A decoded document URI segment can still contain '/', so only the part after
	        		// the last slash is kept as the profile name.
	        		if (pofn.startsWith ("content:"))
	        		{
	        			profile = Uri.parse (pofn).getLastPathSegment ();
	        			if (profile.contains ("/")) profile = profile.substring (profile.lastIndexOf ("/") + 1) ;
	        		}
	        		else
	        		{
	    				File f = new File (pofn);
	    				profile = f.getName ();
	        		}

	        		// Key suffix derived from the whole path or URI string: a hashCode of 255
	        		// gives "XFF", and -1 gives "XFFFFFFFF". onActivityResult uses the same
	        		// suffix, returned as PROFILE_HASH, to save edited values, so a profile
	        		// reached through a different path or URI starts with no stored values.
	        		String profileHash = String.format ("X%X", pofn.hashCode ());
					
					intent.putExtra ("PROFILE", profile);
					intent.putExtra ("PROFILE_HASH", profileHash);
					intent.putExtra ("PARAMS", params);
					// Values saved earlier for this profile, or null when none were stored under
					// its hash.
					intent.putExtra ("PARAMS_VALUES", FileUtils.getString (activity, "brouter_profile_"+profileHash, null));
					// The result comes back to onActivityResult, which handles 116 together with
					// 117.
					activity.startActivityForResult(intent, 116);
	        	} else 
	        	{
	        		Log2.showMessage (AFTrack.getContext (), "no profile data");
	        	}
	        }
    	} 
		catch (Exception e) 
		{
			e.printStackTrace ();
			// The message appears only when a path was given; the short-name branch above has set
			// pofn to null.
			if (pofn != null) Log2.showMessage (AFTrack.getContext (), "cannot open profile");
		} 
    	finally 
    	{
    		// The stream is closed whether parsing succeeded or not; a failing close is only
    		// logged.
    		if (is != null) try { is.close (); } catch (IOException e) { e.printStackTrace (); }
    	}
    	for (RoutingParam param : (ArrayList<RoutingParam>) activity.params)
    	{
    	}
    }
	
    // Reads the "# %name% | ... | ..." parameter lines of a routing profile
    public static ArrayList parseParams(InputStream is) throws IOException
    {
        // Reads with the platform default charset, one line at a time until the end of the stream.
        // The stream is not closed here; the caller closes it.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        ArrayList params = new ArrayList ();

        for (;;)
        {
          String line = br.readLine();
          if (line == null) break;
          // Only lines holding a '#' and at least two '%' characters at different positions are
          // candidates, e.g. "assign avoid_ferries = true # %avoid_ferries% | Avoid ferries |
          // boolean".
          if (line.contains ("#") && line.contains ("%") && (line.lastIndexOf ("%") != line.indexOf ("%")))
          {
        	// Text after the first '#' is the descriptive part, and text before it is the code
        	// part.
        	String comment = line.substring (line.indexOf ("#") + 1);
        	String code = line.substring (0, line.indexOf ("#"));
            Log.d ("AFTrack-Lite", line);
            Log.d ("AFTrack-Lite", comment);
	          try
	          {
	            // The descriptive part is split on '|': fields[0] is the %name% marker, fields[1]
	            // the description and fields[2] the type. A line with fewer fields throws an index
	            // exception, which the catch below turns into a skipped line.
	            String [] fields = comment.split ("\\|");
	            RoutingParam param = new RoutingParam();
                param.name = fields [0].trim ();
                // Drops the first and last characters of the trimmed marker, so "%avoid_ferries%"
                // becomes "avoid_ferries".
                param.name = param.name.substring (1, param.name.length () - 1);

                // This parameter is skipped and never added to the list.
                if (param.name.equals ("turnInstructionMode")) continue;

	            param.description = fields [1].trim ();
	            param.type = fields [2].trim ();
	            
	            // The code part is split on runs of spaces, and tokens[1] must equal the parsed
	            // name, so a comment only counts when it names the variable declared on the same
	            // line. A line that starts with '#' leaves a single empty token and is skipped
	            // through the index exception.
	            String [] tokens = code.trim ().split(" +");
	            if (!tokens [1].equals (param.name)) continue;
	            if (tokens [0].equals ("assign"))
	            {
	            	// Both "assign x = 5" and "assign x 5" yield the value "5"; for keywords other
	            	// than assign, no value is set here.
	            	param.value = tokens [2].equals ("=") ? tokens [3] : tokens [2];
	            }
                params.add (param);
	          }
	          catch (Exception e)
	          {
	        	  e.printStackTrace ();
	          }
          }
        }
        return params;
    }

	/**
	 * Runs before onCreate. When the app's chosen language differs from the device's default
	 * language, the base context is replaced with one built for that language, so this screen's
	 * resources load in it.
	 */
	@Override
	public final void attachBaseContext (Context base)
	{
		String startLanguage = AFTrack_App.getAppLanguage ();
		if (!startLanguage.equals (Locale.getDefault ().getLanguage ()))
		{
			base = MapAttributeParser.getLocaleResources (startLanguage, base);
		}
		super.attachBaseContext (base);
	}
	
	/**
	 * Starts a profile file picker with request code 104; the profile argument is used only as the
	 * start path of the in-app DirDialog.
	 */
	public final void openFilePicker(String profile) {
		
		Intent intent = null;
		
	    // With scoped storage on API 29 or later, the system document picker is used, limited to
	    // text/plain and starting in the profile directory. Otherwise the in-app DirDialog opens
	    // with the format filter "brf", allowing files but not directories.
	    if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= 29)
	    {
		    String [] mimeTypes = {"text/plain"};
		    Uri initialSAFURI = Uri.fromFile (new File (FileUtils.getProfileDir (AFTrack.getContext ())));
	    	intent = new Intent (Intent.ACTION_OPEN_DOCUMENT);
	    	intent.addCategory (Intent.CATEGORY_OPENABLE);
	    	// Lets onActivityResult take a persistable permission on the returned URI.
	    	intent.addFlags (Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
	    	intent.setType (mimeTypes [0]);
	    	intent.putExtra (Intent.EXTRA_MIME_TYPES, mimeTypes);
	    	intent.putExtra (DocumentsContract.EXTRA_INITIAL_URI, initialSAFURI);	    	
	    }
	    else
	    {
	    	intent = new Intent (this, DirDialog.class);
	        intent.putExtra("FORMAT_FILTER", "brf".split (" "));
	    	intent.putExtra ("START_PATH", profile);
	    	intent.putExtra ("CAN_SELECT_DIR", false);
	    	intent.putExtra ("CAN_SELECT_FILE", true);
	    }
	    
		startActivityForResult (intent, 104);
	}
	
    
	/**
	 * Handles three kinds of result. Request 104 stores or resets the profile chosen by
	 * profileIndex; 116 or 117 with RESULT_OK stores edited parameter values; every other result
	 * only refreshes the labels.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 104 && resultCode == RESULT_OK) {

			// RESULT_PATH is present when DirDialog answered; without it, the result is a document
			// picker URI in getData().
			if (intent.hasExtra ("RESULT_PATH"))
			{
				Bundle bundle = intent.getExtras ();
				File file = new File (bundle.getString ("RESULT_PATH"));
				String dir = file.getParent ();
				// The chosen file's directory is remembered in routing_profile_path, in addition
				// to the per-profile absolute path.
				FileUtils.putString (getApplicationContext(), "routing_profile_path", dir);
				
				switch (profileIndex)
				{
					case 0 :
						FileUtils.putString (getApplicationContext(), "routing_profile_foot", file.getAbsolutePath ());
						break;
					case 1 :
						FileUtils.putString (getApplicationContext(), "routing_profile_bike", file.getAbsolutePath ());
						break;
					case 2 :
						FileUtils.putString (getApplicationContext(), "routing_profile_car", file.getAbsolutePath ());
						break;
					case 3 :
						FileUtils.putString (getApplicationContext(), "routing_profile_boat", file.getAbsolutePath ());
						break;
					case 4 :
						FileUtils.putString (getApplicationContext(), "routing_profile_canoe", file.getAbsolutePath ());
						break;
					case 5 :
						FileUtils.putString (getApplicationContext(), "routing_profile_boat_internal", file.getAbsolutePath ());
						break;
					case 6 :
						FileUtils.putString (getApplicationContext(), "routing_profile_canoe_internal", file.getAbsolutePath ());
						break;
				}
			}
			else
			{

			    Uri uri = intent.getData ();
			    // Below API 24, a document URI result stores nothing.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			    {
					DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), uri);

					Objects.toString (df.getUri ());
					df.canRead ();
					df.canWrite ();
		    		intent.getFlags ();

		    		ContentResolver resolver = getContentResolver ();
		    		// Takes a read permission that survives restarts, so the stored content: URI
		    		// can later be opened by loadProfile and named by the label code.
		    		resolver.takePersistableUriPermission (uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					switch (profileIndex)
					{
						case 0 :
							FileUtils.putString (getApplicationContext(), "routing_profile_foot", df.getUri ().toString ());
							break;
						case 1 :
							FileUtils.putString (getApplicationContext(), "routing_profile_bike", df.getUri ().toString ());
							break;
						case 2 :
							FileUtils.putString (getApplicationContext(), "routing_profile_car", df.getUri ().toString ());
							break;
						case 3 :
							FileUtils.putString (getApplicationContext(), "routing_profile_boat", df.getUri ().toString ());
							break;
						case 4 :
							FileUtils.putString (getApplicationContext(), "routing_profile_canoe", df.getUri ().toString ());
							break;
						case 5 :
							FileUtils.putString (getApplicationContext(), "routing_profile_boat_internal", df.getUri ().toString ());
							break;
						case 6 :
							FileUtils.putString (getApplicationContext(), "routing_profile_canoe_internal", df.getUri ().toString ());
							break;
					}
			    }
			}
		} 
		else 
		if (requestCode == 104 && resultCode == RESULT_CANCELED) {
			// On cancel, the profile is reset: foot, bike and car are cleared to null, which the
			// labels show as "BRouter default". Boat, canoe and the two internal profiles go back
			// to their bundled files.
			switch (profileIndex)
			{
				case 0 :
					FileUtils.putString (getApplicationContext(), "routing_profile_foot", null);
					break;
				case 1 :
					FileUtils.putString (getApplicationContext(), "routing_profile_bike", null);
					break;
				case 2 :
					FileUtils.putString (getApplicationContext(), "routing_profile_car", null);
					break;
				case 3 :
					FileUtils.putString (getApplicationContext(), "routing_profile_boat", AppPaths.profilesDir+"waterway_nomod.brf");
					break;
				case 4 :
					FileUtils.putString (getApplicationContext(), "routing_profile_canoe", AppPaths.profilesDir+"river_canoe_nomod.brf");
					break;
				case 5 :
					FileUtils.putString (getApplicationContext(), "routing_profile_boat_internal", AppPaths.boatProfile);
					break;
				case 6 :
					FileUtils.putString (getApplicationContext(), "routing_profile_canoe_internal", AppPaths.canoeProfile);
					break;
			}		
		}
		else
		if (requestCode == 116 || requestCode == 117) {
			// Any other result code for 116 or 117 leaves the stored values untouched.
			if (resultCode == Activity.RESULT_OK)
			{
				if (intent != null) intent.hasExtra ("PARAMS");

				ArrayList params = this.params;
				
				if (params != null)
				{
					for (RoutingParam p : (ArrayList <RoutingParam>) params)
					{
					}
				}

				String profile_values = null;

				// PARAMS_VALUES, PROFILE and PROFILE_HASH are read from the returned intent, and
				// each stays null when its extra is missing.
				if ((intent != null) && intent.hasExtra ("PARAMS_VALUES"))
				{
					Bundle bundle = intent.getExtras ();
					profile_values = bundle.getString ("PARAMS_VALUES", "");
				}

				String profile = null;

				if ((intent != null) && intent.hasExtra ("PROFILE"))
				{
					Bundle bundle = intent.getExtras ();
					profile = bundle.getString ("PROFILE", "");
				}

				String profileHash = null;
				if ((intent != null) && intent.hasExtra ("PROFILE_HASH"))
				{
					Bundle bundle = intent.getExtras ();
					profileHash = bundle.getString ("PROFILE_HASH", "");
				}

				// Values are keyed by the hash that loadProfile sent out, matching its
				// PARAMS_VALUES lookup; a missing PARAMS_VALUES extra stores null under that key.
				if (profileHash != null)
				{
					FileUtils.putString (this, "brouter_profile_"+profileHash, profile_values);
				}
			}
		}
		
		// Labels are refreshed after every result, whatever the request or result code.
		onSharedPreferenceChanged (null, null);
	}
    
	/**
	 * Prepares the default files and preferences before any view is wired, then connects the views
	 * and fills them from the stored settings.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		setContentView (R.layout.dialog_routing);

		BRouterHelper.checkRoutingAppVersion (this);
				
		// Each bundled profile is copied only when its file is missing, so an existing copy is not
		// overwritten, and its preference is seeded only when it reads null, so a stored choice
		// stays.
		File rp_file = new File  (AppPaths.brouterDir+"profiles2/waterway_nomod.brf");
		if (!rp_file.exists ())
		{
			FileUtils.copyDefaultFile (this, rp_file);
		}
		String rp = FileUtils.getString (getApplicationContext(), "routing_profile_boat", null);
		if (rp == null) FileUtils.putString (getApplicationContext(), "routing_profile_boat", rp_file.getAbsolutePath ());
    
		rp_file = new File  (AppPaths.brouterDir+"profiles2/river_canoe_nomod.brf");
		if (!rp_file.exists ())
		{
			FileUtils.copyDefaultFile (this, rp_file);
		}
		rp = FileUtils.getString (getApplicationContext(), "routing_profile_canoe", null);
		if (rp == null) FileUtils.putString (getApplicationContext(), "routing_profile_canoe", rp_file.getAbsolutePath ());
    
		rp_file = new File  (AppPaths.boatProfile);
		if (!rp_file.exists ())
		{
			FileUtils.copyDefaultFile (this, rp_file);
		}
		rp = FileUtils.getString (getApplicationContext(), "routing_profile_boat_internal", null);
		if (rp == null) FileUtils.putString (getApplicationContext(), "routing_profile_boat_internal", rp_file.getAbsolutePath ());
    
		rp_file = new File  (AppPaths.canoeProfile);
		if (!rp_file.exists ())
		{
			FileUtils.copyDefaultFile (this, rp_file);
		}
		rp = FileUtils.getString (getApplicationContext(), "routing_profile_canoe_internal", null);
		if (rp == null) FileUtils.putString (getApplicationContext(), "routing_profile_canoe_internal", rp_file.getAbsolutePath ());


		// The same copy-if-missing rule applies to lookups.dat and serverconfig.txt; the modes
		// directory is created, and mkdirs does nothing when it already exists.
		File lookup_file = new File  (AppPaths.brouterDir+"profiles2/lookups.dat");
		if (!lookup_file.exists ())
		{
	    	FileUtils.copyDefaultFile (this, lookup_file);
		}

		File modes_dir = new File (AppPaths.brouterDir+"modes/");
		modes_dir.mkdirs ();
		
		File server_file = new File  (AppPaths.brouterDir+"segments4/serverconfig.txt");
		if (!server_file.exists ())
		{
 	    	FileUtils.copyDefaultFile (this, server_file);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
		// Paired with the unregister call in onDestroy.
		pref.registerOnSharedPreferenceChangeListener (this);
		
		setTitle (R.string.routing_title);
		
		RadioGroup rm = (RadioGroup)findViewById (R.id.radioGroupMode);
		
		// routing_mode 0 checks the short button and 1 the fast one; other values leave the group
		// unchecked. The listener is attached after this, so restoring the stored mode does not
		// fire it.
		int mode = FileUtils.getInt (getApplicationContext(), "routing_mode", 0);
		switch (mode)
		{
			case 0 : rm.check (R.id.routingshort); break;
			case 1 : rm.check (R.id.routingfast); break;
		}
		
		rm.setOnCheckedChangeListener (new RoutingModeListener (this));

		CheckedTextView rs_b = (CheckedTextView)findViewById (R.id.brouter);
		CheckedTextView rs_i = (CheckedTextView)findViewById (R.id.brouter_internal);
		CheckedTextView rs_o = (CheckedTextView)findViewById (R.id.brouter_online);
		CheckedTextView rs_s = (CheckedTextView)findViewById (R.id.osrm_online);

		// Each site listener receives all four site views, and its last argument is the site
		// number 0 to 3 that matches routing_site.
		rs_b.setOnClickListener (new RoutingSiteListener (this, rs_b, rs_i, rs_o, rs_s, 0));
		rs_i.setOnClickListener (new RoutingSiteListener (this, rs_i, rs_b, rs_o, rs_s, 1));
		rs_o.setOnClickListener (new RoutingSiteListener (this, rs_b, rs_i, rs_o, rs_s, 2));
		rs_s.setOnClickListener (new RoutingSiteListener (this, rs_b, rs_i, rs_o, rs_s, 3));
		
		// The default of -1 leaves all four site views unchecked.
		int site  = FileUtils.getInt (getApplicationContext(), "routing_site", -1);

		switch (site)
		{
			case 0 : rs_b.setChecked (true); break;
			case 1 : rs_i.setChecked (true); break;
			case 2 : rs_o.setChecked (true); break;
			case 3 : rs_s.setChecked (true); break;
		}

		TextView tf = (TextView)findViewById (R.id.txtfoot);
		TextView tb = (TextView)findViewById (R.id.txtbike);
		TextView tc = (TextView)findViewById (R.id.txtcar);
		TextView tw = (TextView)findViewById (R.id.txtboat);
		TextView tv = (TextView)findViewById (R.id.txtcanoe);
		TextView ti = (TextView)findViewById (R.id.txtboatinternal);
		TextView tt = (TextView)findViewById (R.id.txtcanoeinternal);
		
		// Action codes 0 to 17 are each used once across the seven labels, the seven edit icons,
		// the settings text and the three image buttons; each view passes its own code to
		// RoutingPrefsClickListener.
		tf.setOnClickListener (new RoutingPrefsClickListener (this, 14));
		tb.setOnClickListener (new RoutingPrefsClickListener (this, 15));
		tc.setOnClickListener (new RoutingPrefsClickListener (this, 16));
		tw.setOnClickListener (new RoutingPrefsClickListener (this, 17));
		tv.setOnClickListener (new RoutingPrefsClickListener (this, 0));
		ti.setOnClickListener (new RoutingPrefsClickListener (this, 1));
		tt.setOnClickListener (new RoutingPrefsClickListener (this, 2));
		
        ImageView ef = (ImageView)findViewById (R.id.editfoot);
        ImageView eb = (ImageView)findViewById (R.id.editbike);
        ImageView ec = (ImageView)findViewById (R.id.editcar);
        ImageView ew = (ImageView)findViewById (R.id.editboat);
        ImageView ev = (ImageView)findViewById (R.id.editcanoe);
        ImageView ei = (ImageView)findViewById (R.id.editboatinternal);
        ImageView et = (ImageView)findViewById (R.id.editcanoeinternal);
		
		ef.setOnClickListener (new RoutingPrefsClickListener (this, 3));
		eb.setOnClickListener (new RoutingPrefsClickListener (this, 4));
		ec.setOnClickListener (new RoutingPrefsClickListener (this, 5));
		ew.setOnClickListener (new RoutingPrefsClickListener (this, 6));
		ev.setOnClickListener (new RoutingPrefsClickListener (this, 7));
		ei.setOnClickListener (new RoutingPrefsClickListener (this, 8));
		et.setOnClickListener (new RoutingPrefsClickListener (this, 9));
		
		// Fills the seven profile labels and the edit icon visibility from the stored preferences;
		// both arguments are ignored.
		onSharedPreferenceChanged (null, null);
		
		TextView tr = (TextView)findViewById (R.id.tvRoutingSettings);
		tr.setOnClickListener (new RoutingPrefsClickListener (this, 10));

		CheckBox crb = (CheckBox)findViewById (R.id.cbWindRouting);		
		crb.setChecked (FileUtils.getBoolean (getApplicationContext (), "windrouting", false));
		// The checkbox writes windrouting straight to the default SharedPreferences with apply(),
		// which saves asynchronously.
		crb.setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) 
			{
				boolean crb = ((CheckBox)v).isChecked ();
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ()).edit ();
		    	edit.putBoolean ("windrouting", crb);
		    	edit.apply ();
			}
		});
		
        ImageView wi = (ImageView)findViewById (R.id.wind);
        
        wi.setOnClickListener (new RoutingPrefsClickListener (this, 11));

        ImageView dl = (ImageView)findViewById (R.id.download);
        
        dl.setOnClickListener (new RoutingPrefsClickListener (this, 12));

        ImageView bd = (ImageView)findViewById (R.id.brouterdownload);

        bd.setOnClickListener (new RoutingPrefsClickListener (this, 13));
	}

	@Override
	protected void onDestroy ()
	{
		// Undoes the registration made in onCreate before the activity is torn down.
		PreferenceManager.getDefaultSharedPreferences (getApplicationContext()).unregisterOnSharedPreferenceChangeListener (this);
		super.onDestroy ();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		TextView tf = (TextView)findViewById (R.id.txtfoot);
		TextView tb = (TextView)findViewById (R.id.txtbike);
		TextView tc = (TextView)findViewById (R.id.txtcar);
		TextView tw = (TextView)findViewById (R.id.txtboat);
		TextView tv = (TextView)findViewById (R.id.txtcanoe);
		TextView ti = (TextView)findViewById (R.id.txtboatinternal);
		TextView tt = (TextView)findViewById (R.id.txtcanoeinternal);
        ImageView ef = (ImageView)findViewById (R.id.editfoot);
        ImageView eb = (ImageView)findViewById (R.id.editbike);
        ImageView ec = (ImageView)findViewById (R.id.editcar);
        ImageView ew = (ImageView)findViewById (R.id.editboat);
        ImageView ev = (ImageView)findViewById (R.id.editcanoe);
        ImageView ei = (ImageView)findViewById (R.id.editboatinternal);
        ImageView et = (ImageView)findViewById (R.id.editcanoeinternal);
		
		// One try block covers all seven entries, so an exception on one entry stops the update of
		// every entry after it.
		try
		{
			String file = FileUtils.getString (getApplicationContext(), "routing_profile_foot", null);
			String t = "BRouter default";
			// A stored path or URI shows its file name and the edit icon; null shows "BRouter
			// default" and hides the icon.
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				// content: URIs get their display name from DocumentFile and plain paths from
				// File.getName, e.g. "/x/profiles/car_fast.brf" shows "car_fast.brf".
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				ef.setVisibility (View.VISIBLE);
			}
			else
			{
				ef.setVisibility (View.GONE);
			}
			tf.setText (t);

			// The same steps follow for bike, car, boat and canoe, each with its own key, label
			// and edit icon.
			file = FileUtils.getString (getApplicationContext(), "routing_profile_bike", null);
			t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				eb.setVisibility (View.VISIBLE);
			}
			else
			{
				eb.setVisibility (View.GONE);
			}
			tb.setText (t);

			file = FileUtils.getString (getApplicationContext(), "routing_profile_car", null);
			t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				ec.setVisibility (View.VISIBLE);
			}
			else
			{
				ec.setVisibility (View.GONE);
			}
			tc.setText (t);

			file = FileUtils.getString (getApplicationContext(), "routing_profile_boat", null);
            t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				ew.setVisibility (View.VISIBLE);
			}
			else
			{
				ew.setVisibility (View.GONE);
			}
			tw.setText (t);
			
			file = FileUtils.getString (getApplicationContext(), "routing_profile_canoe", null);
			t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				ev.setVisibility (View.VISIBLE);
			}
			else
			{
				ev.setVisibility (View.GONE);
			}
			tv.setText (t);

			// The same steps apply to the internal boat profile; the two internal profiles keep
			// their icon state in the savedIndex check below.
			file = FileUtils.getString (getApplicationContext(), "routing_profile_boat_internal", null);
			t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				ei.setVisibility (View.VISIBLE);
			}
			else
			{
				ei.setVisibility (View.GONE);
			}
			ti.setText (t);


			file = FileUtils.getString (getApplicationContext(), "routing_profile_canoe_internal", null);
			t = "BRouter default";
			if (file != null)
			{
				
				int p = file.lastIndexOf (".");
				String fn = file.substring (0, p);
				String fe = file.substring (p+1);
				if (file.startsWith ("content:"))
				{
		    	    DocumentFile df = DocumentFile.fromSingleUri (AFTrack.getContext (), Uri.parse (file));
				    file = df.getName ();
				}
				else
				{
					File f = new File (file);
					file = f.getName ();
				}
				t = file;
				et.setVisibility (View.VISIBLE);
			}
			else
			{
				et.setVisibility (View.GONE);
			}
			tt.setText (t);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		// When RouteManager.savedIndex is below 48, the foot, bike, car, boat and canoe edit icons
		// are hidden whatever was set above, while the two internal profiles keep theirs.
		if (RouteManager.savedIndex < 48)
		{
			ec.setVisibility (View.GONE);
			eb.setVisibility (View.GONE);
			ef.setVisibility (View.GONE);
			ew.setVisibility (View.GONE);
			ev.setVisibility (View.GONE);
		}
	}
}
