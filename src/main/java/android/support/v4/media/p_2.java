package android.support.v4.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.ui2.Callback;

/**
 * Three kinds chosen by the constructor: 0 wraps the messenger of a bound media browser service
 * (second holds the root hints), 1 holds a pair of values (the base of app.units.Velocity: speed and
 * angle), 2 asks for runtime permissions when invoked (first the activity, second the permissions).
 */
public class p_2 implements Callback {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int requestCode;

    public p_2(IBinder service, Bundle rootHints) {
        this.kind = 0;
        this.first = new Messenger(service);
        this.second = rootHints;
        this.requestCode = 0;
    }

    public p_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.requestCode = 0;
    }

    public p_2(Activity activity, String[] permissions, int requestCode) {
        this.kind = 2;
        this.first = activity;
        this.second = permissions;
        this.requestCode = requestCode;
    }

    /** Sends a request with its data to the service; replies go to replyTo. */
    public final void send(int what, Bundle data, Messenger replyTo) throws RemoteException {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = 1;
        message.setData(data);
        message.replyTo = replyTo;
        ((Messenger) first).send(message);
    }

    /** Kind 2: requests the permissions. */
    @Override
    public final void invoke() {
        if (kind == 2) {
            ((Activity) first).requestPermissions((String[]) second, requestCode);
        }
    }
}
