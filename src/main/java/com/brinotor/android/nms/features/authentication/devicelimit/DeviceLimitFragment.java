/*
 * Shows a web page inside a fragment. The URL, the WebViewClient and the JavaScript bridge all
 * come in through the constructor and are applied to the layout's WebView once the view exists.
 * onCreateView inflates the binding, onViewCreated configures the WebView, and onDestroyView drops
 * the binding, so getBinding only works between those callbacks.
 */
package com.brinotor.android.nms.features.authentication.devicelimit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.databinding.DeviceLimitFragmentBinding;

import java.util.Objects;

/**
 * A fragment containing the Web View.
 */
public final class DeviceLimitFragment extends Fragment {
    private final String url;
    private final DeviceLimitClient client;
    private final DeviceLimitJsBridge jsBridge;

    private DeviceLimitFragmentBinding _binding;

    /**
     * Throws NullPointerException when called before onCreateView or after onDestroyView, when
     * _binding is null.
     */
    private DeviceLimitFragmentBinding getBinding() {
        return Objects.requireNonNull(_binding);
    }

    public DeviceLimitFragment(
            String url,
            DeviceLimitClient client,
            DeviceLimitJsBridge jsBridge
    ) {
        super();

        this.url = url;
        this.client = client;
        this.jsBridge = jsBridge;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void webViewSetup() {
        WebView webView = getBinding().webView;

        webView.setWebViewClient(client);
        webView.loadUrl(url);

        webView.getSettings().setJavaScriptEnabled(true);

        jsBridge.addJavascriptInterfaces(webView);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        _binding = DeviceLimitFragmentBinding.inflate(inflater, container, false);
        ConstraintLayout root = getBinding().getRoot();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding releases the view tree while the fragment outlives its view, as on
        // the back stack; a later onCreateView inflates a fresh one.
        _binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webViewSetup();
    }
}
