package com.brinotor.android.nms;

import android.graphics.Point;

import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.NMSError;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.core.protocol.BrinotorMobileServicesInterface;

import java.util.List;

/**
 * Entry point to the SDK services.
 */
public final class BrinotorMobileServices {
    /**
     * This is the only instance, built in the static block. Every static method goes through its
     * servicesImpl.
     */
    private static BrinotorMobileServices instance;

    static {
        instance = new BrinotorMobileServices();
        // servicesImpl is set right after construction. The field has no initializer of its own
        // that could overwrite it.
        instance.servicesImpl = (BrinotorMobileServicesInterface) NMSMap.impl(instance);
    }

    private BrinotorMobileServicesInterface servicesImpl;

    // The method requires map view from App to setup selected rect.
    private static NMSMapView mCurrentMapView;

    /**
     * The method runs query to server for available and updated map(s).
     *
     * @return {@code true} if query for updates started.
     * @see OnTilesDownloadListener#onTilesUpdateInfo(long)
     */
    public static boolean checkUpdates() {
        // The return value only tells whether the query started. The number of updated files
        // arrives later through onTilesUpdateInfo.
        return instance.servicesImpl.checkUpdates();
    }

    /**
     * Disables download area selector on the map and confirms the selected area of the current map view.
     *
     * @param updateAfter
     * @return {@code false} if no current map view is set.
     */
    public static boolean disableDownloadAreaSelectorAndConfirm(
            boolean updateAfter) {
        // The selected rect comes from the current map view. Without one, the method returns false
        // and the implementation is not called.
        if (mCurrentMapView == null) {
            return false;
        }

        return instance.servicesImpl.disableDownloadAreaSelectorAndConfirm(updateAfter,
                mCurrentMapView.getSelectedRect());
    }

    /**
     * Disables GPS services in the app. You can enable GPS services again with {@link #enableGPSServices()}.
     *
     * @return {@code true} if services were stopped.
     */
    public static boolean disableGPSServices() {
        return instance.servicesImpl.disableGPSServices();
    }

    /**
     * Enables download area selector on the map.
     *
     * @return
     * @see #disableDownloadAreaSelectorAndConfirm(boolean)
     */
    public static boolean enableDownloadAreaSelector() {
        return instance.servicesImpl.enableDownloadAreaSelector();
    }

    /**
     * Enables GPS services in the app.
     * If you want to explicitly disable them you can use {@link #disableGPSServices()}.
     *
     * @return
     */
    public static boolean enableGPSServices() {
        return instance.servicesImpl.enableGPSServices();
    }

    /**
     * Start getting the list of objects which located close to the point on the map. The result will gets to the
     * OnObjectsAtPointListener.objectsAtPoint
     *
     * @param pointOnTheMap Point on the screen.
     * @return
     * @see OnObjectsAtPointListener
     * @see #setOnObjectsAtPoint
     */
    public static boolean geoObjectsAtPoint(Point pointOnTheMap) {
        // The point is in screen coordinates, not a geographic position. Results arrive through
        // OnObjectsAtPointListener.
        return instance.servicesImpl.geoObjectsAtPoint(pointOnTheMap);
    }

    /**
     * @return Currently set map.
     */
    public static NMSMapView getCurrentView() {
        return mCurrentMapView;
    }

    /**
     * Returns URL for login window.
     *
     * @see #getUserName()
     */
    public static String getLoginUrl() {
        return instance.servicesImpl.getLoginUrl();
    }

    /**
     * Returns the name of the logged in user.
     *
     * @see #getLoginUrl()
     */
    public static String getUserName() {
        return instance.servicesImpl.getUserName();
    }

    /**
     * Use this method for initializing services.
     * <p>
     * More information about settings can be found at {@link NMSSettings} classes.
     *
     * @param settings   Settings of the application.
     * @param initializeListener Listener being notified when initialization is over.
     */
    public static void initializeWithSettings(NMSSettings settings, NMSInitializationListener initializeListener) {
        // JNIHelper.init runs before the implementation is initialized, so the native side is set
        // up first.
        JNIHelper.init();
        instance.servicesImpl.initializeWithSettings(settings, initializeListener);
    }

