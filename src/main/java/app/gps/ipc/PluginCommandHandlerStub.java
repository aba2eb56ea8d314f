/*
 * Receiving side of the IPluginCommandHandler binder interface. It attaches itself as the local
 * interface and answers descriptor queries with the descriptor string. It unpacks transaction code
 * 1 into a command code, an integer argument and a string, and passes them to the CommandRelay
 * subclass.
 */
package app.gps.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import de.dortetia.aftrack.plugin.gps.IPluginCommandHandler;

import app.ui.CommandRelay;

public abstract class PluginCommandHandlerStub extends Binder implements IPluginCommandHandler {

    public PluginCommandHandlerStub() {
        attachInterface(this, "de.dortetia.aftrack.plugin.gps.IPluginCommandHandler");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // For codes 1 to 16777215 (0xFFFFFF), the caller's interface token must match before any
        // data is read.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("de.dortetia.aftrack.plugin.gps.IPluginCommandHandler");
        }

        if (code == 1598968902) {
            reply.writeString("de.dortetia.aftrack.plugin.gps.IPluginCommandHandler");
            return true;
        }

        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }

        // Reads must follow the sender's write order: int, int, then string.
        int commandCode = data.readInt();
        int arg1 = data.readInt();
        String text = data.readString();

        // The concrete handler is the command relay subclass
        ((CommandRelay) this).handleCommand(commandCode, arg1, text);
        // The reply starts with the no-exception marker, so the caller's readException returns
        // normally.
        reply.writeNoException();
        return true;
    }
}
