/*
 * Abstract binder base for IBinaryOp that adds only a zero-valued constant.
 */
package app.overlay.ipc;

import android.os.Binder;

public abstract class BinaryOpStub extends Binder implements IBinaryOp
{
    public static final int DEFAULT_CODE = 0;
}
