/*
 * Binds to a remote Binder service and, once connected, registers a local callback binder with it
 * so that the service can post data back to the handler given at construction. onServiceConnected
 * wraps the binder in an OchartsServiceProxy through findService, calls isReady (transaction 1),
 * then sends callbackStub with transaction 8. fetchStatus issues transaction 3 only while a
 * service is held and isReady answers true. onServiceDisconnected clears the service, so later
 * fetchStatus calls do nothing.
 */
package app.gps.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ui.TrackHandler;

public final class OchartsConnection implements ServiceConnection {
    public static boolean bound;
    public static OchartsConnection instance;
    /**
     * The handler that callbackStub posts to. When it is null, incoming callbacks are acknowledged
     * but not delivered.
     */
    public Handler handler = null;
    public IOchartsService service;
    /**
     * Built once with this connection as owner, so the same binder is registered on every connect.
     */
    public final PluginCommandHandlerStub callbackStub = new PluginCommandHandlerStub(this);
    
    public OchartsConnection(TrackHandler h) { this.handler = h; }
    
    public final void fetchStatus() {
        try {
            // The null check runs first, so the cast is reached only for a service that
            // findService produced, which is always an OchartsServiceProxy.
            if (service != null && ((OchartsServiceProxy)service).isReady()) {
                OchartsServiceProxy proxy = (OchartsServiceProxy)service;
                
                Parcel data = Parcel.obtain();
                Parcel response = Parcel.obtain();
                
                try {
                    data.writeInterfaceToken("org.ocharts.mapplugin.service.IOchartsService");
                    proxy.remote.transact(3, data, response, 0);
                    // Rethrows any exception written by the remote side before the reply string is
                    // read.
                    response.readException();
                    response.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    response.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        int defaultCode = OchartsServiceStub.DEFAULT_CODE;
        IInterface service = findService(binder);
        this.service = (IOchartsService)service;
        try {
            ((OchartsServiceProxy)this.service).isReady();
            IOchartsService svc = this.service;
            PluginCommandHandlerStub callback = callbackStub;
            
            OchartsServiceProxy proxy = (OchartsServiceProxy)svc;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            
            try {
                data.writeInterfaceToken("org.ocharts.mapplugin.service.IOchartsService");
                // Writes the callback's binder so the service can call back into
                // PluginCommandHandlerStub.
                data.writeStrongInterface((IInterface)callback);
                proxy.remote.transact(8, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A null binder gives null. A local object that already is a proxy is returned as it is; any
     * other binder, including one from the same process, gets a new proxy.
     */
    private IInterface findService(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface local = binder.queryLocalInterface("org.ocharts.mapplugin.service.IOchartsService");
            if (local != null && local instanceof OchartsServiceProxy) {
                return local;
            } else {
                return new OchartsServiceProxy(binder);
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
