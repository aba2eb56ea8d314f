/*
 * Holds process-wide static state plus factories for media framework objects. The state is the
 * network flag that NetworkStateCallback writes and the callback or receiver that
 * registerNetworkCallback2 installs. The factories return a browser, a controller or a description
 * builder as plain Object. Callers must cast the results back and must pass arguments of the
 * framework types that the factories cast to.
 */
package app.tile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;

import app.receivers.ReceiverRegistry;
import app.track.EventReceiver;

public abstract class PlatformCompat {
    public static boolean networkAvailable;
    public static NetworkStateCallback networkCallback;
    public static EventReceiver receiver;

    /**
     * Chooses the registration route by API level. From API 21 it registers a NetworkCallback for
     * a request with capability 12 on transport types 0 and 1. Otherwise it registers an
     * EventReceiver built with 1 that listens for connectivity and airplane-mode broadcasts.
     */
    public static void registerNetworkCallback2(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(12).addTransportType(0).addTransportType(1).build();
            networkCallback = new NetworkStateCallback();
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(networkRequest, networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            receiver = new EventReceiver(1);
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverRegistry.registerReceiver(context, receiver, intentFilter);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    public static Object createBrowser(Context context, ComponentName componentName, Object obj, Bundle bundle) {
        return new MediaBrowser(context, componentName, (MediaBrowser.ConnectionCallback) obj, bundle);
    }

    public static Object createController(Context context, Object obj) {
        return new MediaController(context, (MediaSession.Token) obj);
    }

    public static Object createDescriptionBuilder() {
        return new MediaDescription.Builder();
    }
}
