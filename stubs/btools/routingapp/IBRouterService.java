// Stand-in for the AIDL interface btools.routingapp.IBRouterService of the separate BRouter routing
// app (its AIDL-generated Java form): the app binds that app's BRouterService and asks it for a
// track. Only the one call the app makes is declared.
package btools.routingapp;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBRouterService extends IInterface {

    /** Returns the track (or, with "pathToFileResult", null) for the routing parameters, or an error text. */
    String getTrackFromParams(Bundle params) throws RemoteException;

    /** Service side: answers the transaction by calling getTrackFromParams. */
    abstract class Stub extends Binder implements IBRouterService {
        public static final String DESCRIPTOR = "btools.routingapp.IBRouterService";
        static final int TRANSACTION_getTrackFromParams = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; a binder of this process gives its own object, any other a proxy. */
        public static IBRouterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBRouterService) {
                return (IBRouterService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getTrackFromParams) {
                data.enforceInterface(DESCRIPTOR);
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String result = getTrackFromParams(params);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Client side: sends the bundle to the remote service and reads back its answer. */
        private static class Proxy implements IBRouterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getTrackFromParams(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getTrackFromParams, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
