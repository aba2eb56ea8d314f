/*
 * Binder client proxy for the IBinaryOp interface. Each call gets two pooled Parcels and writes
 * the interface token and its argument. It then makes a blocking transaction with a fixed code,
 * lets readException rethrow any exception the remote side wrote, and reads the reply. Code 1
 * sends an NMEA string and returns a boolean, and code 2 registers a callback handler.
 */
package app.gps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import de.dortetia.aftrack.plugin.gps.IBinaryOp;
import de.dortetia.aftrack.plugin.gps.IPluginCommandHandler;

public final class BinaryOpProxy implements IBinaryOp {

    public final IBinder remote;

    public BinaryOpProxy(IBinder remoteBinder) {
        remote = remoteBinder;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final boolean getNMEA(String payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.IBinaryOp");
            data.writeString(payload);

            remote.transact(1, data, reply, 0);
            reply.readException();

            // The boolean arrives as an int, and any nonzero value means true.
            return reply.readInt() != 0;
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void setCallbackHandler(IPluginCommandHandler handler) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.IBinaryOp");
            data.writeStrongInterface(handler);

            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
