/*
 * Client proxy for the remote overlay operation interface. Each method writes the interface token
 * and its arguments into a pooled parcel, sends a fixed code offset from FIRST_CALL_TRANSACTION,
 * rethrows any remote exception and then reads the result. The offsets are +0 restartSensor, +1
 * getPriority, +2 isVisible, +3 getName, +6 postMessage and +7 registerCallback, and they must
 * match the codes the remote stub handles. Every call is synchronous (flags 0) and recycles both
 * parcels in a finally block.
 */
package app.overlay.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ui.ServiceConnectionHolder;

public final class OverlayOpProxy implements IOverlayOp
{
    public final IBinder mRemote;

    public OverlayOpProxy(IBinder remote)
    {
        mRemote = remote;
    }

    @Override
    public final IBinder asBinder()
    {
        return mRemote;
    }

    public final boolean isVisible() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
            reply.readException();
            // Any nonzero value means visible.
            result = (0 != reply.readInt());
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public final void restartSensor() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 0, data, reply, 0);
            // Nothing is returned; the reply is read only to surface a remote exception.
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    public final int getPriority() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
            result = reply.readInt();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public final String getName() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0);
            reply.readException();
            // The result is null if the remote side wrote a null string.
            result = reply.readString();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public final void postMessage(long timestamp, String message) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            // The message is written before the timestamp, the reverse of the parameter order,
            // because the remote side must read them in this order.
            data.writeString(message);
            data.writeLong(timestamp);
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 6, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    public final void registerCallback(ServiceConnectionHolder cb) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
            // Sends cb's binder so the remote side can call back into this process; a null cb is
            // written as a null binder.
            data.writeStrongInterface(cb);
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 7, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }
}
