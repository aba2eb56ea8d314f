/*
 * Binds to a sensor plugin service and keeps its ISensorOp interface in sensor while connected. On
 * connect it reads the sensor type and whether the sensor is in use, registers callbackHandler,
 * then reports both values to the handler. On disconnect only sensor is cleared, so sensorType
 * keeps its last value.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

import app.gps.ipc.SensorOpProxy;
import app.gps.ipc.SensorOpStub;
import app.handlers.TaskHandler;

import de.dortetia.aftrack.plugin.gps.ISensorOp;

public final class SensorServiceConnection implements ServiceConnection
{
	public final Handler handler;
	public final CommandRelay callbackHandler;

	public ISensorOp sensor = null;
	public int sensorType = 0;

	public SensorServiceConnection( TaskHandler handler )
	{
		super();
		callbackHandler = new CommandRelay( this, 0 );
		this.handler = handler;
	}

	@Override
	public final void onServiceConnected( final ComponentName className, final IBinder service )
	{
		int id = SensorOpStub.baseCode;
		ISensorOp op;
		if( service == null )
			op = null;
		else
		{
			// In-process binders are used directly, remote ones through a proxy
			final IInterface local = service.queryLocalInterface( "de.dortetia.aftrack.plugin.gps.ISensorOp" );
			if( local instanceof ISensorOp )
				op = (ISensorOp)local;
			else
				op = new SensorOpProxy( service );
		}
		sensor = op;
		try
		{
			sensorType = op.getSensorType();
			final boolean useSensor = sensor.getUseSensor();
			sensor.setCallbackHandler( callbackHandler );

			// The handler gets message 10, with arg1 the sensor type and arg2 0 when the sensor is
			// used or -1 when not; a RemoteException earlier in the block skips the message.
			if( handler != null )
			{
				final Message m = Message.obtain( handler, 10 );
				m.arg1 = sensorType;
				m.arg2 = useSensor ? 0 : -1;
				m.sendToTarget();
			}
		}
		catch( RemoteException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected( final ComponentName className )
	{
		sensor = null;
	}
}
