/*
 * Binder implementation of IResultReceiver that delivers incoming results to its owning
 * ResultReceiverParcel. It is created by ResultReceiverParcel.writeToParcel. Because of
 * attachInterface, queryLocalInterface in the same process returns this object directly. Remote
 * calls arrive through onTransact, which unpacks the parcel and calls the owner's onReceiveResult.
 */
package result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ResultReceiverStub extends Binder implements ResultReceiverInterface {
    public static final int TRANSACTION_CODE;
    public final ResultReceiverParcel receiver;

    static {
        TRANSACTION_CODE = 0;
    }

    public ResultReceiverStub(ResultReceiverParcel receiverParcel) {
        this.receiver = receiverParcel;
        attachInterface(this, "android.support.v4.os.IResultReceiver");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return handleTransaction(code, data, reply, flags);
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle bundle) {
        ResultReceiverParcel resultReceiverParcel = this.receiver;
        // getClass acts as a null check and throws NullPointerException when no owner was given.
        resultReceiverParcel.getClass();
        resultReceiverParcel.onReceiveResult(resultCode, bundle);
    }

    public final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("android.support.v4.os.IResultReceiver");
        }
        if (code != IBinder.INTERFACE_TRANSACTION) {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Wire layout: an int result code, then an int flag; a non-zero flag means a Bundle
            // follows, and zero gives null.
            onReceiveResult(data.readInt(), data.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }
        reply.writeString("android.support.v4.os.IResultReceiver");
        return true;
    }
}
