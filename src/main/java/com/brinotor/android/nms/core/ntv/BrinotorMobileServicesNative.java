/*
 * Bridges the Java services object to a native library. Most public methods forward to a private
 * native method, and most of those calls pass the inherited ref along. Initialization first sends
 * device and display facts to native code and only then starts native initialization, so those
 * calls must stay ahead of it. Callback listeners never reach native code. Each setter registers
 * its listener with a static watcher class and keeps it in a field, so the old one can be
 * unregistered when it is replaced.
 */
package com.brinotor.android.nms.core.ntv;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.listen.NMSLoginWatcher;
import com.brinotor.android.nms.core.listen.NMSProductWatcher;
import com.brinotor.android.nms.core.listen.NMSSearchWatcher;
import com.brinotor.android.nms.core.listen.NMSTilesDownloadWatcher;
import com.brinotor.android.nms.core.protocol.BrinotorMobileServicesInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.CGRect;

import java.util.UUID;

public class BrinotorMobileServicesNative extends NMSDelegateObject<BrinotorMobileServices> implements BrinotorMobileServicesInterface {
    private static final String TAG = BrinotorMobileServicesNative.class.getSimpleName();
    /**
     * Currently registered listeners, one per callback kind. Each setter reads the old value to
     * unregister it, so these fields should change only through their synchronized setters or the
     * watchers will hold stale listeners.
     */
    private BrinotorMobileServices.OnAuthenticationListener authListener;
    private BrinotorMobileServices.OnObjectsAtPointListener objectsAtPointListener;
    private BrinotorMobileServices.OnRefreshProductsListListener productListener;
    private BrinotorMobileServices.OnSearchWithStatusListListener searchListener;
    private BrinotorMobileServices.OnTilesDownloadListener tilesDownloadListener;
    public BrinotorMobileServicesNative(BrinotorMobileServices delegate) {
        super(delegate);
    }

    /**
     * Supplies ref to the static native setDeviceInfo; initializeWithSettings is the only caller,
     * just before native initialization starts.
     */
    private void setDeviceInfo(String deviceId, String systemVersion, String deviceModel, boolean isTablet) {
        setDeviceInfo(ref, deviceId, systemVersion, deviceModel, isTablet);
    }

    /**
     * Supplies ref to the static native setDisplayInfo; initializeWithSettings is the only caller.
     */
    private void setDisplayInfo(float density, int widthPixels, int heightPixels) {
        setDisplayInfo(ref, density, widthPixels, heightPixels);
    }

    /**
     * The params argument is ignored. The native create receives only ref, and its long result is
     * returned unchanged.
     */
    @Override
    public <T> long create(T params) {
        return create(ref);
    }

    /**
     * The params argument is ignored; only ref reaches the native destroy.
     */
    @Override
    public <T> void destroy(T params) {
        destroy(ref);
    }

    /**
     * Unlike most methods here, getLoginPageUrl and performLogin take no ref argument, so nothing
     * ties them to this services object on the Java side.
     */
    @Override
    public String getLoginUrl() {
        return getLoginPageUrl();
    }

    @Override
    public boolean isBrinotorLoginMode() {
        return IsBrinotorLoginMode(ref);
    }

    @Override
    public boolean isThirdPartyUserLoggedIn() {
        return IsThirdPartyUserLoggedIn(ref);
    }

    @Override
    public boolean login(String userName, String password) {
        return performLogin(userName, password);
    }

    @Override
    public boolean isBrinotorUserLoggedIn() {
        return isBrinotorUserLoggedIn(ref);
    }

    @Override
    public void logout() {
        logout(ref);
    }

    @Override
    public String getUserName() {
        return getUserName(ref);
    }

    @Override
    public boolean setThirdPartyUserId(String UserId) {
        return  SetThirdPartyUserId(ref,UserId);
    }

    /**
     * Replaces the authentication listener: the previous one is removed from NMSLoginWatcher
     * before the new one is stored, and passing null just clears it. Synchronization keeps two
     * concurrent calls from both removing the same old listener and then leaving two new ones
     * registered.
     */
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

    /**
     * Same replace pattern, registering with NMSSearchWatcher. The search-with-status listener
     * also goes to that watcher but is tracked in its own field, so replacing one leaves the other
     * registered.
     */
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

    /**
     * Same replace pattern, registering with NMSProductWatcher; null unregisters without adding
     * anything.
     */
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
    public void shutDown() {
        shutDown(ref);
    }

    /**
     * Removes only the previous searchListener from NMSSearchWatcher, leaving any objects-at-point
     * listener in place.
     */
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

    /**
     * Converts a screen point into scrolled content coordinates. For example, a tap at (100, 50)
     * on a view scrolled by (0, 200) becomes (100, 250). BrinotorMobileServices.getCurrentView()
     * must return a view, since its scroll offsets are read directly.
     */
    @Override
    public boolean geoObjectsAtPoint(Point screenLoc) {
        // Shift the screen point by the current view's scroll offset
        int dX = BrinotorMobileServices.getCurrentView().getScrollX();
        int dY = BrinotorMobileServices.getCurrentView().getScrollY();
        CGPoint coordinatePoint = CGPoint.CGPointMake(dX + screenLoc.x, dY + screenLoc.y);
        // The same shifted point is sent as both the top-left and the bottom-right corner, so the
        // native query covers a single point, not an area.
        return geoObjectsAtPoint(ref, coordinatePoint, coordinatePoint);
    }

