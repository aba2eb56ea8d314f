/*
 * Local Binder object that the remote service calls into. Transaction 1 carries two ints and a
 * string, which are forwarded as a Message with what 100 to the owner's current handler. The
 * interface-descriptor query is answered directly, and all other codes fall through to Binder's
 * default handling.
 */
package app.gps.service;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public final class PluginCommandHandlerStub extends Binder implements IInterface {
    public final OchartsConnection owner;
    
    public PluginCommandHandlerStub(OchartsConnection owner) {
        this.owner = owner;
        // Registers this stub under the callback descriptor, so queryLocalInterface in the same
        // process returns it.
        attachInterface(this, "org.ocharts.mapplugin.service.IPluginCommandHandler");
    }
    
    @Override
    public IBinder asBinder() { return this; }
    
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes 1 to 0x00FFFFFF, the user transaction range, carry the interface token, so
        // system transactions skip the check.
        boolean isPrimaryCode = (code >= 1 && code <= 16777215);
        if (isPrimaryCode) data.enforceInterface("org.ocharts.mapplugin.service.IPluginCommandHandler");
        
        if (code == 1598968902) {
            reply.writeString("org.ocharts.mapplugin.service.IPluginCommandHandler");
            return true;
        } else if (code == 1) {
            // The read order must match what the sender wrote: int, int, then string.
            int arg1 = data.readInt();
            int arg2 = data.readInt();
            String obj = data.readString();
            Handler h = owner.handler;
            // The handler is read at call time, so changes to owner.handler take effect for the
            // next callback.
            if (h != null) {
                Message msg = Message.obtain(h, 100);
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                msg.obj = obj;
                msg.sendToTarget();
            }
            // Lets the caller's readException succeed even when no handler was present.
            reply.writeNoException();
            return true;
        } else {
            return super.onTransact(code, data, reply, flags);
        }
    }
    
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return handleTransaction(code, data, reply, flags);
    }
}
