package mapplugin2;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Map plugin service interface (descriptor de.dortetia.aftrack.plugin.map.IMapOp). MapOpProxy is the
 * client side, MapOpStub the service base.
 */
public interface IMapOp extends IInterface
{
  byte[] getTile( String path ) throws RemoteException;

  String getVersion() throws RemoteException;

  String lookup( String path ) throws RemoteException;

  boolean isSupported( String path ) throws RemoteException;

  boolean putFile( String path, String key, byte[] bytes ) throws RemoteException;

  boolean addRegion( String regId, String label, int minZoom, int maxZoom,
                     double minLat, double minLon, double maxLat, double maxLon, int flags ) throws RemoteException;
}