    @Override
    public boolean searchGeoObjectsByName(String input) {
        return searchGeoObjectsByName(ref, input);
    }

    /**
     * Sends the enum ordinal, so reordering or inserting NMSSearchCategory constants changes which
     * number the native side receives for a category.
     */
    @Override
    public boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category) {
        return searchGeoObjectsByCategory(ref, category.ordinal());
    }

    @Override
    public boolean disableGPSServices() {
        return disableGPSServices(ref);
    }

    @Override
    public boolean enableGPSServices() {
        return enableGPSServices(ref);
    }

    @Override
    public boolean refreshProductsList() {
        return RefreshProductsList(ref);
    }

    /**
     * Gathers device facts before native initialization: a fresh random UUID, so the device id
     * differs on every call, plus the OS release, the device model and the isTablet boolean
     * resource for the current configuration. JNIHelper.getContext() must return a context,
     * because getResources is called on it directly.
     */
    @Override
    public void initializeWithSettings(final NMSSettings nmsSettings, final NMSInitializationListener nmsListener) {
        Context context = JNIHelper.getContext();
        String deviceId = UUID.randomUUID().toString();
        String systemVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        setDeviceInfo(deviceId, systemVersion, deviceModel, isTablet);
        // Density and the pixel width and height come from the current DisplayMetrics, so they
        // follow the orientation at the time of the call.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        setDisplayInfo(metrics.density, metrics.widthPixels, metrics.heightPixels);
        // Only the version, the model and the tablet flag are logged; the random device id is not.
        Log.i(TAG, "systemVersion:" + systemVersion);
        Log.i(TAG, "deviceModel:" + deviceModel);
        Log.i(TAG, "isTablet:" + (isTablet ?"true":"false"));
        // The native initialize runs last, after the device and display info are set, and receives
        // the context, ref, settings and completion listener.
        initializeWithSettings(context, ref, nmsSettings, nmsListener);
    }

    @Override
    public boolean enableDownloadAreaSelector() {
        return enableDownloadAreaSelector(ref);
    }

    /**
     * Unpacks the rectangle into its getLlx, getLly, getUrx and getUry values, in that order,
     * after strategy. A null area throws NullPointerException before native code runs.
     */
    @Override
    public boolean disableDownloadAreaSelectorAndConfirm(boolean strategy, CGRect area) {
        return disableDownloadAreaSelectorAndConfirm(ref,strategy, area.getLlx(), area.getLly(), area.getUrx(), area.getUry());
    }

    /**
     * Declared native directly and takes no ref argument; checkUpdates, update and stopDownload
     * below follow the same pattern.
     */
    @Override
    public native String getVersion();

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
    public native boolean checkUpdates();

    @Override
    public native boolean update(boolean force);

    @Override
    public native boolean stopDownload();

    /**
     * These static natives receive the services object explicitly as nms. create and destroy
     * further down are instance natives instead.
     */
    private static native boolean IsBrinotorLoginMode(BrinotorMobileServices nms);

    private static native boolean IsThirdPartyUserLoggedIn(BrinotorMobileServices nms);

    private static native void logout(BrinotorMobileServices nms);

    private static native String getLoginPageUrl();

    private static native boolean performLogin(String userName, String password);

    private static native boolean isBrinotorUserLoggedIn(BrinotorMobileServices nms);

    private static native String getUserName(BrinotorMobileServices nms);

    private static native boolean SetThirdPartyUserId(BrinotorMobileServices nms, String userId);

    private static native void shutDown(BrinotorMobileServices nms);

    private static native boolean geoObjectsAtPoint(BrinotorMobileServices nms, CGPoint topLeftPoint, CGPoint bottomRightPoint);

    private static native boolean searchGeoObjectsByName(BrinotorMobileServices nms, String name);

    private static native boolean searchGeoObjectsByCategory(BrinotorMobileServices nms, int category);

    private static native boolean disableGPSServices(BrinotorMobileServices nms);

    private static native boolean enableGPSServices(BrinotorMobileServices nms);

    private static native boolean RefreshProductsList(BrinotorMobileServices nms);

    private static native void initializeWithSettings(Context context, BrinotorMobileServices nms, NMSSettings nmsSettings, NMSInitializationListener nmsListener);

    private static native boolean enableDownloadAreaSelector(BrinotorMobileServices nms);

    private static native boolean disableDownloadAreaSelectorAndConfirm(BrinotorMobileServices nms , boolean strategy, int llx, int lly, int urx, int ury);

    private native long create(BrinotorMobileServices params);

    private native void destroy(BrinotorMobileServices params);

    private static native void setDeviceInfo(BrinotorMobileServices nms, String deviceId, String systemVersion, String deviceModel, boolean isTablet);

    /**
     * Receives DisplayMetrics widthPixels and heightPixels from setDisplayInfo, whatever the
     * parameter names suggest.
     */
    private static native void setDisplayInfo(BrinotorMobileServices nms, float density, int widthDpi,int heightDpi);

}
