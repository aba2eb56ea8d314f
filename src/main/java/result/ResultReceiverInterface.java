package result;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result receiver binder interface (descriptor android.support.v4.os.IResultReceiver).
 * ResultReceiverStub is the local side, ResultReceiverProxy the remote one.
 */
public interface ResultReceiverInterface extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;
}
