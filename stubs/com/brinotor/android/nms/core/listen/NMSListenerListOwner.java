// Stand-in for the chart SDK's NMSListenerListOwner (com.brinotor.android.nms.core.listen), outside code that is
// not available: keeps a listener list free of nulls and repeated references.
package com.brinotor.android.nms.core.listen;

import java.util.List;

public final class NMSListenerListOwner {
    private NMSListenerListOwner() {
    }

    public static <T> void addListenerToList(List<T> list, T listener) {
        if (listener == null) {
            return;
        }
        synchronized (list) {
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public static <T> void removeListenerFromList(List<T> list, T listener) {
        synchronized (list) {
            list.remove(listener);
        }
    }
}
