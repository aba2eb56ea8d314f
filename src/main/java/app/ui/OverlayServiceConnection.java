/*
 * Binds to an overlay plugin service, keeps an IBinaryOp handle to it and registers this app's
 * callback with it. On connection the binder is resolved and execute is called on a proxy. A
 * transaction with code 2 then carries the callback; disconnection drops the handle.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.overlay.ipc.IBinaryOp;
import app.overlay.ipc.BinaryOpProxy;

public final class OverlayServiceConnection implements ServiceConnection {
    public IBinaryOp binder;
    public final ServiceConnectionHolder callback;

    public OverlayServiceConnection() {
        // The callback is built once with this connection and 0, so every reconnect registers the
        // same object.
        this.callback = new ServiceConnectionHolder(this, 0);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        IBinaryOp service;
        if (binder == null) {
            service = null;
        } else {
            // A service in the same process returns its own IBinaryOp here and is used directly; a
            // remote one is wrapped in a proxy.
            IInterface local = binder.queryLocalInterface("de.dortetia.aftrack.plugin.overlay.IBinaryOp");
            if (local instanceof IBinaryOp) {
                service = (IBinaryOp) local;
            } else {
                service = new BinaryOpProxy(binder);
            }
        }
        this.binder = service;
        try {
            BinaryOpProxy proxy = new BinaryOpProxy(binder);
            proxy.execute();
            // register the callback with the plugin (transaction 2)
            // The parcels are recycled in finally so they go back to the pool even when transact
            // throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IBinaryOp");
                data.writeStrongInterface(this.callback);
                proxy.mRemote.transact(2, data, reply, 0);
                // Rethrows as an exception anything the service wrote into the reply as an error.
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Callers must check binder for null before use once the service is gone.
        this.binder = null;
    }
}
