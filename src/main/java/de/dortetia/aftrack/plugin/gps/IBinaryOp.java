/*
 * Remote interface that registers a command-handler callback and passes a string to getNMEA, which
 * answers with a boolean.
 */
package de.dortetia.aftrack.plugin.gps;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBinaryOp extends IInterface {
    void setCallbackHandler(IPluginCommandHandler cbh) throws RemoteException;

    boolean getNMEA(String nmea) throws RemoteException;
}
