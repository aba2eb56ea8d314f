/*
 * Client-side Binder proxy for the map plugin interface. Each method writes the interface
 * descriptor and its arguments into a Parcel, sends them with a fixed transaction code, rethrows
 * any exception the remote side reported, and reads the typed result. Parcels are obtained per
 * call and recycled in finally, so they are returned even when transact or readException throws.
 * Argument order and codes must match the receiving side exactly.
 */
package mapplugin2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MapOpProxy implements IMapOp
{
  /**
   * Written as the first token of every request; it must equal the descriptor the receiving side
   * expects.
   */
  private static final String DESCRIPTOR = "de.dortetia.aftrack.plugin.map.IMapOp";
  public final IBinder binder;

  public MapOpProxy( IBinder binder )
  {
    this.binder = binder;
  }

  @Override
  public final IBinder asBinder()
  {
    return binder;
  }

  public final byte[] getTile( String path ) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken( DESCRIPTOR );
      data.writeString( path );
      // Flags 0 make this a synchronous two-way call that waits for the reply.
      binder.transact( 6, data, reply, 0 );
      // Rethrows an exception the remote implementation wrote into the reply, before any result is
      // read.
      reply.readException();
      return reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public final String getVersion() throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken( DESCRIPTOR );
      binder.transact( 2, data, reply, 0 );
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public final String lookup( String path ) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken( DESCRIPTOR );
      data.writeString( path );
      binder.transact( 3, data, reply, 0 );
      reply.readException();
      return reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public final boolean isSupported( String path ) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken( DESCRIPTOR );
      data.writeString( path );
      binder.transact( 7, data, reply, 0 );
      reply.readException();
      // Booleans travel as an int, and any nonzero value reads as true.
      return 0 != reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public final boolean putFile( String path, String key, byte[] bytes ) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken( DESCRIPTOR );
      data.writeString( path );
      // A fixed empty string fills the second string slot, so the receiver reads three strings
      // before the byte array.
      data.writeString( "" );
      data.writeString( key );
      data.writeByteArray( bytes );
      binder.transact( 4, data, reply, 0 );
      reply.readException();
      return 0 != reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public final boolean addRegion( String regId, String label, int minZoom, int maxZoom,
                            double minLat, double minLon, double maxLat, double maxLon, int flags ) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The order is two strings, minimum and maximum zoom, the box as min latitude, min
      // longitude, max latitude, max longitude, then flags. Reordering breaks the receiver.
      data.writeInterfaceToken( DESCRIPTOR );
      data.writeString( regId );
      data.writeString( label );
      data.writeInt( minZoom );
      data.writeInt( maxZoom );
      data.writeDouble( minLat );
      data.writeDouble( minLon );
      data.writeDouble( maxLat );
      data.writeDouble( maxLon );
      data.writeInt( flags );
      binder.transact( 5, data, reply, 0 );
      reply.readException();
      return 0 != reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
