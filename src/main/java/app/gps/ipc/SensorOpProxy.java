/*
 * Binder client proxy for the ISensorOp interface. Every method obtains two pooled Parcels and
 * writes the interface token plus any argument. It then performs a blocking transaction with its
 * own code, calls readException so a remote failure is rethrown here, reads the reply if one is
 * expected, and recycles both parcels in finally. Code 1 restarts the sensor and code 2 returns
 * the sensor type. Code 3 returns whether the sensor is in use, and code 4 registers a callback
 * handler.
 */
package app.gps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import de.dortetia.aftrack.plugin.gps.IPluginCommandHandler;
import de.dortetia.aftrack.plugin.gps.ISensorOp;

public final class SensorOpProxy implements ISensorOp {

    public final IBinder remote;

    public SensorOpProxy(IBinder remoteBinder) {
        remote = remoteBinder;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final int getSensorType() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.ISensorOp");

            remote.transact(2, data, reply, 0);
            reply.readException();

            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean getUseSensor() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.ISensorOp");

            remote.transact(3, data, reply, 0);
            reply.readException();

            // Booleans travel as ints, and nonzero means true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void restartSensor() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.ISensorOp");

            // Even with no result to read, readException is needed so a remote exception surfaces
            // to the caller.
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void setCallbackHandler(IPluginCommandHandler handler) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("de.dortetia.aftrack.plugin.gps.ISensorOp");
            // The handler's binder is written into the parcel, so the remote side can call back
            // through it.
            data.writeStrongInterface(handler);

            remote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
