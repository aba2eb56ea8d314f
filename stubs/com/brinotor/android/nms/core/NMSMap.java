// Stand-in for the chart SDK's NMSMap (com.brinotor.android.nms.core), outside code that is not available.
// It hands each SDK object its implementation. The native chart engine is not part of this build, so the
// services get an implementation that says so: initialisation ends in the listener's onError, nobody is signed
// in, and no request (login, search, download, update) starts. Markers and ground overlays need the engine
// and are refused by JNIHelper.check().
package com.brinotor.android.nms.core;

import android.content.Context;
import android.graphics.Point;

import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSGroundOverlay;
import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.NMSMarker;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.core.listen.NMSLoginWatcher;
import com.brinotor.android.nms.core.listen.NMSProductWatcher;
import com.brinotor.android.nms.core.listen.NMSSearchWatcher;
import com.brinotor.android.nms.core.listen.NMSTilesDownloadWatcher;
import com.brinotor.android.nms.core.ntv.NMSGroundOverlayNative;
import com.brinotor.android.nms.core.ntv.NMSMarkerNative;
import com.brinotor.android.nms.core.protocol.BrinotorMobileServicesInterface;
import com.brinotor.android.nms.core.protocol.NMSCameraPositionInterface;
import com.brinotor.android.nms.core.protocol.NMSGroundOverlayInterface;
import com.brinotor.android.nms.core.protocol.NMSMarkerInterface;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.ui.dialog.SSOLoginFragment;

public final class NMSMap {
    private NMSMap() {
    }

    public static BrinotorMobileServicesInterface impl(BrinotorMobileServices services) {
        return new ServicesWithoutEngine();
    }

    public static NMSCameraPositionInterface impl(NMSCameraPosition position) {
        // zoomAtCoordinate is computed by the engine alone.
        return (location, kilometers, zoom) -> {
            throw new UnsatisfiedLinkError(JNIHelper.NO_NATIVE_LIBRARY);
        };
    }

    public static NMSMarkerInterface impl(NMSMarker marker) {
        // Checked before the delegate is allocated, so no half-built native object is left to finalize.
        JNIHelper.check();
        return new NMSMarkerNative(marker);
    }

    public static NMSGroundOverlayInterface impl(NMSGroundOverlay overlay) {
        JNIHelper.check();
        return new NMSGroundOverlayNative(overlay);
    }

    /**
     * Called by the map view with its context; the SDK reads its resources through JNIHelper.getContext().
     */
    public static void start(Context context) {
        JNIHelper.setContext(context);
    }

    /**
     * Shows the SDK's sign-in page over the activity that started the map.
     */
    public static void showLogin() {
        Context context = JNIHelper.getContext();
        if (context instanceof FragmentActivity) {
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SSOLoginFragment(), SSOLoginFragment.kTag)
                    .addToBackStack(SSOLoginFragment.kTag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The SDK services as they stand without the native engine.
     */
    private static final class ServicesWithoutEngine implements BrinotorMobileServicesInterface {
        private BrinotorMobileServices.OnAuthenticationListener authListener;
        private BrinotorMobileServices.OnObjectsAtPointListener objectsAtPointListener;
        private BrinotorMobileServices.OnRefreshProductsListListener productListener;
        private BrinotorMobileServices.OnSearchWithStatusListListener searchListener;
        private BrinotorMobileServices.OnTilesDownloadListener tilesDownloadListener;

        @Override
        public void initializeWithSettings(NMSSettings nmsSettings, NMSInitializationListener nmsListener) {
            nmsListener.onError(new NMSError(-1, JNIHelper.NO_NATIVE_LIBRARY,
                    "The native chart engine could not be loaded.",
                    "Use a build that ships the chart SDK's native library."));
        }

        /** No sign-in page address is known without the engine; the login page then uses its built-in one. */
        @Override
        public String getLoginUrl() {
            return "";
        }

        @Override
        public boolean isBrinotorLoginMode() {
            return false;
        }

        @Override
        public boolean isThirdPartyUserLoggedIn() {
            return false;
        }

        @Override
        public boolean isBrinotorUserLoggedIn() {
            return false;
        }

        /** The sign-in runs in the engine, so it cannot start. */
        @Override
        public boolean login(String userName, String password) {
            return false;
        }

        @Override
        public void logout() {
            // Nobody is signed in, so there is no session to end.
        }

        /** Nobody is signed in. */
        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public boolean setThirdPartyUserId(String userId) {
            return false;
        }

        @Override
        public synchronized void setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener listener) {
            if (authListener != null) {
                NMSLoginWatcher.removeListener(authListener);
            }
            authListener = listener;
            if (authListener != null) {
                NMSLoginWatcher.addListener(authListener);
            }
        }

        @Override
        public synchronized void setOnObjectsAtPoint(BrinotorMobileServices.OnObjectsAtPointListener listener) {
            if (objectsAtPointListener != null) {
                NMSSearchWatcher.removeListener(objectsAtPointListener);
            }
            objectsAtPointListener = listener;
            if (objectsAtPointListener != null) {
                NMSSearchWatcher.addListener(objectsAtPointListener);
            }
        }

        @Override
        public synchronized void setOnRefreshProducts(BrinotorMobileServices.OnRefreshProductsListListener listener) {
            if (productListener != null) {
                NMSProductWatcher.removeListener(productListener);
            }
            productListener = listener;
            if (productListener != null) {
                NMSProductWatcher.addListener(productListener);
            }
        }

        @Override
        public synchronized void setOnSearchWithStatus(BrinotorMobileServices.OnSearchWithStatusListListener listener) {
            if (searchListener != null) {
                NMSSearchWatcher.removeListener(searchListener);
            }
            searchListener = listener;
            if (searchListener != null) {
                NMSSearchWatcher.addListener(searchListener);
            }
        }

        @Override
        public synchronized void setOnTilesDownload(BrinotorMobileServices.OnTilesDownloadListener listener) {
            if (tilesDownloadListener != null) {
                NMSTilesDownloadWatcher.removeListener(tilesDownloadListener);
            }
            tilesDownloadListener = listener;
            if (tilesDownloadListener != null) {
                NMSTilesDownloadWatcher.addListener(tilesDownloadListener);
            }
        }

        @Override
        public void shutDown() {
            // Nothing was started, so nothing is released.
        }

        // The requests below are carried out by the engine; without it none starts.

        @Override
        public boolean geoObjectsAtPoint(Point screenLoc) {
            return false;
        }

        @Override
        public boolean searchGeoObjectsByName(String input) {
            return false;
        }

        @Override
        public boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category) {
            return false;
        }

        @Override
        public boolean disableGPSServices() {
            return false;
        }

        @Override
        public boolean enableGPSServices() {
            return false;
        }

        @Override
        public boolean refreshProductsList() {
            return false;
        }

        @Override
        public boolean enableDownloadAreaSelector() {
            return false;
        }

        @Override
        public boolean disableDownloadAreaSelectorAndConfirm(boolean strategy, CGRect area) {
            return false;
        }

        @Override
        public boolean checkUpdates() {
            return false;
        }

        @Override
        public boolean update(boolean force) {
            return false;
        }

        @Override
        public boolean stopDownload() {
            return false;
        }

        /** The version is that of the native library, which is absent. */
        @Override
        public String getVersion() {
            return null;
        }
    }
}
