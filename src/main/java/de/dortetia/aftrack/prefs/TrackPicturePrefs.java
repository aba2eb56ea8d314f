/*
 * Shows track picture settings from track_picture_prefs. It attaches a PrefChangeListener to the
 * "pictime_offset" field and a PrefsLaunchClickListener to "picture_path". A result for request
 * code 106 that returns RESULT_OK has the path from its RESULT_PATH extra stored under
 * "picturepath" via FileUtils.saveString.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import java.io.File;

import app.settings.PrefsLaunchClickListener;
import app.settings.PrefChangeListener;
import app.files.FileUtils;
import app.elevation.MapAttributeParser;

public class TrackPicturePrefs extends PreferenceActivity {
    
	final public static int DEFAULT=0;
	// Wraps the base context with the app language when it differs.
	@Override
	public final void attachBaseContext(Context newBase) {
		String newLang=AFTrack_App.getAppLanguage();
		String rootLang=newBase.getResources().getConfiguration().locale.getLanguage();
		if (!newLang.equals(rootLang))
			newBase=MapAttributeParser.getLocaleResources(newLang,newBase);
		super.attachBaseContext(newBase);
	}
	
	@Override
	public final void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode,data);
		switch (requestCode)
		{
		// Other request codes are ignored after super.onActivityResult.
		case 106:
		{
			if (resultCode == RESULT_OK) {
				// The extras must contain RESULT_PATH. Wrapping the path in File normalizes it, so
				// "/a//b/" is saved as "/a/b".
				File f=new File(data.getExtras().getString("RESULT_PATH"));
				String path=f.getPath();
				Context c = getApplicationContext();
				FileUtils.saveString(c,"picturepath",path);
			}
		}
		break;
		}

	}
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.track_picture_prefs);
        final EditTextPreference offsetPref=(EditTextPreference)findPreference("pictime_offset");
        offsetPref.setOnPreferenceChangeListener(new PrefChangeListener(this,2));
        Preference pathPref=findPreference("picture_path");

        pathPref.setOnPreferenceClickListener(new PrefsLaunchClickListener(this,1));
        
    }

    
}
