/*
 * Client-side proxy that marshals calls into Parcels and sends them through the wrapped IBinder.
 * isReady sends transaction 1 with the interface token. OchartsConnection also uses the public
 * remote field directly for its other transaction codes.
 */
package app.gps.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class OchartsServiceProxy implements IOchartsService {
    public final IBinder remote;
    
    public OchartsServiceProxy(IBinder binder) { this.remote = binder; }
    
    @Override
    public IBinder asBinder() { return remote; }
    
    public boolean isReady() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        
        try {
            data.writeInterfaceToken("org.ocharts.mapplugin.service.IOchartsService");
            remote.transact(1, data, reply, 0);
            reply.readException();
            // Any nonzero int in the reply means ready, and zero means not ready.
            result = (reply.readInt() != 0);
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
