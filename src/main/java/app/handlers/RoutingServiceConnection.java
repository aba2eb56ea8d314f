package app.handlers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import btools.routingapp.IBRouterService;

/**
 * Connection to the routing app's BRouterService. service is set once the bind completes and is
 * null before that and after a disconnect.
 */
public final class RoutingServiceConnection implements ServiceConnection {
    public IBRouterService service;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service = IBRouterService.Stub.asInterface(binder);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
