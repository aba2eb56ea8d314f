/*
 * Draws one user-selected overlay layer on top of the map: either a tile layer whose source is
 * read from overlays.xml, or a map file taken from MapManager's overlay list. setOverlaySelection
 * builds or replaces the object held in overlay. draw then aligns that object with the map
 * fragment's center, tile zoom and projection scale on each frame. The new overlay takes its
 * center and zoom from location and startIndex, so those should be set before a selection is made.
 * Transparency comes from the "ovltrans" preference and is stored as 0 to 255.
 */
package app.overlay2;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.handlers.TaskHandler;
import app.log.GeoPoint;
import app.log.Log2;
import app.map2.OsmPoolMapView;
import app.map4.TileMapOverlay;
import app.tilecache.DrawParams;
import app.tilecache.OsmTileSource;
import app.tilecache.TileOverlay;
import app.track.MapInfo;
import app.track.MapManager;
import app.track.MapSourceXmlHandler;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.display.views.MapView;
import map.projection.MapProjection;
import app.paths.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class FileOverlayView extends OverlayBase {

    /**
     * Built or replaced only by setOverlaySelection; null means draw paints nothing.
     */
    public MapOverlay overlay = null;

    /**
     * Overwritten by getPrefs in the constructor, so 128 is never used as the drawing alpha.
     */
    public int alpha = 128;
    public DrawParams overlayConfig;
    /**
     * Base zoom index for a new overlay; draw adds a delta from the projection's scaling to it.
     */
    public int startIndex;
    /**
     * Handed back to geoToPointInto on each draw and replaced by its result.
     */
    public Point lastPoint = null;
    public View view;
    public GeoPoint location;
    /**
     * -1 means no overlay is selected, and draw returns at once.
     */
    public int selectedOverlay = -1;

    public FileOverlayView(FragmentActivity activity) {
        super(activity);
        new Paint();
        new Paint();
        new Paint();
        getPrefs();
    }
    @Override
    public void draw(Canvas canvas, View view) {
        // No selection means nothing to draw, even if an overlay object still exists.
        if (selectedOverlay == -1)
            return;
        if (view instanceof MapView) {
            // Only the map view's mode 0 shows this layer.
            if (((MapView) view).viewMode != 0)
                return;
        }
        final MapFragmentBase mapFragment = AFTrack.mapFragment;
        this.view = view;
        MapProjection projection;
        if (overlay != null) {
            projection = mapFragment.getProjection();
            // A missing projection, a zero map height or a zero screen size means layout is not
            // finished, so the frame is skipped.
            if (projection == null)
                return;
            if (projection.getMapHeight() == 0)
                return;
            Point screenSize = mapFragment.getScreenSize();
            if (screenSize.x == 0 && screenSize.y == 0)
                return;
            lastPoint = projection.geoToPointInto(mapFragment.getMapCenter(),
                    mapFragment.getTileZoom(), screenSize, lastPoint);
            if (lastPoint == null)
                return;
            float zoomStep;
            float density = projection.getDensity();
            float scale = projection.getZoomStep();

            // Ratio of screen density to projection scale, e.g. density 2 with scale 1 gives 2,
            // while density 2 with scale 2 gives 1 and needs no adjustment.
            zoomStep = density / scale;

            overlay.setAlpha(alpha);
            overlay.setCenter(mapFragment.getMapCenter());
            // index holds what the overlay reports from setZoom and is compared with the map's
            // tile zoom below.
            int index = overlay.setZoom(mapFragment.getTileZoom());
            if (zoomStep != 1) {
                // A scaled projection is turned into a zoom-level delta. If the overlay accepts
                // startIndex plus that delta, its own zoom absorbs the scaling and zoomStep drops
                // back to 1.
                int deltaZoom = MapManager.zoomIndex(zoomStep);
                if (overlay.isZoomValid(startIndex + deltaZoom)) {
                    index = overlay.setZoom(startIndex + deltaZoom);
                    zoomStep = 1;
                }
            }
            // Every path after this save restores the canvas, including the early return for a
            // finer overlay.
            canvas.save();
            if (scale > 1) {
                scale = 1 * scale;
                canvas.scale(scale, scale);
            }
            if (index != mapFragment.getTileZoom()) {
                // An overlay at a finer level than the map is not drawn for this frame.
                if (index > mapFragment.getTileZoom()) {
                    canvas.restore();
                    return;
                }
                if (index < mapFragment.getTileZoom()) {
                    // Doubles per level, e.g. tile zoom 12 with overlay index 10 gives a
                    // zoomStep of 4.
                    zoomStep = 1 << (mapFragment.getTileZoom() - index);
                    // For a coarser overlay, its tiles are stretched by 2 to the power of the
                    // level difference.
                    overlay.setOffset((int) (0 / zoomStep / scale),
                            (int) (0 / zoomStep / scale));
                    overlay.setZoomFactor(1);
                }
            } else {
                overlay.setOffset((int) (0 / scale),
                        (int) (0 / scale));
                // The view size is passed to the overlay only when its zoom matches the map's tile
                // zoom.
                overlay.setViewSize(view.getWidth(), view.getHeight());
            }
            // The final factor is 1 after a successful zoom adjustment, a power of two for a
            // coarser overlay, and otherwise density over scale.
            overlay.setZoomFactor(zoomStep);
            overlay.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void setStartIndex(int value) {
        // Kept for overlays created later and also pushed to the current one.
        startIndex = value;
        if (overlay != null) {
            overlay.setZoom(value);
        }
    }

    @Override
    public void getPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext());
        // The preference is a percentage, e.g. 100 gives 255 and 50 gives 127 after truncation.
        alpha = (int) (prefs.getInt("ovltrans", 100) * 2.55);
        if (overlay != null)
            overlay.setAlpha(alpha);
    }

    public void setLocation(GeoPoint center) {
        location = center;
    }
    /**
     * called when a new overlay is selected; -1 removes the overlay.
     */
    public void setOverlaySelection(int index) {
        selectedOverlay = index;
        if (selectedOverlay != -1) {
            MapManager.selectOverlay(selectedOverlay);
            // MapManager.enabled chooses between the XML-defined tile source and opening a map
            // file.
            if (MapManager.enabled) {
                File f = new File(AppPaths.dataDir + "overlays.xml");
                MapManager.copyOverlayAsset(f);
                // An OsmTileSource named "none" is the fallback when the parser is null or parsing
                // throws.
                DrawParams overlay = new OsmTileSource();
                overlay.displayName = "none";
                SAXParserFactory mSaxParserFactory = SAXParserFactory.newInstance();
                try {
                    SAXParser mSaxParser = mSaxParserFactory.newSAXParser();
                    if (mSaxParser != null) {
                        InputStream is = new FileInputStream(f);
                        try {
                            MapSourceXmlHandler ms = new MapSourceXmlHandler(overlay,selectedOverlay);
                            mSaxParser.parse(is, ms);
                            // The handler's source replaces the fallback only after a successful
                            // parse.
                            overlay = ms.source;
                        } finally {
                            // The stream is closed even when parse throws.
                            is.close();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are only logged, and the code goes on with whichever config
                    // overlay holds.
                    Log2.i("AFTrack-Lite", "SAXParser: " + e);
                }

                overlayConfig = overlay;
                if (this.overlay != null) {
                    // An existing tile overlay is kept and only given the new source, so its
                    // center and zoom stay as they were.
                    if (this.overlay instanceof TileOverlay ||
                            this.overlay instanceof TileMapOverlay) {
                        this.overlay.setTileSource(overlay);
                        return;
                    }
                    // Any other overlay type is disposed before it is replaced.
                    this.overlay.dispose();
                }
                // An OsmTileSource config gets a TileOverlay, and any other config gets a
                // TileMapOverlay.
                if (overlayConfig instanceof OsmTileSource) {
                    this.overlay = new TileOverlay(AFTrack.getAppContext(),
                        overlayConfig, new TaskHandler(this));
                } else {
                    this.overlay = new TileMapOverlay(AFTrack.getAppContext(),
                            overlayConfig, new TaskHandler(this));
                }

                this.overlay.setCenter(location);
                this.overlay.setZoom(startIndex);
                return;
            } else {

                String filePath = null;
                if (overlay != null)
                    overlay.dispose();

                overlay = new OsmPoolMapView(AFTrack.getAppContext(),1,0, new TaskHandler(this));
                overlay.setCenter(location);
                overlay.setZoom(startIndex);

                // Overlay selections are numbered after the restricted maps, e.g. selection 5 with
                // 2 restricted maps reads overlayMaps entry 3.
                int mapIndex = selectedOverlay -  MapManager.restrictedMaps.size();
                // If the list is null or the index is past its end, filePath stays null and is
                // still passed to openFile.
                if (MapManager.overlayMaps != null && mapIndex < MapManager.overlayMaps.size())
                    filePath = ((MapInfo) MapManager.overlayMaps.get(mapIndex)).path;
                // A successful open keeps the new overlay.
                if (overlay.openFile(filePath))
                    return;
                // When the open fails, the current map id and the selection are reset and the
                // overlay is disposed.
                MapManager.setCurrentMapId(-1);
                selectedOverlay = -1;
                overlay.dispose();
            }
        } else
            if (overlay != null)
                overlay.dispose();
        // Reached after a failed open or a -1 selection, so draw finds no overlay.
        overlay = null;

    }
}
