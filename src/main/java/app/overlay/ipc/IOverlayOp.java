package app.overlay.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import app.ui.ServiceConnectionHolder;

/**
 * Overlay plugin service interface (descriptor de.dortetia.aftrack.plugin.overlay.IOverlayOp).
 * OverlayOpProxy is the client side, OverlayOpStub the service base.
 */
public interface IOverlayOp extends IInterface
{
    void restartSensor() throws RemoteException;

    int getPriority() throws RemoteException;

    boolean isVisible() throws RemoteException;

    String getName() throws RemoteException;

    void postMessage(long timestamp, String message) throws RemoteException;

    void registerCallback(ServiceConnectionHolder cb) throws RemoteException;
}
