/*
 * Abstract Binder base for IBinaryOp implementations, with a constant baseCode of zero.
 */
package app.gps.ipc;

import android.os.Binder;

import de.dortetia.aftrack.plugin.gps.IBinaryOp;

public abstract class BinaryOpStub extends Binder implements IBinaryOp {
    public static final int baseCode;

    static {
        baseCode = 0;
    }
}
