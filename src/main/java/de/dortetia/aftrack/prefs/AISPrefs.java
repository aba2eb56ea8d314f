/*
 * Preference screen for the AIS settings, built from the ais_prefs XML. Before the activity gets
 * its context, the app's chosen language is compared with the device default language. Only when
 * they differ is the base context swapped for one carrying that language's resources.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.Locale;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.elevation.MapAttributeParser;

public class AISPrefs extends PreferenceActivity {
    @Override
    public void attachBaseContext(Context newBase) {
        final String browserPref = AFTrack_App.getAppLanguage();
        final String locale = Locale.getDefault().getLanguage();
        if (browserPref.equals(locale))
            super.attachBaseContext(newBase);
        else
            super.attachBaseContext(MapAttributeParser.getLocaleResources(browserPref, newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.ais_prefs);
    }
}
