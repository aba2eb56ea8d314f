/*
 * Abstract Binder base for the service interface, with no transaction handling of its own.
 */
package app.gps.service;

import android.os.Binder;

public abstract class OchartsServiceStub extends Binder implements IOchartsService {
    public static final int DEFAULT_CODE = 0;
    
    public OchartsServiceStub() {
    }
}
