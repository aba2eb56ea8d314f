/*
 * Handles clicks on the map overlay's buttons, and the action code fixed at construction picks the
 * behaviour. Each case reads and writes state shared on the given MapOverlayView (infoHidden,
 * downloading, infoView, infoPanel) and passes searches or point lookups to the mobile-services
 * library. The downloading flag set for a point lookup is cleared by ObjectInfoListener once the
 * objects at that point are reported, and only then can another lookup start.
 */
package app.map5;

import android.view.View;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.BrinotorMobileServices;

import de.dortetia.aftrack.AFTrack;

import app.log.Log2;
import app.track.MapManager;

public final class  ActionClickListener2 implements View.OnClickListener
{
    /**
     * Chooses the switch branch in onClick. Codes 0 to 3 have their own cases, and any other value
     * falls to the default branch.
     */
    public final int action;
    public final MapOverlayView controller;

    public ActionClickListener2(MapOverlayView controller, int action)
    {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view)
    {
            switch (this.action)
            {
            // Action 0 toggles between the info view and the Brinotor download-area selector.
            // When the info view returns, the confirm flag passed is whether a user is logged in.
            case 0:

                    if (!controller.infoHidden)
                    {
                            controller.infoView.setVisibility(View.GONE);
                            controller.infoHidden = true;
                            BrinotorMobileServices.enableDownloadAreaSelector();
                    }
                    else if (BrinotorMobileServices.isBrinotorUserLoggedIn())
                    {
                            controller.infoView.setVisibility(View.VISIBLE);
                            controller.infoHidden = false;
                            BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(true);
                    }
                    else
                    {
                            Log2.showMessage(controller.getContext(), "No login");
                            controller.infoView.setVisibility(View.VISIBLE);
                            controller.infoHidden = false;
                            BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(false);
                    }

                    break;
                case 1:
                    controller.centerPoint.getClass();
                    controller.centerPoint.getClass();
                    BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryTide);
                    break;
                case 2:
                    controller.centerPoint.getClass();
                    controller.centerPoint.getClass();
                    BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryCurrent);
                    break;
                case 3:
                    controller.centerPoint.getClass();
                    controller.centerPoint.getClass();

                    // This guard lets only one point lookup run at a time. A second click while
                    // the flag is still true does nothing.
                    if (!controller.downloading)
                    {
                            controller.downloading = true;
                            // The lookup uses the map fragment's current centre point, not the
                            // place that was tapped.
                            BrinotorMobileServices.geoObjectsAtPoint(controller.fragment.getMapCenterPoint());
                    }

                    break;
                default:

                    // When the info view is hidden, it is restored the same way case 0 does
                    // without a login. Otherwise the info panel is made invisible, the map zoom is
                    // set to 0, the fragment is refreshed and all MapManager listeners are
                    // dropped.
                    if (controller.infoHidden)
                    {
                            controller.infoView.setVisibility(View.VISIBLE);
                            controller.infoHidden = false;
                            BrinotorMobileServices.disableDownloadAreaSelectorAndConfirm(false);
                    }
                    else
                    {   
                        controller.infoHidden = false;
                        controller.infoPanel.setVisibility(View.INVISIBLE);
                        AFTrack.setMapZoom(0);
                        controller.fragment.refreshAll();
                        MapManager.listeners.clear();
                    }
            }
    }
}