    /**
     * @return {@code true} if the SDK has been successfully initialized.
     */
    public static boolean isInitialized() {
        // The initialization state comes from JNIHelper, not from servicesImpl.
        return JNIHelper.isInitialized();
    }

    /**
     * Returns whether the user is logged in with login and password.
     *
     * @return {@code false} if user is not logged in or not logged with login and password.
     */
    public static boolean isBrinotorUserLoggedIn() {
        return instance.servicesImpl.isBrinotorUserLoggedIn();
    }

    /**
     * Returns is user as ThirdParty logged in.
     *
     * @return {@code false} if user is not logged in or not logged with external user id.
     */
    public static boolean isThirdPartyUserLoggedIn() {
        return instance.servicesImpl.isThirdPartyUserLoggedIn();
    }

    /**
     * Logs in with account details.
     *
     * @param email    email account.
     * @param password password.
     * @return {@code true} if login was started with login and password.
     * @see #setOnAuthentication(com.brinotor.android.nms.BrinotorMobileServices.OnAuthenticationListener)
     */
    public static boolean login(String email, String password) {
        // The return value only tells whether login started. The outcome arrives through
        // OnAuthenticationListener.
        return instance.servicesImpl.login(email, password);
    }

    /**
     * Logging out from cloud services.
     *
     * @see #refreshProductsList()
     */
    public static void logout() {
        instance.servicesImpl.logout();
    }

    /**
     * Calls {@link com.brinotor.android.nms.core.NMSMap#showLogin()} when in login mode.
     *
     * @return {@code true} when the login was shown.
     */
    public static boolean brinotorUser() {
        // The login is shown only in Brinotor login mode. Otherwise nothing is shown and false is
        // returned.
        if (instance.servicesImpl.isBrinotorLoginMode()) {
            NMSMap.showLogin();
            return true;
        }
        return false;
    }

    /**
     * Refreshes list of products. The result is sent through {@link OnRefreshProductsListListener#onRefresh(java.util.List)}.
     *
     * @return
     * @see OnRefreshProductsListListener
     */
    public static boolean refreshProductsList() {
        return instance.servicesImpl.refreshProductsList();
    }

