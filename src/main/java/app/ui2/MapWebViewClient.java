/*
 * Both shouldInterceptRequest overloads decode the cache-relative path and pass it, with
 * MapManager's current map name and the cache directory, to NavDataManager. Afterwards they return
 * the superclass response, so the WebView still loads the resource itself. The intercepted flag
 * links the two overloads: once the request-based one has run, the String one stops forwarding.
 * Both shouldOverrideUrlLoading overloads send mailto, http and https URLs to an ACTION_VIEW
 * intent.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.track.MapManager;
import app.track.NavDataManager;

import de.dortetia.aftrack.display.MapFragmentBase;

import java.net.URLDecoder;

/**
 * WebView client for chart pages. Each resource path after the nav-data cache directory goes to NavDataManager:
 * .htm, .html and .css to loadChartText, anything else to exportBitmap. External links are opened
 * outside the WebView.
 */
public final class MapWebViewClient extends WebViewClient {
    
    /**
     * Supplies nvCacheDir for splitting URLs and starts the external-link activities.
     */
    public final MapFragmentBase mapFragment;
    /**
     * Set on the first request-based call and never reset, so from then on the String overload
     * only defers to the superclass.
     */
    public boolean intercepted = false;

    public MapWebViewClient(MapFragmentBase fragment) {
        this.mapFragment = fragment;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        try {
            // A URL that does not contain the cache directory has no element 1 and ends in the catch.
            URLDecoder.decode(url.split(mapFragment.nvCacheDir)[1], "UTF-8");
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        super.onLoadResource(view, url);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        MapFragmentBase self = mapFragment;
        // Set before the try, so a request that fails to decode still disables the String
        // overload.
        intercepted = true;
        try {
            String url = request.getUrl().toString();
            request.getMethod();
            // With cache directory "/c", "file:///c/a%20b/page.html" gives "/a b/page.html". split
            // treats the directory as a regular expression.
            String localPath = URLDecoder.decode(url.split(self.nvCacheDir)[1], "UTF-8");
            // The checks run on the lowercased path, so "/a/Page.HTM" goes to loadChartText.
            // Because "html" also ends in "htm", the html test is covered by the htm one.
            if (localPath.toLowerCase().endsWith("htm") || localPath.toLowerCase().endsWith("html") || localPath.toLowerCase().endsWith("css")) {
                NavDataManager.loadChartText(MapManager.getCurrentName(), localPath, self.nvCacheDir);
            } else {
                NavDataManager.exportBitmap(MapManager.getCurrentName(), localPath, self.nvCacheDir);
            }
        } catch (Exception e) {
            request.getUrl().toString();
            e.getLocalizedMessage();
        }
        // The default WebViewClient returns null here, which lets the WebView fetch the resource
        // normally.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        int currentMode = MapFragmentBase.viewMode;
        if (url.startsWith("mailto:") || url.startsWith("http://") || url.startsWith("https://")) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            mapFragment.startActivity(browserIntent);
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Older Android versions call this String overload instead, and it applies the same scheme
     * rule.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        int currentMode = MapFragmentBase.viewMode;
        if (url.startsWith("mailto:") || url.startsWith("http://") || url.startsWith("https://")) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            mapFragment.startActivity(browserIntent);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        MapFragmentBase self = mapFragment;
        // Legacy path: only used when the request-based overload was never called
        if (!intercepted) {
            try {
                // Uses the same split and decode as the request overload, so the same URL gives
                // the same local path.
                String localPath = URLDecoder.decode(url.split(self.nvCacheDir)[1], "UTF-8");
                if (localPath.toLowerCase().endsWith("htm") || localPath.toLowerCase().endsWith("html") || localPath.toLowerCase().endsWith("css")) {
                    NavDataManager.loadChartText(MapManager.getCurrentName(), localPath, self.nvCacheDir);
                } else {
                    NavDataManager.exportBitmap(MapManager.getCurrentName(), localPath, self.nvCacheDir);
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
