/*
 * Shows the preference screen loaded from igc_prefs, and attaches a base context that
 * MapAttributeParser builds from the app language and the incoming context.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;

import app.elevation.MapAttributeParser;

public class IGCPrefs extends PreferenceActivity {
    public static final int defaultValue = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.igc_prefs);
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The context is swapped here, before onCreate inflates any preferences.
        super.attachBaseContext(MapAttributeParser.getLocaleResources(AFTrack_App.getAppLanguage(), base));
    }
}
