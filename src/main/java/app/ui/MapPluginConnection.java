/*
 * Binds to a map plugin service and calls it through raw Binder transactions. onServiceConnected
 * wraps the binder in a MapOpProxy, registers callback with transaction 9, marks the connection
 * connected, optionally sends initialMap, stores the version as sessionId, then runs and clears
 * the actions in pendingActions. Every call method returns a neutral value (nothing, null or "")
 * while service is null, and prints and swallows RemoteException. onServiceDisconnected clears
 * service and connected, so later calls do nothing until the next connect.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import mapplugin2.IMapOp;
import mapplugin2.MapOpProxy;

public final class MapPluginConnection implements ServiceConnection {
    /**
     * Filled from the plugin's getVersion reply after a successful connect; getState falls back to
     * it while unbound.
     */
    public String sessionId;
    public IMapOp service;
    public boolean connected;
    public final Handler handler;
    public final String clientId;
    public final String initialMap;
    /**
     * Raw list of Runnables, run once in insertion order after the next successful connect and
     * then cleared.
     */
    public final ArrayList pendingActions;
    /**
     * Callback object handed to the plugin on connect, built with this connection as its argument.
     */
    public final TrackRecordHolder callback = new TrackRecordHolder(this);

    public MapPluginConnection(String clientId, String initialMap, TrackHandler handler) {
        this.handler = (Handler) handler;
        this.clientId = clientId;
        this.initialMap = initialMap;
        this.pendingActions = new ArrayList();
    }

    public final void sendCommand(String command) {
        if (service == null) {
            return;
        }
        try {
            MapOpProxy proxy = (MapOpProxy) service;
            // Transaction code 11 carries one string; both parcels come from the pool and are
            // recycled in finally, even when transact throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token must come first, because the receiving stub checks it before
                // reading any arguments.
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.map.IMapOp");
                data.writeString(command);
                proxy.binder.transact(11, data, reply, 0);
                // readException rethrows any exception the plugin wrote into the reply; only
                // RemoteException is caught below.
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final String getMaps() {
        // Transaction 8 returns one string; the result stays null both while unbound and after a
        // RemoteException.
        String result = null;
        if (service == null) {
            return null;
        }
        try {
            MapOpProxy proxy = (MapOpProxy) service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.map.IMapOp");
                proxy.binder.transact(8, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String getVersion() {
        // Unlike getMaps, this returns "" rather than null when unbound or when transaction 1
        // fails.
        String result = "";
        if (service == null) {
            return "";
        }
        try {
            MapOpProxy proxy = (MapOpProxy) service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.map.IMapOp");
                proxy.binder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String getState() {
        // While unbound, returns the stored sessionId, which may be null; while bound, asks the
        // proxy for its version again.
        if (this.service == null) {
            return this.sessionId != null ? this.sessionId : null;
        }
        try {
            return ((MapOpProxy) this.service).getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes every argument unchanged to the proxy's addRegion; while unbound, the point is
     * dropped silently.
     */
    public final void sendPoint(String clientId, String name, int zoomLevel, int tileSize, double lat, double lon, double ele, double speed, int type) {
        if (service == null) {
            return;
        }
        try {
            ((MapOpProxy) service).addRegion(clientId, name, zoomLevel, tileSize, lat, lon, ele, speed, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // this happens when the service has been connected
        IMapOp iface;
        if (binder == null) {
            iface = null;
        } else {
            // A binder that already hands back a proxy is used directly. Any other binder, including
            // one from the same process, gets wrapped in a proxy.
            IInterface iInterface = binder.queryLocalInterface("de.dortetia.aftrack.plugin.map.IMapOp");
            if (iInterface != null && iInterface instanceof MapOpProxy) {
                iface = (IMapOp) iInterface;
            } else {
                iface = (IMapOp) new MapOpProxy(binder);
            }
        }
        // service is set before callback registration, so a registration failure still leaves a
        // non-null service with connected unchanged.
        this.service = iface;
        // A null binder leaves connected unchanged and keeps the pending actions queued.
        if (this.service == null) {
            return;
        }
        try {
            // register the callback with the plugin
            MapOpProxy proxy = (MapOpProxy) service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.map.IMapOp");
                // Writes the callback's binder into the parcel, which gives the plugin an object
                // it can call back on.
                data.writeStrongInterface(this.callback);
                proxy.binder.transact(9, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
            // connected becomes true only after registration returned without an exception.
            connected = true;
            if (initialMap != null) {
                ((MapOpProxy) service).isSupported(initialMap);
            }
            sessionId = ((MapOpProxy) service).getVersion();
        } catch (RemoteException e) {
            // After a RemoteException the pending actions stay queued; connected may already be
            // true if the failure came after registration.
            e.printStackTrace();
            return;
        }
        // Pending actions run on the thread that delivers onServiceConnected, after connected and
        // sessionId are set.
        for (Runnable action : (ArrayList<Runnable>) pendingActions) {
            action.run();
        }
        pendingActions.clear();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Calls made after this return neutral values until the next connect, and getState falls
        // back to the last sessionId.
        connected = false;
        this.service = null;
    }
}
