/*
 * Abstract binder base for IOverlayOp that adds only a zero-valued constant.
 */
package app.overlay.ipc;

import android.os.Binder;

public abstract class OverlayOpStub extends Binder implements IOverlayOp
{
    public static final int DEFAULT_CODE = 0;
}
