/*
 * Keeps the application context in a static field for app-wide access. Before resources load, it
 * replaces the base context with one for the app language when that differs from the JVM default
 * language.
 */
package de.dortetia.aftrack;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.webkit.internal.Api24Compat;

import app.elevation.MapAttributeParser;

import java.util.Locale;

public class AFTrack_App extends Application {

	/*-------------------------------------------------------------------------------------------------
	 * application wide context
	 */
	public static Context AppContext;

	public static String getAppLanguage () {
		String s;

		// From API 24 the language comes from the default LocaleList through
		// Api24Compat.firstLocale; older releases read Locale.getDefault() directly.
		if ( Build.VERSION.SDK_INT >= 24 ) {
			s = Api24Compat.firstLocale ( LocaleList.getDefault ( ) ) .getLanguage ( );
		}
		else {            
			s = Locale.getDefault ( ).getLanguage ( );
		}
		return ( s );
	}

	/*-------------------------------------------------------------------------------------------------
	 * android app handling
	 */
	@Override
	public final void onCreate () {
		super.onCreate ( );
		AFTrack_App.AppContext = getApplicationContext ( );
	}

	/*
	 * applies the app language to the base context when it differs
	 */
	@Override
	public final void attachBaseContext ( final Context base ) {
		Context localeBase = base;
		final String l = getAppLanguage ( );

		// When both languages match, the base context passes through unchanged.
		if ( !l.equals ( Locale.getDefault ( ).getLanguage ( ) ) ) {
			localeBase = MapAttributeParser.getLocaleResources ( l, base );
		}

		super.attachBaseContext ( localeBase );
	}

}
