/*
 * Remote interface that registers a command-handler callback, reports whether a sensor is used and
 * its type as an int, and restarts it.
 */
package de.dortetia.aftrack.plugin.gps;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISensorOp extends IInterface {
    void setCallbackHandler(IPluginCommandHandler cbh) throws RemoteException;

    boolean getUseSensor() throws RemoteException;

    int getSensorType() throws RemoteException;

    void restartSensor() throws RemoteException;
}
