/*
 * Shows routing hints for the active route in a dock WebView, using the preview route if one
 * exists and the current route otherwise. bindViews wires the two buttons, configures the WebView
 * and triggers a first render. update rebuilds the HTML only while needsReload is set. It parses
 * the stage-1 hash source as a JSON way-tag array through BRouterHelper.collectWayTags into
 * RouteStats and lists its node, way, surface and smoothness tables. When no reload is pending,
 * update compares the route's paused flag and startMillis with hasUrl and trackPointId and sets
 * needsReload, so the next call renders the new state.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GPSPrefs;

import app.engine.BRouterHelper;
import app.engine.RouteStats;
import app.log.GeoFormat;
import app.track.RouteManager;
import app.track.TrackStatistics;
import app.files.FileUtils;
import app.ui.ActionWebViewClient;
import util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dock view for routing hints.
 */
public final class HintView extends DockView2 {

    /**
     * Set by getPrefs and by the change checks in update, and cleared only after a page has been
     * loaded, so it stays set while there is no active route.
     */
    public boolean needsReload;
    public WebView webView;
    /**
     * startMillis of the route last seen by update; it is -1 until then, so the first route with
     * any other startMillis requests a reload.
     */
    public long trackPointId;
    /**
     * True when the last rendered route had non-null pendingPoints; update compares it with the
     * route's paused flag to decide whether to reload.
     */
    public boolean hasUrl;
    public ImageView playButton;
    public final DockView listener;

    public HintView(Context context, DockView listener) {
        super(context);
        this.listener = listener;
        this.trackPointId = -1L;
    }

