/*
 * Keeps link clicks from loading inside a dialog's WebView. A URL starting with http closes the
 * dialog and opens through an ACTION_VIEW intent started from the fragment's activity. Mode 0
 * expects a MapFragmentBase and every other mode an OfflineMapListFragment, which changes only the
 * cast and the log tag. Every URL returns true, so the WebView never loads it itself and non-http
 * links are dropped.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.display.MapFragmentBase;

import app.log.Log2;

public final class UrlOverrideClient extends WebViewClient {
    public final int mode;
    public final Fragment fragment;
    public final Dialog dialog;

    public UrlOverrideClient(Fragment fragment, Dialog dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 0:
                // https links also match this prefix.
                if (url.startsWith("http")) {
                    dialog.dismiss();
                    // Failures to start the activity, such as no app handling the link, are logged
                    // instead of thrown.
                    try {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ((MapFragmentBase) fragment).getActivity().startActivity(browserIntent);
                    } catch (Exception e) {
                        Log2.logError("MapFragmentBase", "Exception.", e);
                    }
                }
                return true;
            default:
                if (url.startsWith("http")) {
                    dialog.dismiss();
                    try {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ((OfflineMapListFragment) fragment).getActivity().startActivity(browserIntent);
                    } catch (Exception e) {
                        Log2.logError("OfflineMapListFragment", "Exception.", e);
                    }
                }
                return true;
        }
    }
}
