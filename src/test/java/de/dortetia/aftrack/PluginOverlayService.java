package de.dortetia.aftrack;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.overlay.ipc.OverlayOpStub;
import app.ui.ServiceConnectionHolder;

/**
 * An overlay plugin's service as another app gives it: the app's IOverlayOp calls reach it as binder transactions.
 * It answers its priority (call 2) and that it is visible (call 3); the plugin answers the others.
 */
public abstract class PluginOverlayService extends OverlayOpStub {
	final int priority;

	protected PluginOverlayService(int priority) {
		this.priority = priority;
	}

	/** The answer to any other call, written after the no-exception header. */
	protected abstract void answer(int code, Parcel data, Parcel reply) throws RemoteException;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
		data.enforceInterface("de.dortetia.aftrack.plugin.overlay.IOverlayOp");
		reply.writeNoException();
		if (code == 2) reply.writeInt(priority);
		else if (code == 3) reply.writeInt(1);
		else answer(code, data, reply);
		return true;
	}

	public void restartSensor() {}
	public int getPriority() { return priority; }
	public boolean isVisible() { return true; }
	public String getName() { return null; }
	public void postMessage(long timestamp, String message) {}
	public void registerCallback(ServiceConnectionHolder cb) {}
	public IBinder asBinder() { return this; }
}