    @Override
    public final void bindViews(View contentView) {
        webView = (WebView) contentView.findViewById(R.id.dock_hints);
        ImageView hintButton = (ImageView) contentView.findViewById(R.id.imageHints);
        // Each click listener gets an index, 0 for the hints button and 1 for play, together with
        // this view.
        hintButton.setOnClickListener(new ButtonClickListener3(0, this));
        playButton = (ImageView) contentView.findViewById(R.id.imagePlay);
        playButton.setOnClickListener(new ButtonClickListener3(1, this));
        // The play icon shows stop while the map follows the position and play otherwise.
        if (AFTrack.followPosition) {
            playButton.setImageResource(R.drawable.btn_stop);
        } else {
            playButton.setImageResource(R.drawable.btn_play);
        }
        // The play button is hidden while a preview route exists, the same rule update applies on
        // every call.
        if (RouteManager.getPreviewRoute() != null) {
            playButton.setVisibility(View.INVISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled and the cache is not used for loading; zoom and overview mode let
        // long hint lists be scaled.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        // Page actions go to ActionWebViewClient with code 6 and this view; touches pass through a
        // GestureDetector wrapped in SnackTouchListener.
        webView.setWebViewClient(new ActionWebViewClient(6, this));
        GestureDetector gestureDetector = new GestureDetector(AFTrack.getAppContext(), new DockGestureListener(this));
        webView.setOnTouchListener(new SnackTouchListener(this, 2, gestureDetector));
        // getPrefs sets needsReload, so this first update renders at once if a route is active.
        getPrefs();
        update();
    }

    @Override
    public void getPrefs() {
        // Only flags a reload; the distance format and language are read again while the next page
        // is built.
        this.needsReload = true;
    }

    @Override
    public final void update() {
        // update can run before bindViews, and without a WebView there is nothing to render.
        if (webView == null) {
            return;
        }
        TrackStatistics activeRoute;
        // A preview route takes precedence over the current route, and the play button is shown
        // only for the current route.
        if (RouteManager.getPreviewRoute() != null) {
            activeRoute = RouteManager.getPreviewRoute();
            playButton.setVisibility(View.INVISIBLE);
        } else {
            activeRoute = RouteManager.getCurrentRoute();
            playButton.setVisibility(View.VISIBLE);
        }

        if (needsReload) {
            if (activeRoute != null) {
                StringBuilder message = new StringBuilder();
                // Starts the page with the route's trackId and two line breaks; when a stage-1
                // hash source follows, the builder is replaced below, so this header remains only
                // for routes without one.
                StringUtils.concat(message, activeRoute.trackId, "<br/>\n<br/>\n");
                // The hash source counts only when hashStage is 1; a null or empty source leaves
                // the page with just the header.
                if ((activeRoute.hashStage == 1 ? activeRoute.hashSource : null) != null && (activeRoute.hashStage == 1 ? activeRoute.hashSource : null).length() > 0) {
                    String query = activeRoute.hashStage != 1 ? null : activeRoute.hashSource;
                    // drop the routing config prefix, keeping only the JSON array
                    if (query.startsWith("routecfg:")) {
                        // For "routecfg:x[[a]]" the query becomes "[[a]]"; without "[[" it becomes
                        // empty and the length check below skips parsing.
                        int start = query.indexOf("[[");
                        query = start >= 0 ? query.substring(start) : "";
                    }
                    boolean enableBrHint = BRouterHelper.routerAvailable;
                    int distFormat = GPSPrefs.getDistFormat(AFTrack.getAppContext());
                    message = new StringBuilder();
                    // Queries of two characters or fewer, such as "[]", hold no tags and produce
                    // an empty page.
                    if (query != null && query.length() > 2) {
                        RouteStats rs = new RouteStats();
                        try {
                            // A parse failure is only printed; the sections below still render
                            // whatever RouteStats holds.
                            JSONArray jsonTags = new JSONArray(query);
                            BRouterHelper.collectWayTags(null, jsonTags, rs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The lowercased locale language selects the translation of each heading
                        // and tag key.
                        String language = AFTrack.getAppContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
                        TreeMap<String, Double> waytags = rs.nodeStats;
                        Set<Map.Entry<String, Double>> waytagset = waytags.entrySet();
                        if (waytagset.size() > 0) {
                            message.append("<b>");
                            message.append(FileUtils.translate(language, "node"));
                            message.append("</b><br/>\n");
                        }
                        // nodeStats is a TreeMap, so node entries appear in key order.
                        Iterator<Map.Entry<String, Double>> nodeIterator = waytags.entrySet().iterator();
                        while (nodeIterator.hasNext()) {
                            Map.Entry<String, Double> e = nodeIterator.next();
                            // The "bridge min." entry keeps its fractional value with an "m"
                            // suffix, while other node counts are truncated to int, so 12.7
                            // becomes 12.
                            if (e.getKey().toString().equals("bridge min.")) {
                                message.append(FileUtils.translate(language, e.getKey().toString()));
                                message.append(" - ");
                                message.append(e.getValue().doubleValue() + "m<br/>\n");
                            } else {
                                message.append(FileUtils.translate(language, e.getKey().toString()));
                                message.append(" - ");
                                StringUtils.concat(message, (int) e.getValue().doubleValue(), "<br/>\n");
                            }
                        }
                        TreeMap<String, Double> waytagstrack = rs.wayStats;
                        Set<Map.Entry<String, Double>> waytagtrackset = waytagstrack.entrySet();
                        if (waytagtrackset.size() > 0) {
                            message.append("<b>");
                            message.append(FileUtils.translate(language, "way"));
                            message.append("</b><br/>\n");
                        }
                        // Way, surface and smoothness values are distances, formatted with the
                        // user's distance format.
                        Iterator<Map.Entry<String, Double>> wayIterator = waytagstrack.entrySet().iterator();
                        while (wayIterator.hasNext()) {
                            Map.Entry<String, Double> e = wayIterator.next();
                            message.append(FileUtils.translate(language, e.getKey().toString()));
                            message.append(" - ");
                            message.append(GeoFormat.formatDistanceAuto(e.getValue().doubleValue(), distFormat));
                            message.append("<br/>\n");
                        }
                        // surfaceStats and smoothnessStats are HashMaps, so their rows come in no
                        // particular order.
                        HashMap<String, Double> wtad = rs.surfaceStats;
                        Set<Map.Entry<String, Double>> wtadset = wtad.entrySet();
                        if (wtadset.size() > 0) {
                            message.append("<b>");
                            message.append(FileUtils.translate(language, "surface"));
                            message.append("</b><br/>\n");
                        }
                        Iterator<Map.Entry<String, Double>> surfaceIterator = wtad.entrySet().iterator();
                        while (surfaceIterator.hasNext()) {
                            Map.Entry<String, Double> e = surfaceIterator.next();
                            message.append(FileUtils.translate(language, e.getKey().toString()));
                            message.append(" - ");
                            message.append(GeoFormat.formatDistanceAuto(e.getValue().doubleValue(), distFormat));
                            message.append("<br/>\n");
                        }
                        HashMap<String, Double> wtsm = rs.smoothnessStats;
                        Set<Map.Entry<String, Double>> wtsmset = wtsm.entrySet();
                        if (wtsmset.size() > 0) {
                            message.append("<b>");
                            message.append(FileUtils.translate(language, "smoothness"));
                            message.append("</b><br/>\n");
                        }
                        Iterator<Map.Entry<String, Double>> smoothnessIterator = wtsm.entrySet().iterator();
                        while (smoothnessIterator.hasNext()) {
                            Map.Entry<String, Double> e = smoothnessIterator.next();
                            message.append(FileUtils.translate(language, e.getKey().toString()));
                            message.append(" - ");
                            message.append(GeoFormat.formatDistanceAuto(e.getValue().doubleValue(), distFormat));
                            message.append("<br/>\n");
                        }
                    }
                }

                if (activeRoute.pendingPoints == null) {
                    hasUrl = false;
                } else {
                    hasUrl = true;
                }
                // With no active route nothing is loaded and needsReload stays set, so the next
                // call tries again.
                webView.loadData(message.toString(), "text/html; charset=utf-8", "utf-8");
                needsReload = false;
            }
        } else {
            // A reload is requested when the route's paused flag no longer matches hasUrl.
            if (activeRoute != null && activeRoute.paused != hasUrl) {
                needsReload = true;
            }
            // A different startMillis means another route; trackPointId is updated at once, so the
            // route triggers only one reload, which happens on the following update call.
            if (activeRoute != null && activeRoute.startMillis != trackPointId) {
                needsReload = true;
                trackPointId = activeRoute.startMillis;
            }
        }
    }
}
