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
 * (c holds the root hints), 1 holds a pair of values (the base of app.units.Velocity: speed and
 * angle), 2 asks for runtime permissions when invoked (b the activity, c the permissions).
 */
public class p_2 implements Callback {
    public final int a;
    public final Object b;
    public final Object c;
    public final int d;

    public p_2(IBinder service, Bundle rootHints) {
        this.a = 0;
        this.b = new Messenger(service);
        this.c = rootHints;
        this.d = 0;
    }

    public p_2(int kind, Object first, Object second) {
        this.a = kind;
        this.b = first;
        this.c = second;
        this.d = 0;
    }

    public p_2(Activity activity, String[] permissions, int requestCode) {
        this.a = 2;
        this.b = activity;
        this.c = permissions;
        this.d = requestCode;
    }

    /** Sends a request with its data to the service; replies go to replyTo. */
    public final void i(int what, Bundle data, Messenger replyTo) throws RemoteException {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = 1;
        message.setData(data);
        message.replyTo = replyTo;
        ((Messenger) b).send(message);
    }

    /** Kind 2: requests the permissions. */
    @Override
    public final void invoke() {
        if (a == 2) {
            ((Activity) b).requestPermissions((String[]) c, d);
        }
    }
}
