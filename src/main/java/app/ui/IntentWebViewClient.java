/*
 * Decides where WebView link clicks go. Mail, web and store links are handed to other apps through
 * the stored context, and the default mode also composes SMS messages and loads remaining URLs in
 * place. Modes 0 and 1 never load anything in the view, since unmatched links break out to the
 * final return true.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class IntentWebViewClient extends WebViewClient {

    public final Context context;
    /**
     * Values 0 and 1 handle the same schemes; any other value selects the branch with SMS support
     * and in-view loading.
     */
    public final int mode;

    public IntentWebViewClient(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 1:
                // Mail links use ACTION_SENDTO so only apps that send mail answer; a failure to
                // start is swallowed.
                if (url.startsWith("mailto:")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("http") || url.startsWith("https")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("market://")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                // Unmatched URLs leave the switch and are consumed by the final return, so nothing
                // loads.
                break;
            case 0:
                if (url.startsWith("mailto:")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("http")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("market://")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                break;
            default:
                if (url.startsWith("smsto:")) {
                    try {
                        // The number sits between the first colon and the first question mark, and
                        // the text follows body=, so smsto:123?body=hi yields 123 and hi; without
                        // a question mark substring throws and the outer catch drops the link.
                        String phoneNumber = url.substring(url.indexOf(":")+1,url.indexOf("?"));
                        String message = url.substring(url.indexOf("body=")+5);
                        // When a default SMS app exists, the intent is pinned to it; the number
                        // goes both into the URI and the address extra, and the text goes under
                        // two extra keys.
                        String smsAppPackageName =
                                Telephony.Sms.getDefaultSmsPackage(context);
                        Uri smsUri = Uri.parse("smsto:"+phoneNumber);
                        Intent smsToUriIntent = new Intent(Intent.ACTION_SENDTO);
                        smsToUriIntent.setData(smsUri);
                        smsToUriIntent.putExtra(Intent.EXTRA_TEXT, message);
                        smsToUriIntent.putExtra("sms_body", message);
                        smsToUriIntent.putExtra("address",phoneNumber);

                        if (smsAppPackageName != null) {
                            smsToUriIntent.setPackage(smsAppPackageName);
                        }
                        // If the pinned app cannot take the intent, the package is cleared and the
                        // launch retried so any matching app can answer; a second failure is
                        // caught by the outer handler.
                        try {
                            context.startActivity(smsToUriIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            smsToUriIntent.setPackage(null);
                            context.startActivity(smsToUriIntent);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    try {
                        context.startActivity(
                                new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                // The http prefix also matches https addresses.
                if (url.startsWith("http")) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("market://")) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                // Only the default mode reloads unmatched URLs inside this view; a load failure
                // still returns true.
                try {
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                    return true;
                }
        }
        return true;
    }
}
