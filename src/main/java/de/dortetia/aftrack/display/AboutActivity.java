/*
 * Shows the bundled manual in a WebView and collects diagnostics for support. The activity chooses
 * a German or default manual page by locale and adjusts its base context's language before it is
 * created. The static helpers are meant to run in turn: writeDiagnostics logs device, memory and
 * build data and dumps logcat into logDir, createLogArchive zips the log files there plus any
 * readable files under /data/anr into a new archive, and sendErrorReport offers a file by mail
 * through a chooser. logDir is the shared state: onCreate and writeDiagnostics set it, while
 * createLogArchive only reads it, so one of them must run first.
 */
package de.dortetia.aftrack.display;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.paths.AppPaths;
import app.elevation.MapAttributeParser;
import app.log.Log2;
import app.ui.ActionWebViewClient;
import app.ui2.FileModeFilter;

/**
 * AboutActivity
 * about & send log
 *
 */


@SuppressWarnings("unused")
public class AboutActivity extends Activity {
	private final static String TAG = "AFTrack-Lite";

	private static String lineSep = System.getProperty("line.separator");
	/**
	 * Shared log directory for all static helpers; file names are appended to it directly, so the
	 * value must end with a path separator.
	 */
	public static String logDir;
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	
		// Set here so a later createLogArchive call from this screen finds a directory without
		// calling writeDiagnostics.
		logDir = AppPaths.useExternalStorage ?  AppPaths.externalLogDir : AppPaths.internalLogDir;
        
		WebView mWebView = (WebView) findViewById(R.id.main);
	     
