package app.overlay.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Overlay plugin binary service interface (descriptor de.dortetia.aftrack.plugin.overlay.IBinaryOp).
 * BinaryOpProxy is the client side, BinaryOpStub the service base.
 */
public interface IBinaryOp extends IInterface
{
    boolean execute() throws RemoteException;
}
