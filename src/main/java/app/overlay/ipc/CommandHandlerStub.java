/*
 * Server side of a binder interface that receives two call codes from a remote overlay: GRIB data,
 * which is handed to WindDataManager, and messages, which are forwarded as message 13 to the
 * handler of the PluginOverlayConnection. The stub casts itself to ServiceConnectionHolder, so
 * every subclass must be of that type. A kind of 0 drops both payloads but still replies without
 * an exception. The attachInterface call in the constructor lets same-process callers get this
 * object back from queryLocalInterface.
 */
package app.overlay.ipc;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import app.track.WindDataManager;
import app.ui.PluginOverlayConnection;
import app.ui.ServiceConnectionHolder;

public abstract class CommandHandlerStub extends Binder implements IInterface
{
    private static final String DESCRIPTOR = "de.dortetia.aftrack.plugin.overlay.IPluginOverlayCommandHandler";
    static final int TRANSACTION_postMessage      = FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onGribData       = FIRST_CALL_TRANSACTION + 1;

    public CommandHandlerStub()
    {
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder()
    {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        // The interface token is checked only for user call codes; system codes such as
        // INTERFACE_TRANSACTION carry no token.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code)
        {
        case INTERFACE_TRANSACTION:
        {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        case TRANSACTION_onGribData:
        {
            // The reads (int, long, then float array) must follow the sender's write order.
            int pressLength = data.readInt();
            long tstamp     = data.readLong();
            float[] presure = data.createFloatArray();
            switch (((ServiceConnectionHolder) this).kind)
            {
            case 0:
                break;
            default:
                WindDataManager.onGribData(pressLength, tstamp, presure);
                break;
            }
            reply.writeNoException();
            // The array is sent back after WindDataManager has received it, so the caller sees any
            // changes made to it.
            reply.writeFloatArray(presure);
            return true;
        } 
        case TRANSACTION_postMessage:
        {
            int type    = data.readInt();
            int level   = data.readInt();
            String text = data.readString();
            switch (((ServiceConnectionHolder) this).kind)
            {
            case 0:
                break;
            default:
                PluginOverlayConnection conn = (PluginOverlayConnection) ((ServiceConnectionHolder) this).roomConnection;
                final Handler target = conn.handler;
                // With no handler yet, the text is dropped, yet the caller still gets a reply with
                // no exception.
                if (target != null)
                {
                    // Code 13 carries type in arg1, level in arg2 and the text in obj, and is
                    // delivered on the handler's thread.
                    final Message msg = Message.obtain(target, 13);
                    msg.arg1 = type;
                    msg.arg2 = level;
                    msg.obj = text;
                    msg.sendToTarget();
                }
               break;
            }
            reply.writeNoException();
            return true;
        } 
        default:
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
