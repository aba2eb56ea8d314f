/*
 * Parcelable side of a cross-process result callback using the IResultReceiver descriptor. When
 * written, it lazily creates, under a lock, a ResultReceiverStub wrapping itself and writes that
 * binder, so remote calls reach this object's onReceiveResult. When rebuilt from a Parcel, it
 * holds the local interface or a ResultReceiverProxy, and send forwards through that.
 */
package result;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.ParcelCreator;

public class ResultReceiverParcel implements Parcelable {
    public static final Parcelable.Creator<ResultReceiverParcel> CREATOR = new ParcelCreator(9);
    public ResultReceiverInterface receiver;

    public ResultReceiverParcel(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        // reading the field initializes the stub class
        int i = ResultReceiverStub.TRANSACTION_CODE;
        ResultReceiverInterface resultReceiverProxy = null;
        if (binder != null) {
            IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A same-process binder returns its own ResultReceiverInterface, which is used
            // directly instead of a proxy.
            resultReceiverProxy = (localInterface == null || !(localInterface instanceof ResultReceiverInterface)) ? new ResultReceiverProxy(binder) : (ResultReceiverInterface) localInterface;
        }
        this.receiver = resultReceiverProxy;
    }

    public void onReceiveResult(int i, Bundle bundle) {
    }

    public final void send(int i, Bundle bundle) {
        ResultReceiverInterface resultReceiverInterface = this.receiver;
        // With no receiver the result is discarded, and a RemoteException during the call is
        // dropped as well.
        if (resultReceiverInterface != null) {
            try {
                resultReceiverInterface.onReceiveResult(i, bundle);
            } catch (RemoteException e) {
            }
        }
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultReceiverStub(this);
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
