/*
 * Receiving side of the plugin command interface. It registers itself under its descriptor and
 * answers interface queries. For the control transaction it reads two ints and a string and posts
 * them as message 20 to the handler of the owning TrackRecordHolder's connection. Subclasses must
 * be TrackRecordHolder, because onTransact casts this to that type, and other codes go to Binder's
 * default handling.
 */
package mapplugin2;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import app.ui.TrackRecordHolder;

public abstract class PluginCommandHandlerStub extends Binder implements IInterface
{
  private static final String DESCRIPTOR = "de.dortetia.aftrack.plugin.map.IPluginCommandHandler";
  static final int TRANSACTION_control = IBinder.FIRST_CALL_TRANSACTION + 0;

  public PluginCommandHandlerStub()
  {
    attachInterface( this, DESCRIPTOR );
  }

  @Override
  public final IBinder asBinder()
  {
    return this;
  }

  @Override
  public final boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
  {
    // Only user-defined codes are checked against the descriptor; system codes such as
    // INTERFACE_TRANSACTION pass without it.
    if( code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION ) {
      data.enforceInterface( DESCRIPTOR );
    }
    switch( code ) {
      case INTERFACE_TRANSACTION:
        reply.writeString( DESCRIPTOR );
        return true;
      case TRANSACTION_control: {
        // The read order int, int, string must mirror how the caller wrote the arguments.
        int arg0 = data.readInt();
        int arg1 = data.readInt();
        String arg2 = data.readString();
        // forward the command to the owner's handler as message 20
        Handler handler = ( (TrackRecordHolder) this ).connection.handler;
        // With no handler the command is dropped, but the caller still receives a success reply.
        if( handler != null ) {
          Message message = Message.obtain( handler, 20 );
          message.arg1 = arg0;
          message.arg2 = arg1;
          message.obj = arg2;
          message.sendToTarget();
        }
        // Writes the no-exception marker, so the caller's readException returns normally.
        reply.writeNoException();
        return true;
      }
    }
    return super.onTransact( code, data, reply, flags );
  }

}
