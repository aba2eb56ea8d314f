/*
 * Extends CommandHandlerStub and only stores a ServiceConnection and an integer kind in final
 * fields, adding no behaviour of its own.
 */
package app.ui;

import android.content.ServiceConnection;

import app.overlay.ipc.CommandHandlerStub;

public final class ServiceConnectionHolder extends CommandHandlerStub {
    public final int kind;
    public final ServiceConnection roomConnection;

    public ServiceConnectionHolder(ServiceConnection connection, int kind) {
        this.kind = kind;
        this.roomConnection = connection;
    }
}