    	WebSettings webSettings = mWebView.getSettings();                    
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new ActionWebViewClient(1,this));
     
        Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only a German language code selects the German manual; every other language gets the
        // default index page.
        if( language.equalsIgnoreCase("de"))
        	mWebView.loadUrl("file:///android_asset/manual_de/index_de.html");
        else
        	mWebView.loadUrl("file:///android_asset/manual/index.html");
    }
    
	

    @Override
    public final void onResume() {
		super.onResume();
    
    }

	@Override
	public final void attachBaseContext(Context base) {
		String oldLanguage = AFTrack_App.getAppLanguage();                      
		Context context = base;
		// When the stored app language differs from the system default, the activity runs on the
		// context returned by MapAttributeParser.getLocaleResources for that language; otherwise
		// the base context is used unchanged.
		if( ! oldLanguage.equals(Locale.getDefault().getLanguage()))  {                   // if changed language
			context = MapAttributeParser.getLocaleResources(
					oldLanguage,base);
		}	
		super.attachBaseContext(context);
	}	
	
	/**
	 * --------------------------------------------------------------------------------
	 * action menu selected
	 */
	@Override
		
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
	    // The action bar's up arrow behaves like the back key and closes this screen.
	    if (id == android.R.id.home)  {
			onBackPressed();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * logs device information and writes the logcat output to log.txt in the log directory
	 * @return true if logcat finished successfully
	 */
	public static boolean writeDiagnostics(Context context) {
		// Recomputed here because this helper can be called without onCreate having run.
		logDir = AppPaths.useExternalStorage ?  AppPaths.externalLogDir : AppPaths.internalLogDir;  
		Display display;
		try {
			// The context must be an Activity to reach its WindowManager; any other context makes
			// the cast fail and the method returns false before logging anything.
			Activity activity = (Activity) context;
			WindowManager w = activity.getWindowManager();
			display = w.getDefaultDisplay();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		int width = display.getWidth();  															// deprecated
		int height = display.getHeight();  												// deprecated
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);	
       	
    	final String version = context.getString(R.string.app_version);
    	
		Log2.info(TAG,"screen: " +width +" x "+height +" dpi "+metrics.densityDpi);

		int sdk = Build.VERSION.SDK_INT;

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// The long division runs before the conversion to double, so whole megabytes are kept:
		// 3221225472 bytes gives 3072.0. The percentage below divides as doubles and keeps its
		// fraction.
		double availableMegs = (long)mi.availMem / 1048576L;
		double  totalMegs = (long)mi.totalMem / 1048576L;
		Log2.info(TAG,String.format("memory info: max %3.1fM avail. %3.1fM %3.1f %%",
						totalMegs,availableMegs,(mi.availMem / (double) mi.totalMem) * 100.0) );
		Log2.info(TAG,"memory heap: max "+ Runtime.getRuntime().maxMemory()/1048576L + "M total "+
				Runtime.getRuntime().totalMemory()/1048576L + 
				"M free "+ Runtime.getRuntime().freeMemory()/1048576L+"M" );	
		Log2.info(TAG,"carrier: "+Build.BRAND+" model: "+Build.MODEL+" system: "+Build.VERSION.RELEASE+" sdk: "+sdk +
				" AFTrack-Lite: 1.12.19 " + version) ;


		Process p;
		int result = 9999999;
		try {
			// The -d option dumps the current buffer and exits, so waitFor returns instead of
			// blocking; the output overwrites log.txt in logDir.
			String command = "logcat -d -v time  -f " + logDir + "log.txt AFTrack:D ";
			p = Runtime.getRuntime().exec(command);
			result = p.waitFor();
			if (result != 0) Log2.info(TAG, "logcat exit " + result);
		} catch (InterruptedException e1) {
			Log2.error(TAG, "logcat ", e1);
			return false;
		} catch (IOException e1) {
			Log2.error(TAG, "logcat ", e1);
			return false;
		} catch (Exception e1) {
			Log2.error(TAG, "logcat ", e1);
			return false;
		}
      	// True only when logcat exits with code 0.
      	if (result != 0)
	   		return false;
		else return true;
	}

	/**
	 * send a log file by mail
	 * @param message path of the file to attach
	 */
	public static void sendErrorReport(Context context,String message) {                                          
		Intent intent = new Intent(Intent.ACTION_SEND)		;
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@reports.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "AFTrack Error report");
		intent.putExtra(Intent.EXTRA_TEXT, "Log comes here");

		File f = new File(message);
		try {
			// From API 24 the file is shared as a content URI from FileProvider with read and
			// write grants; older releases get a plain file URI built from the path.
			if ( Build.VERSION.SDK_INT >= 24) {
				Uri photoURI = FileProvider.getUriForFile(context, "example.aftrack.lite",
						f);
				intent.putExtra(Intent.EXTRA_STREAM, photoURI);
				intent.setDataAndType(photoURI, "text/plain");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				URI ro_uri = new URI("file", "//" + message, null);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ro_uri.toASCIIString()));
			}


			// Android requires this flag to start an activity from a context that is not an
			// Activity. It is skipped if building the URI throws, and the intent is still sent
			// without an attachment.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.send_mail)));
		} catch(Exception e) {
			Log2.error(TAG,"log export",e);
			context.startActivity(intent);
		}

		return ;
	}

	public static String createLogArchive() {
		int i;
			
		// Tries log.zip first, then log_0.zip, log_1.zip and so on: if log.zip and log_0.zip
		// exist, the loop stops at log_1.zip.
		String zipPath = logDir + "log.zip";

		int z = 0;
		while(new File(zipPath).exists()) {                  		// find a zip name not yet used
			zipPath = logDir +  "log_"+z+".zip";              	// use next name
			z++;
		}
		
		// get log.*
		String filter = logDir + "log.txt*";
		
		File f = new File(filter);
		
		// Only the parent of the filter path, logDir, is listed; FileModeFilter alone decides
		// which files are taken, and a null listing leaves the list empty.
		File[] array = f.getParentFile().listFiles(new FileModeFilter());
		ArrayList<File> matches = new ArrayList<File>();
		if (array != null)
			matches.addAll(Arrays.asList(array));
		
		ArrayList<String> entry = new ArrayList<>();       			// log.txt*
		for ( File entr:matches) {								// add log to be zipped
			entry.add(entr.getAbsolutePath());
		}
		
		// add system trace automatical (needs read right) 
		try {
			File traces = new File("/data/anr/traces.txt");

			if( traces.exists() )
				entry.add("/data/anr/traces.txt");
		} catch (Exception e1) {
		}
		
		// add system errors automatical (needs read right)
		filter = "/data/anr/";

		f = new File(filter);
		
		if( ! f.isDirectory() )
			;
		else {
				File[] sysfiles  = f.listFiles();

			if (sysfiles != null) {
				for (int i2 = 0; i2 < sysfiles.length; i2++) {
					File file = sysfiles[i2];
					entry.add(file.getAbsolutePath());
				}
			}
		}
		
		// add error log
		try {
			File error = new File(logDir+"error.log");

			if( error.exists() ) {
				entry.add(logDir+"error.log");
				// Deleted only when the process exits, unlike the logDir matches, which are
				// deleted right after zipping.
				error.deleteOnExit();
			}
		} catch (Exception e) {
		}
		
		// add testlog
		try {
			File error = new File(logDir+"test.log" );

			if( error.exists() ) {
				entry.add(logDir+"test.log");
				error.deleteOnExit();
			}
		} catch (Exception e) {
		}
		
		try {
			int BUFFER = 2048;
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(new
					BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (i = 0; i < entry.size(); i++) {
				// A file that cannot be opened or read is skipped, and the remaining files are
				// still added.
				try {
					FileInputStream fi = new FileInputStream(entry.get(i));
					origin = new BufferedInputStream(fi, BUFFER);


					// Each entry is named by its base name only, so /data/anr/traces.txt becomes
					// traces.txt. A second file with the same name makes putNextEntry throw; the
					// inner catch then skips that file.
					String entryc = entry.get(i).substring(entry.get(i).lastIndexOf("/")+1);

					ZipEntry zentry = new ZipEntry(entryc);
					out.putNextEntry(zentry);
					int count;

					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (origin != null) {
						try { origin.close(); } catch (IOException e) { }
						origin = null;
					}
				}
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);								// keep the logs, hand on no archive
		}

		// Reached only after the archive has closed, so the source logs are removed only once they
		// are inside the zip.
		for ( File entr:matches) {                                       // delete zipped log files
			entr.delete();
		}

		return zipPath;
	}		
	
}
