/*
 * Abstract Binder base for IMapOp implementations, with a DEFAULT_FLAGS constant of 0.
 */
package mapplugin2;

import android.os.Binder;

public abstract class MapOpStub extends Binder implements IMapOp
{
  public static final int DEFAULT_FLAGS = 0;

  public MapOpStub()
  {
  }

}
