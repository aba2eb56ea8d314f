// Stand-in for the chart SDK's NMSApplicationPath (com.brinotor.android.nms.core), outside code that is not
// available: the SDK's data folders, here under the app's files directory.
package com.brinotor.android.nms.core;

import java.io.File;

public final class NMSApplicationPath {
    private static NMSApplicationPath instance;

    /** Folders end with a separator, because callers append file names to them. */
    public final String basemap;
    public final String plani;
    public final String rpd;

    private NMSApplicationPath(File root) {
        basemap = new File(root, "basemap").getPath() + File.separator;
        plani = new File(root, "plani").getPath() + File.separator;
        rpd = new File(root, "rpd").getPath() + File.separator;
    }

    public static synchronized NMSApplicationPath getInstance() {
        if (instance == null) {
            instance = new NMSApplicationPath(JNIHelper.getContext().getFilesDir());
        }
        return instance;
    }
}
