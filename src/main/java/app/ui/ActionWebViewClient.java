/*
 * Routes link clicks and renderer crashes for several web views, with the integer mode choosing
 * both the behavior and the activity class that target is cast to. The request-based callback
 * handles modes 4 and 1 itself and passes any other mode to the base class, which forwards to the
 * string-based callback, so modes 0, 2, 3 and 5 end up there. Most branches do one of three
 * things: hand web addresses to an external viewer, run an app action chosen by URL suffix, or
 * load the address back into the same view. They swallow exceptions and still report the URL as
 * handled.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.AboutActivity;
import de.dortetia.aftrack.display.MapsForgeActivity;
import de.dortetia.aftrack.display.MigrationActivity;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import app.log.Log2;

public final class ActionWebViewClient extends WebViewClient  {

    /**
     * Chooses the behavior in every callback, and also decides which class target must be:
     * MigrationActivity for 4, AboutActivity for 1, MapsForgeActivity for 3, and an AFTrack
     * activity for 5.
     */
    public final int mode;
    /**
     * Its class must match the mode, because the casts are unchecked; in mode 5 the cast to
     * AFTrack sits outside any try block.
     */
    public final Object target;

    public ActionWebViewClient(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the platform the app has dealt with the lost renderer, so the
        // process is not killed; every other mode gets the base behavior, which returns false.
        switch (mode) {
            case 0:
                return true;
            default:
                return super.onRenderProcessGone(view, detail);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        switch (mode) {
            // Web addresses go to an external viewer and anything else is loaded inside this view;
            // both paths return true even when the call throws, so the view never navigates by
            // itself.
            case 4:
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        ((MigrationActivity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                    }
                    return true;
                }
                try {
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                }
                return true;
            case 1:
                // Suffix checks run before the scheme checks, so a web address ending in share,
                // logcat, errorsend or prefs triggers that action instead of opening a browser;
                // the first suffix that matches wins.
                if (url.endsWith("share")) {
                    try {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "AFTrack");
                        // The shared text is the share_txt string wrapped in newlines, followed by
                        // a fixed store page address; the chooser title comes from the share
                        // string.
                        String textshare = "\n"
                                + ((AboutActivity) target).getResources().getString(R.string.share_txt)
                                + "\n\n";
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, textshare
                                + "https://play.google.com/store/apps/details?id=de.dortetia.aftrack \n\n");

                        ((AboutActivity) target).startActivity(Intent.createChooser(sharingIntent, ((AboutActivity) target).getResources().getString(R.string.share)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("logcat")) {
                    try {
                        // The archive is built only after writeDiagnostics reports success; a
                        // false result shows the failure toast and builds nothing.
                        if (AboutActivity.writeDiagnostics((AboutActivity) target)) {
                            AboutActivity.createLogArchive();
                            Toast.makeText(AFTrack.getContext(), "Write Log", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AFTrack.getContext(), "Log write problem", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("errorsend")) {
                    try {
                        if (AboutActivity.writeDiagnostics((AboutActivity) target)) {
                            // The value returned by createLogArchive is passed straight to
                            // sendErrorReport, so the report is sent only after the archive step
                            // returns.
                            String err = AboutActivity.createLogArchive();
                            AboutActivity.sendErrorReport((AboutActivity) target, err);
                        } else {
                            Toast.makeText(AFTrack.getContext(), "Log write problem", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("prefs")) {
                    // Runs export, a toast and then importPrefs with the fixed name shown; unlike
                    // the other actions, this branch has no try block around it.
                    GPSPrefs.exportPrefs(AFTrack.getContext());
                    Toast.makeText(AFTrack.getContext(), "Export Prefs", Toast.LENGTH_LONG).show();
                    GPSPrefs.importPrefs(AFTrack.getContext(), "x.x");
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        ((AboutActivity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                    }
                    return true;
                }
                // Store links open in whatever app handles the market scheme; when none can, the
                // exception is swallowed and the click is still consumed.
                if (url.startsWith("market://")) {
                    try {
                        ((AboutActivity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                // Any remaining URL is loaded into the same view, so mode 1 keeps navigation
                // in-app.
                try {
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                    return true;
                }
        }
        // Modes other than 4 and 1 reach here; the base implementation forwards to the string
        // callback below.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Called directly by older platforms and through the base request callback for the
        // remaining modes; mode 0 reloads every URL into the view itself.
        switch (mode) {
            case 0:
                try {
                    view.loadUrl(url);
                } catch (Exception e) {
                }
                return true;
            case 3:
                // Only addresses ending exactly in one of the four map or tile suffixes go to
                // openMapUrl; an address such as x.map?dl=1 does not end with .map and is loaded
                // as a normal page.
                if (url.endsWith(".map") || url.endsWith(".zip") || url.endsWith(".sqlitedb") || url.endsWith(".mbtiles")) {
                    try {
                        ((MapsForgeActivity)this.target).openMapUrl(url);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        view.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
                return true;
            case 2:
                // Returning the base result, false, lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            case 5:
                // Web addresses go to an external viewer; a failure is printed, not rethrown.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    try {
                        ((Activity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                if (url.startsWith("intent:")) {
                    String servicename = "";
                    // Seven characters strip the intent: prefix; for intent:wind the remainder
                    // wind is tested against each plugin label, and the first entry whose label it
                    // starts with supplies the service name.
                    String intent = url.substring(7);
                    if (AFTrack.overlayPluginList != null && AFTrack.overlayPluginList.size() > 0) {
                        for (int c = 0; c < AFTrack.overlayPluginList.size(); c++) {
                            HashMap<String, String> entry = (HashMap<String, String>) AFTrack.overlayPluginList.get(c);
                            if (intent.startsWith(entry.get("label"))) {
                                servicename = entry.get("servicename");
                                break;
                            }
                        }
                        // Each connection whose pluginName appears within the service name
                        // receives the remainder, stamped with the current time. If no label
                        // matched, the service name stays empty and only a connection with an
                        // empty name would match. The whole lookup runs only when the plugin list
                        // is non-empty.
                        ArrayList<PluginOverlayConnection> trackConnections = ((AFTrack) (Activity) target).overlayConnections;
                        if (trackConnections != null && trackConnections.size() > 0) {
                            for (int b = 0; b < AFTrack.overlayConnections.size(); b++) {
                                if (servicename.contains(((PluginOverlayConnection) AFTrack.overlayConnections.get(b)).pluginName)) {
                                    ((PluginOverlayConnection) AFTrack.overlayConnections.get(b)).sendSensorValue(System.currentTimeMillis(), intent);
                                }
                            }
                        }
                    }
                }
                // Every other URL in mode 5, including intent URLs that match nothing, is consumed
                // without loading.
                return true;
            case 4:
                // The nested checks send only non-web URLs to loadUrl; http and https fall through
                // to the external viewer below.
                if (!url.startsWith("http://")) {
                    if (!url.startsWith("https://")) {
                        try {
                            view.loadUrl(url);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                }
                try {
                    ((MigrationActivity) target).startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
                return true;
            case 1:
                // Mirrors the mode 1 branch of the request callback, with suffix actions checked
                // first.
                if (url.endsWith("share")) {
                    try {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "AFTrack");
                        String textshare = "\n"
                                + ((AboutActivity) target).getResources().getString(R.string.share_txt)
                                + "\n\n";
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, textshare
                                + "https://play.google.com/store/apps/details?id=de.dortetia.aftrack \n\n");

                        ((AboutActivity) target).startActivity(Intent.createChooser(sharingIntent, ((AboutActivity) target).getResources().getString(R.string.share)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("logcat")) {
                    try {
                        if (AboutActivity.writeDiagnostics((AboutActivity) target)) {
                            AboutActivity.createLogArchive();
                            Toast.makeText(AFTrack.getContext(), "Write Log", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AFTrack.getContext(), "Log write problem", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("errorsend")) {
                    try {
                        if (AboutActivity.writeDiagnostics((AboutActivity) target)) {
                            String err = AboutActivity.createLogArchive();
                            AboutActivity.sendErrorReport((AboutActivity) target, err);
                        } else {
                            Toast.makeText(AFTrack.getContext(), "Log write problem", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.endsWith("prefs")) {
                    GPSPrefs.exportPrefs(AFTrack.getContext());
                    Toast.makeText(AFTrack.getContext(), "Export Prefs", Toast.LENGTH_LONG).show();
                    GPSPrefs.importPrefs(AFTrack.getContext(), "x.x");
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        ((AboutActivity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                if (url.startsWith("market://")) {
                    try {
                        ((AboutActivity) target).startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
                try {
                    view.loadUrl(url);
                    return true;
                } catch (Exception e) {
                    return true;
                }
        }
        // Only modes outside 0 to 5 reach here; they are logged and consumed, so the view does not
        // navigate.
        Log2.info("RouteHint", "shouldOverrideUrlLoading "+url);
        return true;
    }
}
