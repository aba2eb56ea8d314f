/*
 * Client side of a binder call: execute writes the interface token and a string, sends the first
 * call transaction to the remote object and turns the reply's int into a boolean. Both parcels are
 * recycled in the finally block even when transact or readException throws.
 */
package app.overlay.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BinaryOpProxy implements IBinaryOp
{
    public final IBinder mRemote;

    public BinaryOpProxy(IBinder remote)
    {
        mRemote = remote;
    }

    @Override
    public final IBinder asBinder()
    {
        return mRemote;
    }

    public final boolean execute() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try
        {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.overlay.IBinaryOp");
            data.writeString("");
            mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the remote side wrote, before the result int is read.
            reply.readException();
            // Any nonzero value counts as true.
            result = (0 != reply.readInt());
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