    /**
     * Creates an asynchronous request to get list of NMSGeoObject. Results are returned using listener
     * OnSearchWithStatusListListener.onSearchWithStatus
     *
     * @param searchCategory search category
     * @return
     * @see OnSearchWithStatusListListener
     */
    public static boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory searchCategory) {
        return instance.servicesImpl.searchGeoObjectsByCategory(searchCategory);
    }

    /**
     * Creates an asynchronous request to get list of NMSGeoObject. Results will be returned using listener OnSearchWithStatusListListener.onSearchWithStatus
     *
     * @param searchString name of the item
     * @return
     * @see OnSearchWithStatusListListener
     */
    public static boolean searchGeoObjectsByName(String searchString) {
        return instance.servicesImpl.searchGeoObjectsByName(searchString);
    }

    /**
     * Used to get the result of log in or log out events.
     *
     * @param authenticationListener The event with status of login to the server.
     * @see #login(String, String)
     * @see #logout()
     */
    public static void setOnAuthentication(OnAuthenticationListener authenticationListener) {
        instance.servicesImpl.setOnAuthentication(authenticationListener);
    }

    /**
     * Used to get the result of objects at a point.
     *
     * @param objectsAtPointListener A listener for status of ObjectsAtPoint method.
     * @see #geoObjectsAtPoint(android.graphics.Point)
     */
    public static void setOnObjectsAtPoint(OnObjectsAtPointListener objectsAtPointListener) {
        instance.servicesImpl.setOnObjectsAtPoint(objectsAtPointListener);
    }

    /**
     * Used to get the list of products in the application.
     *
     * @param refreshProductsListListener
     * @see #refreshProductsList()
     */
    public static void setOnRefreshProducts(OnRefreshProductsListListener refreshProductsListListener) {
        instance.servicesImpl.setOnRefreshProducts(refreshProductsListListener);
    }

    /**
     * Used to get the status of objects search.
     *
     * @param searchWithStatusListListener the listener which deals with search results.
     * @see #searchGeoObjectsByName(String)
     * @see #searchGeoObjectsByCategory(com.brinotor.android.nms.NMSEnum.NMSSearchCategory)
     */
    public static void setOnSearchWithStatus(OnSearchWithStatusListListener searchWithStatusListListener) {
        instance.servicesImpl.setOnSearchWithStatus(searchWithStatusListListener);
    }

    /**
     * Used to get the result status of tiles download/update events.
     *
     * @param tilesDownloadListener
     * @see #disableDownloadAreaSelectorAndConfirm(boolean)
     * @see #checkUpdates()
     * @see #enableDownloadAreaSelector()
     */
    public static void setOnTilesDownload(OnTilesDownloadListener tilesDownloadListener) {
        instance.servicesImpl.setOnTilesDownload(tilesDownloadListener);
    }

    /**
     * Logs in with an external user ID.
     *
     * @param externalUserID external user ID.
     * @see #setOnAuthentication(com.brinotor.android.nms.BrinotorMobileServices.OnAuthenticationListener)
     */
    public static boolean setThirdPartyUserId(String externalUserID) {
        // As with login, the outcome arrives through OnAuthenticationListener.
        return instance.servicesImpl.setThirdPartyUserId(externalUserID);
    }

    /**
     * It cleans and releases memory taken up by the services of the SDK.
     */
    public static  void shutDown() {
        // Only the implementation is told to shut down. The static instance stays, so later calls
        // still reach the same servicesImpl.
        instance.servicesImpl.shutDown();
    }

    /**
     * Cancels currently running download/update request.
     *
     * @return
     * @see #checkUpdates()
     * @see #disableDownloadAreaSelectorAndConfirm(boolean)
     */
    public static boolean stopDownload() {
        return instance.servicesImpl.stopDownload();
    }

    /**
     * Starts updating the maps.
     *
     * @param visibleAreaSelection
     * @see #stopDownload()
     */
    public static boolean update(boolean visibleAreaSelection) {
        return instance.servicesImpl.update(visibleAreaSelection);
    }

    /**
     * @return version of the SDK.
     */
    public static String version() {
        return instance.servicesImpl.getVersion();
    }

    /**
     * Results of the async requests come through these listeners. The boolean returned by a
     * request method only tells whether it started.
     */
    public static interface OnAuthenticationListener extends NMSWatcher.NMSAbstractListener {
        public void onStatusChanged(String authenticationStatus);
    }

    public static interface OnObjectsAtPointListener extends NMSWatcher.NMSAbstractListener {
        public void objectsAtPoint(List<NMSGeoObject> objectsAtPoint);
    }

    public static interface OnRefreshProductsListListener extends NMSWatcher.NMSAbstractListener {
        public void onRefresh(List<NMSBrinotorProduct> refreshProductsList);
    }

    public static interface OnSearchWithStatusListListener extends NMSWatcher.NMSAbstractListener {
        public void onSearchWithStatus(NMSEnum.NMSGeoObjectSearchStatus searchStatus, List<NMSGeoObject> searchWithResults);
    }

    public static interface OnTilesDownloadListener extends NMSWatcher.NMSAbstractListener {
        public void onTilesDownloadError(NMSError error);

        /**
         * For example, 250 tiles processed of 1000 total is 25%. Guard against a total of 0 before
         * dividing.
         */
        public void onTilesDownloadProgress(long tilesProcessed, long totalTiles);

        public void onTilesDownloadStatusChanged(NMSEnum.NMSTilesDownloadStatus tilesDownloadStatus);

        public void onTilesUpdateInfo(long filesCount);
    }
}
