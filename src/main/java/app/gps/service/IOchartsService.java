package app.gps.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the oCharts map plugin service ("org.ocharts.mapplugin.service.IOchartsService").
 */
public interface IOchartsService extends IInterface {
    boolean isReady() throws RemoteException;
}
