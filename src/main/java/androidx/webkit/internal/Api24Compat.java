/*
 * Wraps the LocationManager registrations for NMEA sentences, GNSS measurements, navigation
 * messages and satellite status behind static calls that pass on the platform's boolean result,
 * and reads the first locale of a LocaleList. The class holds no state, so its calls need no
 * order.
 */
package androidx.webkit.internal;

import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The app's GNSS listener registrations (API 24) and the first locale of a LocaleList.
 * The callbacks run on the calling thread's looper.
 */
public final class Api24Compat {

	private Api24Compat() {
	}

	public static Locale firstLocale(LocaleList localeList) {
		// A LocaleList is ordered by user preference, so index 0 is the most preferred locale.
		return localeList.get(0);
	}

	/**
	 * No location permission is checked in these methods, so callers must hold it before
	 * registering.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static boolean addNmeaListener(LocationManager locationManager, OnNmeaMessageListener listener) {
		// A false result means the listener was not registered.
		return locationManager.addNmeaListener(listener, null);
	}

	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static boolean registerGnssMeasurementsCallback(LocationManager locationManager, GnssMeasurementsEvent.Callback callback) {
		return locationManager.registerGnssMeasurementsCallback(callback);
	}

	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static boolean registerGnssNavigationMessageCallback(LocationManager locationManager, GnssNavigationMessage.Callback callback) {
		return locationManager.registerGnssNavigationMessageCallback(callback);
	}

	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static boolean registerGnssStatusCallback(LocationManager locationManager, GnssStatus.Callback callback) {
		return locationManager.registerGnssStatusCallback(callback);
	}
}
