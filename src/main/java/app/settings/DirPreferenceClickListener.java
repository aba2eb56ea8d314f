package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.Preference;

import app.paths.AppPaths;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;

/**
 * Click listener for standard directories. Opens the explorer upon click.
 *
 */
public final class DirPreferenceClickListener implements Preference.OnPreferenceClickListener {

	public final MapPreferencesFragment context;
	
	/**
	 * 
	 * @param context the fragment that starts the directory selection and receives its result
	 */
	public DirPreferenceClickListener(final MapPreferencesFragment context) {
		this.context = context;
	}


	/* (non-Javadoc)
	 * @see androidx.preference.Preference.OnPreferenceClickListener#onPreferenceClick(androidx.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		
		//Open explorer for directory selection
		
		final Intent intent;
		
		// The system folder picker is used only when AppPaths.scopedStorage is set and the
		// device runs Android Q or later; otherwise the in-app DirDialog opens.
		if (AppPaths.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// The persistable grant lets access to the chosen tree be kept after this session; the
			// write grant allows storing files there.
			intent.addFlags(
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		}
		else {
			intent = new Intent(context.getActivity(), DirDialog.class);
			Context pluginContext=null;
			try {
				// If the plugin package is absent, NameNotFoundException leaves pluginContext null
				// and only the base formats are offered.
				pluginContext = AFTrack.getAppContext().createPackageContext(
					"org.example.aftrack.mapplugin.s57",
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);//!!may be wrong with other plugins
			} catch (final PackageManager.NameNotFoundException e) {}		//the plugin was not installed
			// The filters are joined into one string and split on spaces, so pluginFormatFilter
			// must start with a space to stay a separate entry.
			intent.putExtra("FORMAT_FILTER",
				(AppPaths.mapExtensions+(pluginContext!=null ? AppPaths.s57Extensions : "")).split(" "));
			intent.putExtra("START_PATH", context.mapDirUri.toString());
			intent.putExtra("CAN_SELECT_DIR", true);			
		}
		// Request code 120 identifies this selection when the result returns to the fragment.
		context.startActivityForResult(intent, 120);//request code of the directory selection
		
		return true;
	}
}
