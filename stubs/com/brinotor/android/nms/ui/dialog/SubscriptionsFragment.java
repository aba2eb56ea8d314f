// Stand-in for the chart SDK's SubscriptionsFragment (com.brinotor.android.nms.ui.dialog), outside code that is
// not available. The subscription list comes from the native engine and its vendor sign-in, neither of which
// is part of this build; the page is shown only after a sign-in succeeds, which never happens here.
package com.brinotor.android.nms.ui.dialog;

import androidx.fragment.app.Fragment;

public class SubscriptionsFragment extends Fragment {
    public static final String kTag = SubscriptionsFragment.class.getSimpleName();
}
