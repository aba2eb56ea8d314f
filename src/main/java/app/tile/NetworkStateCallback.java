/*
 * Keeps the static flag PlatformCompat.networkAvailable in step with connectivity events. It sets
 * the flag true when a network becomes available and false when one is lost. On capability changes
 * it sets the flag to whatever hasInternetCapability reports.
 */
package app.tile;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        PlatformCompat.networkAvailable = true;
    }

    @Override
    public final void onLost(Network network) {
        PlatformCompat.networkAvailable = false;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        PlatformCompat.networkAvailable = MediaDescriptionHelper.hasInternetCapability(capabilities);
    }
}
