package app.ui2;

import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.BrinotorMobileServices;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Walks the refreshed list. Every element must be an NMSBrinotorProduct or the cast throws, and a
 * null list throws.
 */
public final class ProductRefreshListener implements BrinotorMobileServices.OnRefreshProductsListListener {
    @Override
    public final void onRefresh(List list) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            NMSBrinotorProduct prod = (NMSBrinotorProduct) iterator.next();
            prod.getName();
            Objects.toString(prod.getExpirationDate());
        }
    }
}
