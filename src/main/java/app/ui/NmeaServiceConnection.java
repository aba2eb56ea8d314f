/*
 * Binds to a GPS plugin service and keeps its IBinaryOp interface in binaryOp while connected. On
 * connect the binder is turned into that interface, a fixed command is sent and callbackHandler is
 * registered for callbacks; on disconnect the field is cleared. sendNmeaCommand forwards a command
 * through the stored interface, so it must only be called between connect and disconnect.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.plugin.gps.IBinaryOp;

import app.gps.ipc.BinaryOpProxy;
import app.gps.ipc.BinaryOpStub;

public final class NmeaServiceConnection implements ServiceConnection
{
	public final AFTrack context;
	public final CommandRelay callbackHandler;

	public IBinaryOp binaryOp = null;

	public NmeaServiceConnection( final AFTrack context )
	{
		super();
		callbackHandler = new CommandRelay( this, 1 );
		this.context = context;
	}

	public final boolean sendNmeaCommand( final String command )
	{
		try
		{
			return binaryOp.getNMEA( command );
		}
		catch( final RemoteException e )
		{
			e.printStackTrace();
		}
		// A RemoteException is printed and reported as false.
		return false;
	}

	@Override
	public final void onServiceConnected( final ComponentName className, final IBinder iservice )
	{
		int id = BinaryOpStub.baseCode;
		IBinaryOp op;
		if( iservice == null )
			op = null;
		else
		{
			// In-process binders are used directly, remote ones through a proxy
			final IInterface local = iservice.queryLocalInterface( "de.dortetia.aftrack.plugin.gps.IBinaryOp" );
			if( local instanceof IBinaryOp )
				op = (IBinaryOp)local;
			else
				op = new BinaryOpProxy( iservice );
		}
		binaryOp = op;
		try
		{
			// The command is sent before the callback is registered, so a RemoteException from it
			// skips the registration.
			op.getNMEA( "$PMTK182,2,1*" );
			binaryOp.setCallbackHandler( callbackHandler );
		}
		catch( RemoteException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected( final ComponentName className )
	{
		binaryOp = null;
	}
}
