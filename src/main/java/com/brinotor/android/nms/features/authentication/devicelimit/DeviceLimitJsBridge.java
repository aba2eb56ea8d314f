/*
 * Exposes three JavaScript objects to a WebView under the names LOGOUT, ERROR and
 * DEVICE_LIST_UPDATED. A page that calls postMessage() on one of them triggers the matching
 * callback on the DeviceLimitJsInterface given to the constructor. Each wrapper is an inner class,
 * so it reaches that shared interface through the enclosing instance.
 */
package com.brinotor.android.nms.features.authentication.devicelimit;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class DeviceLimitJsBridge {
    private final DeviceLimitJsInterface jsInterface;

    public DeviceLimitJsBridge(DeviceLimitJsInterface jsInterface) {
        super();

        this.jsInterface = jsInterface;
    }

    public void addJavascriptInterfaces(WebView webView) {
        // Each object's getName supplies the global name the page uses, so
        // window.LOGOUT.postMessage() calls onLogout; only methods marked @JavascriptInterface can
        // be called from the page.
        webView.addJavascriptInterface(new Logout(), new Logout().getName());
        webView.addJavascriptInterface(new Error(), new Error().getName());
        webView.addJavascriptInterface(new DeviceListUpdated(), new DeviceListUpdated().getName());
    }

    public final class Logout {
        private final String name;

        public Logout() {
            super();

            this.name = "LOGOUT";
        }

        public String getName() {
            return name;
        }

        @JavascriptInterface
        public void postMessage() {
            jsInterface.onLogout();
        }
    }

    public final class Error {
        private final String name;

        public Error() {
            super();

            this.name = "ERROR";
        }

        public String getName() {
            return name;
        }

        @JavascriptInterface
        public void postMessage() {
            jsInterface.onError();
        }
    }

    public final class DeviceListUpdated {
        private final String name;

        public DeviceListUpdated() {
            super();

            this.name = "DEVICE_LIST_UPDATED";
        }

        public String getName() {
            return name;
        }

        @JavascriptInterface
        public void postMessage() {
            jsInterface.onDeviceListUpdated();
        }
    }
}
