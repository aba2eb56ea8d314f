// Stand-in for the chart SDK's protocol interface of the same name (com.brinotor.android.nms.core.protocol),
// outside code that is not available; written from the core/ntv class that implements it.
package com.brinotor.android.nms.core.protocol;

import android.graphics.Point;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.model.CGRect;

public interface BrinotorMobileServicesInterface {
    String getLoginUrl();

    boolean isBrinotorLoginMode();

    boolean isThirdPartyUserLoggedIn();

    boolean login(String userName, String password);

    boolean isBrinotorUserLoggedIn();

    void logout();

    String getUserName();

    boolean setThirdPartyUserId(String userId);

    void setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener listener);

    void setOnObjectsAtPoint(BrinotorMobileServices.OnObjectsAtPointListener listener);

    void setOnRefreshProducts(BrinotorMobileServices.OnRefreshProductsListListener listener);

    void shutDown();

    void setOnSearchWithStatus(BrinotorMobileServices.OnSearchWithStatusListListener listener);

    boolean geoObjectsAtPoint(Point screenLoc);

    boolean searchGeoObjectsByName(String input);

    boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category);

    boolean disableGPSServices();

    boolean enableGPSServices();

    boolean refreshProductsList();

    void initializeWithSettings(NMSSettings nmsSettings, NMSInitializationListener nmsListener);

    boolean enableDownloadAreaSelector();

    boolean disableDownloadAreaSelectorAndConfirm(boolean strategy, CGRect area);

    String getVersion();

    void setOnTilesDownload(BrinotorMobileServices.OnTilesDownloadListener listener);

    boolean checkUpdates();

    boolean update(boolean force);

    boolean stopDownload();
}
