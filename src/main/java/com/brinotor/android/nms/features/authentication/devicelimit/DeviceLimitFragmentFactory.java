/*
 * Lets the fragment manager create DeviceLimitFragment even though it has no no-argument
 * constructor, by handing it the URL, client and bridge held here. Every other class name falls
 * through to the default reflective creation.
 */
package com.brinotor.android.nms.features.authentication.devicelimit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.Objects;

public final class DeviceLimitFragmentFactory extends FragmentFactory {
    private final String url;
    private final DeviceLimitClient webViewClient;
    private final DeviceLimitJsBridge jsBridge;

    public DeviceLimitFragmentFactory(
            String url,
            DeviceLimitClient webViewClient,
            DeviceLimitJsBridge jsBridge
    ) {
        super();

        this.url = url;
        this.webViewClient = webViewClient;
        this.jsBridge = jsBridge;
    }

    @Override
    public Fragment instantiate(
            ClassLoader classLoader,
            String className
    ) {
        // Matching is by exact fully qualified name, and each match gets a new fragment that
        // shares the same client and bridge instances.
        if (Objects.equals(className, DeviceLimitFragment.class.getName())) {
            return new DeviceLimitFragment(url, webViewClient, jsBridge);
        } else {
            Fragment fragment = super.instantiate(classLoader, className);

            return fragment;
        }
    }
}
