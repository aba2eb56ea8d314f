package app.map;

import java.util.Locale;

import app.ui.PluginOverlayConnection;

/**
 * Holds the overlay plugin (priority 4) that follows the own position, and passes it a position
 * through the plugin's setParameter call.
 */
public final class SoltaNex {

	public static PluginOverlayConnection listener;

	/**
	 * Sends "Position/lat/lon/radius/" to the listener; with no listener set nothing is sent.
	 */
	public static void updateAnchor(double latitude, double longitude, double radius) {
		PluginOverlayConnection target = listener;
		if (target != null) {
			target.setParameter(String.format(Locale.US, "Position/%.5f/%.5f/%.1f/", latitude, longitude, radius));
		}
	}
}
