/*
 * Draws a chart set as a map overlay. openChart reads the current set from MapManager and stores
 * its child charts in tiles. It then either sizes a grey RGB_565 backing bitmap and sets the
 * projector's extents, or switches to a TileProjection with MBTiles loaders per child. setCenter
 * stores the center, opens the DirectMap chart whose bounds contain it, and, when that chart does
 * not fill the viewport, opens up to three neighbouring charts with source and destination
 * rectangles. drawMap copies crops of the chart and its neighbours into tileCanvas, then draws
 * tileBitmap onto the target canvas shifted by the pan offset. drawMap depends on setViewSize
 * having set viewRect and on setCenter having set clipRect and neighbours. releaseResources frees
 * the bitmap, charts and loaders.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;

import app.handlers.TaskHandler;
import app.map2.TileLoader;
import app.mbtiles.MbTilesDatabase;
import app.tiles3.RasterImage;
import app.track.MapInfo;
import app.track.MapManager;

import de.dortetia.aftrack.display.views.MapOverlay;
import de.dortetia.aftrack.map.direct.DirectMap;

import app.log.BoundingBox;
import app.log.GeoPoint;
import app.log.Log2;

import app.tilecache.DrawParams;

import map.projection.MapProjection;
import map.projection.MapProjector;
import map.projection.TileProjection;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public final class TileView extends MapOverlay {
    /**
     * Canvas over tileBitmap that drawMap paints chart crops into; openChart and setViewSize
     * recreate it and clear it to grey.
     */
    public Canvas tileCanvas;
    /**
     * A value of 1 makes openChart read MapManager's current overlay; any other value reads the
     * current map. The context constructor sets 0.
     */
    public final int mode;
    public String setName;
    public String mapName;
    public final Context context;
    public final Handler handler;
    public Bitmap tileBitmap;
    public final String name = "";
    public int centerX = 0;
    public int centerY = 0;
    /**
     * Kept within 2..22 by setZoomLevel and passed to the projection and to each new DirectMap.
     */
    public int zoomLevel = 13;
    /**
     * Pixel size of the whole set, computed by openChart as a whole number of tiles.
     */
    public int mapWidth = 0;
    public int mapHeight = 0;
    public final Paint paint = new Paint();
    /**
     * Child charts of the open set; setCenter searches it for the chart holding the center and for
     * neighbours, and getTileDataAt for loaders.
     */
    public ArrayList<MapInfo> tiles = new ArrayList<>();
    private final ArrayList<Integer> zoomLevels = new ArrayList<>();
    private final ArrayList<Rect> bounds = new ArrayList<>();
    /**
     * Loaders keyed by chart title, filled only by the tiled branch of openChart and only for
     * children whose path ends in "mbtiles"; null until then.
     */
    public HashMap<String, TileLoader> tileLayers;

    public final HashSet<String> loadingKeys = new HashSet<>();
    private final Path polyPath = new Path();
    private final Point tempScreenPoint = new Point();
    private final Path overlayPath = new Path();
    public final RectF tempRect = new RectF();
    private final Point markerPoint = new Point();

    /**
     * Pan offset from setPanOffset. While either value is nonzero, drawMap does not redraw chart
     * crops and only shifts the existing bitmap.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Pixel bounds (0, 0, chart width, chart height) of the open chart in its own frame; null
     * until setCenter opens a chart, and setCenter stops early while it is null.
     */
    public Rect clipRect;
    /**
     * Chart containing the current center; once one is opened, mapLayer is its projection.
     */
    public DirectMap directMap;
    /**
     * Current viewport size as last given to setViewSize, even when zero.
     */
    public int width;
    public int height;
    /**
     * Hold the last x and y passed to setCenter, not a size; setCenter uses them to skip a
     * repeated center.
     */
    public int lastWidth;
    public int lastHeight;
    public int lastViewWidth;
    public int lastViewHeight;

    /**
     * Projection in use: a MapProjector at first, the open chart's projection after setCenter, or
     * a TileProjection for tiled sets. Most methods branch on whether it is a MapProjector.
     */
    public MapProjection mapLayer;

    public String attribution;
    /**
     * Zoom factor used by drawMap; setZoomScale sets it and every setCenter that passes the early
     * check resets it from the projection density.
     */
    public float scale;

    /**
     * At most three charts opened by setCenter. On each, scratchRect is where it goes in the
     * current chart's pixel frame and viewBounds is the same area in its own frame.
     */
    public ArrayList<DirectMap> neighbours;

    /**
     * Both start at 1; the tiled branch of openChart stores the set's min and max zoom in them.
     */
    public int gridWidth;
    public int gridHeight;
    /**
     * Viewport rectangle (0, 0, width, height), reset by setViewSize when the size changes;
     * drawMap and setCenter move it over the chart to find the visible part.
     */
    public Rect viewRect;
    /**
     * Reused by drawMap on each frame so drawing needs no new rectangles.
     */
    public Rect scratchRect;
    public RectF scratchRectF2;
    public RectF scratchRectF;

    /**
     * Builds a view for the current map set with a fresh MapProjector and the given task handler;
     * no chart or bitmap exists until openChart and setViewSize run.
     */
    public TileView(Context context, TaskHandler taskHandler) {
        this.mapName = "None";
        this.setName = "None";
        this.mode = 0;
        this.handler = taskHandler;
        this.mapLayer = new MapProjector();
        this.context = context;
        this.offsetX = 0;
        this.offsetY = 0;
        this.lastWidth = 0;
        this.lastHeight = 0;
        this.lastViewWidth = 0;
        this.lastViewHeight = 0;
        this.attribution = "";
        this.scale = 1.0f;
        this.gridWidth = 1;
        this.gridHeight = 1;

        scratchRect = new Rect();
        viewRect = new Rect();
        scratchRectF = new RectF();
        scratchRectF2 = new RectF();

        this.paint.setAntiAlias(true);

        neighbours = new ArrayList<>();

    }

    @Override // de.dortetia.aftrack.display.views.MapOverlay
    public final double getMetersPerPixel() {
        return mapLayer.getMetersPerPixel();
    }

    /**
     * Fixed factor; drawMap divides the viewport by the same 1.3 when centering on any canvas that
     * is not a plain Canvas.
     */
    @Override // de.dortetia.aftrack.display.views.MapOverlay
    public final float getScaleFactor() {
        return 1.3f;
    }

    @Override // de.dortetia.aftrack.display.views.MapOverlay
    public final int getMapWidth() {
        return this.mapWidth;
    }

    @Override
  public final void drawMap(Canvas canvas) {

        // Draws nothing unless mapLayer is a MapProjector.
        if (mapLayer instanceof MapProjector) {
            long timeinms = System.currentTimeMillis();
            int paintWidth = width;
            int paintHeight = height;
            mapLayer.getZoomStep();
            float zoom = scale;
            canvas.save();
            // Only zooms above 1 scale the canvas; for zooms below 1 the destination rectangles
            // and the final bitmap position are multiplied by zoom instead.
            if (zoom > 1f) canvas.scale(zoom, zoom);
            Point point = ((MapProjector)mapLayer).e6ToScreen(centerX, centerY, null);
            int centerxpixel = point.x;
            int centerypixel =  point.y;
            // Chart's upper-left corner on screen: half the viewport reduced by the 1.3 scale
            // factor, minus the center's chart pixel, plus the pan. Example: width 1300 gives 500;
            // with center pixel 2000 and no pan, ulX is -1500.
            int ulX = (int) ( paintWidth / 1.3f / 2f) - centerxpixel + offsetX;
            int ulY = (int) ( paintHeight / 1.3f / 2f) - centerypixel + offsetY;
            // a plain canvas is drawn without the scale factor
            if (canvas.getClass().getName().equals("android.graphics.Canvas")) {
                // On a plain Canvas the factor is dropped; the same example gives 650 - 2000 =
                // -1350.
                ulX =  ( paintWidth / 2) - centerxpixel + offsetX;
                ulY =  ( paintHeight / 2) - centerypixel + offsetY;
            }

            if (tileBitmap != null && directMap != null) {
                // Upper-left without the scale factor. dx and dy are the extra shift the factor
                // adds: -1500 - (-1350) = -150 in the example, and 0 on a plain Canvas.
                int centerPointX = (paintWidth/2) - centerxpixel + offsetX;
                int centerPointY = (paintHeight/2) - centerypixel + offsetY;
                int dx = ulX - centerPointX;
                int dy = ulY - centerPointY;
                // Chart crops are only redrawn when there is no pan; during a pan the bitmap from
                // the last redraw is drawn shifted instead.
                if (offsetX ==0 && offsetY == 0) {
                    // Moving viewRect to minus the upper-left gives the visible area in chart
                    // pixels: with -1350 and width 1300, left 1350 and right 2650.
                    scratchRect.set(viewRect);
                    scratchRect.offsetTo(
                            (centerPointX) * -1,
                            (centerPointY) * -1);
                    // Clips the visible area to the chart. With no overlap nothing is redrawn and
                    // tileCanvas keeps its old contents.
                    if (scratchRect.intersect(clipRect))  {
                        scratchRectF2.set(scratchRect);
                        // Moves the clipped area back to screen pixels: 1350 + (-1350) puts its
                        // left edge at 0.
                        scratchRectF2.offset(centerPointX, centerPointY);
                        ArrayList<DirectMap> maps = neighbours;
                        RectF overlap = tempRect;
                        scratchRectF2.offset(dx, dy);
                        // Below 1 the canvas is not scaled, so each destination rectangle is
                        // multiplied by zoom, and cropScaled receives the same zoom.
                        if (zoom < 1) {
                            scratchRectF2.left *= zoom;
                            scratchRectF2.top *= zoom;
                            scratchRectF2.right *= zoom;
                            scratchRectF2.bottom *= zoom;
                            Canvas canvas1 = tileCanvas;
                            RasterImage image = directMap.image;
                            Bitmap crop = (image == null ? null : image.cropScaled(scratchRect, zoom));
                            if (crop != null) canvas1.drawBitmap(crop, null, scratchRectF2, paint);

                            // Neighbours are drawn after the main chart. Each destination comes
                            // from its scratchRect moved into screen pixels, and each source crop
                            // comes from its viewBounds in its own frame.
                            for (DirectMap dm : maps) {
                                overlap.set(dm.scratchRect);
                                overlap.offset(centerPointX, centerPointY);
                                overlap.offset(dx, dy);
                                overlap.left *= zoom;
                                overlap.top *= zoom;
                                overlap.right *= zoom;
                                overlap.bottom *= zoom;
                                Canvas canvas2 = tileCanvas;
                                RasterImage image2 = dm.image;
                                Bitmap overlapCrop = (image2 == null ? null : image2.cropScaled(dm.viewBounds, zoom));
                                if (overlapCrop != null) canvas2.drawBitmap(overlapCrop, null, overlap, paint);

                            }
                        } else {
                            Canvas canvas1 = tileCanvas;
                            RasterImage image = directMap.image;
                            Bitmap crop = (image == null ? null : image.cropScaled(scratchRect, zoom));
                            if (crop != null) canvas1.drawBitmap(crop, null, scratchRectF2, paint);

                            for (DirectMap dm : maps) {
                                overlap.set(dm.scratchRect);
                                overlap.offset(centerPointX, centerPointY);
                                overlap.offset(dx, dy);
                                Canvas canvas2 = tileCanvas;
                                RasterImage image2 = dm.image;
                                Bitmap overlapCrop = (image2 == null ? null : image2.cropScaled(dm.viewBounds, zoom));
                                if (overlapCrop != null) canvas2.drawBitmap(overlapCrop, null, overlap, paint);

                            }
                        }
                    }
                 }
               // Draws the bitmap at the pan offset. Below 1 the offset is multiplied by zoom
               // because the canvas is unscaled; any exception is printed and drawing continues.
               try {

                  canvas.drawBitmap(tileBitmap,
                          (zoom < 1 ? offsetX *zoom :((float)offsetX)),
                          (zoom < 1 ? offsetY *zoom :((float)offsetY)), paint);
              } catch (Exception e) {
                  e.printStackTrace();
              }
            }

          if (scale  > 1f) canvas.scale(1f / zoom, 1f / zoom);
          canvas.restore();
      }

  }
    @Override
    public final void setCenterScreen(int x, int y) {
        setCenter(x, y);
    }
    /**
     * The point's latitude becomes setCenter's x and its longitude becomes y.
     */
    @Override
    public final void setCenterFromPoint(GeoPoint centerPoint) {
        setCenter(centerPoint.latE6, centerPoint.lonE6);
    }

    /**
     * Stores the center. With a MapProjector it recenters the projection, opens the chart
     * containing the center, finds the viewport in chart pixels and rebuilds the neighbour list.
     */
    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        if (mapLayer instanceof MapProjector) {
            // Skips all work when the center is unchanged and no refresh is pending; the next line
            // clears the pending flag so it applies only once.
            if (lastWidth == x && lastHeight == y && !MapProjector.refreshPending)
                return;

            lastWidth = x;
            lastHeight = y;
            MapProjector.refreshPending = false;

            // Resets scale from the projection density on each accepted recenter, which overrides
            // a value set by setZoomScale.
            scale = mapLayer.getDensity() ;
            mapLayer.setCenterAndZoom(x, y, zoomLevel);

            if (directMap != null) {
                directMap.updateCenter(x, y);
            }

            // Compares x with the chart bounds' north and south and y with east and west. The
            // comparisons are strict, so a center exactly on an edge matches no chart.
            int difflon = centerX;
            int difflat = centerY;

            // open the chart of the set that contains the center
            for (MapInfo tile : tiles) {
                Rect b = new Rect(tile.west, tile.south, tile.north, tile.east) ;
                boolean checky = difflon < tile.bounds.north && difflon > tile.bounds.south &&
                                 difflat < tile.bounds.east  && difflat > tile.bounds.west;
                if (checky) {
                    // Replaces the chart only when the matching chart's path differs from the open
                    // one; the old chart is released first.
                    if (directMap == null || !tile.path.equals(directMap.filePath)) {
                        if (directMap != null) directMap.releaseResources();
                        directMap = new DirectMap(context, new TaskHandler(this), 0);
                         // From here on, projection calls and MapProjector checks use the new
                         // chart's projection.
                         mapLayer = directMap.chart;
                        directMap.chart.setDensity(scale);
                        directMap.setViewSize(width, height);
                        directMap.chart.setupView(width, height, 0, 1, 1);
                        directMap.setZoomLevel(zoomLevel);
                        directMap.updateCenter(centerX, centerY);

                        directMap.fileName = MapManager.getCurrentMapName();
                        // A failed open is only logged; clipRect is still set from the size the
                        // chart reports.
                        if (!directMap.openChart(tile.path)) {
                            Log2.warn("MapSet", "no set file");
                        }

                        int width = directMap.chart.getMapWidth();
                        int height = directMap.chart.getMapHeight();
                        clipRect = new Rect(0, 0, width, height);

                    }

                    // The first chart in tiles that contains the center wins.
                    break;
                }
            }
            // With no chart ever opened, setCenter stops here and the neighbour list stays as it
            // was.
            if (clipRect == null) return;

              Point point = ((MapProjector)mapLayer).e6ToScreen(centerX, centerY, null);
              // Viewport in the chart's pixel frame. Example: width 800 and center pixel 1000 give
              // ulX -600, so screenRect runs from 600 to 1400.
              int ulX = (width / 2) - point.x;
              int ulY = (height / 2) - point.y;
              Rect screenRect = new Rect(viewRect);
              screenRect.offsetTo(
                      (ulX) * -1,
                      (ulY) * -1);
              // True when the whole viewport lies inside the chart, in which case no neighbours
              // are opened. With clipRect 0..1200 the example reaches 1400 and is not covered.
              boolean covers  = clipRect.contains(screenRect);
              // Starts as the visible part of the viewport; the neighbour switch overwrites it for
              // each chart it handles.
              Rect answer = new Rect(screenRect);
              Rect clipped = new Rect();
              answer.intersect(clipRect);
              Objects.toString(viewRect);
              screenRect.toString();
              Objects.toString(clipRect);
              Rect.intersects(clipRect, screenRect);
              answer.toString();
              Rect outsiderect = new Rect();
              if (screenRect.left < 0) {
                  outsiderect.left = clipRect.left - clipRect.width(); // shift left
              } else {
                  outsiderect.left = clipRect.left;
              }
              if (screenRect.top < 0) {
                  outsiderect.top = clipRect.top - clipRect.height(); // shift top
              } else {
                  outsiderect.top = clipRect.top;
              }
              if (screenRect.right > clipRect.width()) {
                  outsiderect.right = clipRect.right + clipRect.width(); // shift right
              } else {
                  outsiderect.right = clipRect.right;
              }
              if (screenRect.bottom > clipRect.height()) {
                  outsiderect.bottom = clipRect.bottom + clipRect.height(); // shift bottom
              } else {
                  outsiderect.bottom = clipRect.bottom;
              }
              outsiderect.toString();
            Rect neighbourCell = new Rect();

            // Every accepted recenter past the checks above releases and drops all previous
            // neighbours before choosing new ones.
            for (DirectMap dm : neighbours) {
                dm.releaseResources();
            }
            neighbours.clear();
              // collect up to three neighbouring charts that cover the rest of the screen
              if (directMap != null && !covers) {
                  for (MapInfo tileInfo : tiles) {
                      // Coordinate units per pixel for this chart, from its spans divided by its
                      // tile size in pixels.
                      double lonWidth = (tileInfo.north - tileInfo.west) / tileInfo.tileWidth;
                      double latHeight = (tileInfo.east - tileInfo.south) / tileInfo.tileHeight;

                      // Box half a viewport wide and high around the center, in coordinate units.
                      // Left and right come from y, top and bottom from x; e.g. width 800 at 10
                      // units per pixel spans y ± 4000.
                      int boxLeft = (int) (y - ((width * lonWidth) / 2.0));
                      int boxTop = (int) (x - ((height * latHeight) / 2.0));
                      int boxRight = (int) (y + ((width * lonWidth) / 2.0));
                      int boxBottom = (int) (x + ((height * latHeight) / 2.0));

                      Rect rectBound = new Rect(boxLeft, boxTop, boxRight, boxBottom);

                      Rect rect = new Rect(tileInfo.west, tileInfo.south, tileInfo.north, tileInfo.east);

                      // Skips the open chart by comparing its title with the name stored when that
                      // chart was opened, then keeps only charts whose bounds overlap the box.
                      if (!tileInfo.title.equals(directMap.fileName))
                          if (tileInfo.bounds.west < boxRight &&
                              tileInfo.bounds.east > boxLeft &&
                              tileInfo.bounds.north > boxTop &&
                              tileInfo.bounds.south < boxBottom) {

                          // Opened without a handler; if opening fails it is released and not
                          // added.
                          DirectMap neighbour = new DirectMap(context, null,0);
                          if (neighbour.openChart(tileInfo.path)) {

                              int x1 = directMap.getChartCenterX();
                              int y1 = directMap.getChartCenterY();

                                GeoPoint center1 = new GeoPoint(x1, y1);

                              // The MapInfo's offsetX and offsetY serve as the neighbour's center
                              // for the bearing.
                              GeoPoint center2 = new GeoPoint(tileInfo.offsetX, tileInfo.offsetY);
                              // direction of the neighbour in 45 degree sectors
                              int bearing = (int) ((center1.bearingTo(center2)+ 22.5) / 45.0);
                              int browsex = directMap.getChartCenterX();
                              int browsey = directMap.getChartCenterY();

                              // Each case sets neighbourCell to the chart-sized cell next to the
                              // current chart in that sector, in current chart pixels. The cases
                              // run 0/8 above, 1 above-right, 2 right, 3 below-right, 4 below, 5
                              // below-left, 6 left and 7 above-left. clipped is the part of the
                              // viewport that falls in that cell. answer is the same area moved
                              // into the neighbour's own pixel frame.
                              switch (bearing) {
                                  // Example with a 1200 x 1000 chart: the cell is (1200, -1000,
                                  // 2400, 0). A screenRect of (600, -200, 1400, 600) clips to
                                  // (1200, -200, 1400, 0), which shifts to (0, 800, 200, 1000),
                                  // the neighbour's bottom-left corner. If the cell and viewport
                                  // do not overlap, Rect.intersect leaves clipped equal to the
                                  // whole screenRect.
                                  case 1:
                                      neighbourCell.set(clipRect.width(), -clipRect.height(), clipRect.width() + clipRect.width(), 0);
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(-clipRect.width(), clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;
                                  case 0:  // above center
                                  case 8:
                                      neighbourCell.set(0, -clipRect.height(), clipRect.width(), 0);
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(0, clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;

                                  case 2:
                                      neighbourCell.set(clipRect.width(), 0,
                                              clipRect.width() + clipRect.width(), clipRect.height());
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(-clipRect.width(), 0);
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;
                                  case 3:
                                      neighbourCell.set(clipRect.width(), clipRect.height(), clipRect.width() + clipRect.width(), clipRect.height() + clipRect.height());
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(-clipRect.width(), -clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;
                                  case 4:
                                      neighbourCell.set(0, clipRect.height(), clipRect.width(), clipRect.height() + clipRect.height());
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(0, -clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;

                                  case 5:
                                      neighbourCell.set(-clipRect.width(), clipRect.height(), 0, clipRect.height() + clipRect.height());
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(clipRect.width(), -clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;
                                  case 6:
                                      neighbourCell.set(-clipRect.width(), 0, 0, clipRect.height());
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(clipRect.width(), 0);
                                      neighbourCell.toString();
                                      answer.toString();

                                      break;

                                  case 7:
                                      neighbourCell.set(-clipRect.width(), -clipRect.height(), 0, 0);
                                      clipped.set(screenRect);
                                      clipped.intersect(neighbourCell);
                                      neighbourCell.toString();
                                      clipped.toString();
                                      answer.set(clipped);
                                      answer.offset(clipRect.width(), clipRect.height());
                                      neighbourCell.toString();
                                      answer.toString();
                                      break;
                                  // For any other value the three rectangles keep their previous
                                  // contents and the neighbour is still added.
                                  default:
                                      break;
                              }
                              // Stores the source area in the neighbour's frame and the
                              // destination in the current chart's frame; drawMap reads both.
                              neighbour.viewBounds.set(answer);
                              neighbour.scratchRect.set(clipped);
                              neighbours.add(neighbour);
                          } else {
                              neighbour.releaseResources();
                          }
                      }
                      // The count is checked after each chart in tiles, so only added neighbours
                      // count toward the limit of three.
                      if (neighbours.size() == 3) break;
                  }
              }
        }

    }

    @Override
    public final void setChartName(String chartName) {
        mapName = chartName;
    }

    @Override
    public final void setDrawParams(DrawParams mDrawParams) {

    }

    /**
     * Holds only until the next setCenter that passes its early check, which resets scale from the
     * density.
     */
    @Override
    public final void setZoomScale(float zoom) {
        scale = zoom;
    }

    /**
     * Copies the pan into the open chart as well. Any nonzero value stops drawMap from redrawing
     * crops.
     */
    @Override
    public final void setPanOffset(int x, int y) {
        offsetX = x;
        offsetY = y ;
        if (directMap != null) {
            directMap.panX = x;
            directMap.panY = y;
        }
    }

    @Override
    public final void setViewSize(int mapWidth, int mapHeight) {
        width = mapWidth;
        height = mapHeight;

        // A zero dimension is stored in width and height, but the layer, bitmap and viewRect are
        // left unchanged.
        if (mapWidth == 0 || mapHeight == 0 ) return;

        // lastViewHeight stores the width and lastViewWidth stores the height. A change in either
        // dimension resizes the layer and reallocates.
        if (mapWidth != lastViewHeight || mapHeight != lastViewWidth) {

            lastViewHeight = mapWidth;
            lastViewWidth = mapHeight;
            mapLayer.setMapSize(mapWidth, mapHeight);

            if (mapLayer instanceof MapProjector) {

                // A new bitmap is made only at density 1; at other densities the previous bitmap
                // and canvas are kept.
                if (mapLayer.getDensity() == 1f) {
                    tileBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.RGB_565);
                    scratchRectF.set(0, 0, width, height);

                    tileCanvas = new Canvas(tileBitmap);


                    tileCanvas.drawColor(0xffcccccc);
                }

                // viewRect follows the new size only while the layer is a MapProjector.
                viewRect.set(0, 0, width, height);

            }

        }
        // Whenever there is no pan offset and a bitmap exists, the canvas is recreated and cleared
        // to grey so stale chart pixels are dropped.
        if (mapLayer instanceof MapProjector && offsetX == 0 && offsetY == 0 && tileBitmap != null) {
            tileCanvas = new Canvas(tileBitmap);

            tileCanvas.drawColor(0xffcccccc);

        }
    }

    @Override
    public final boolean openChart(String setname) {
        setName = setname;

        loadingKeys.clear();
        // Takes the title and description from the chosen MapInfo and rebuilds its bounds from its
        // four edge fields.
        MapInfo info = (mode == 1 ? MapManager.getCurrentOverlay() : MapManager.currentMap);
        mapName = info.title;

        attribution = info.description ;
        info.bounds = new BoundingBox(info.east, info.north, info.south, info.west);

        // The projector branch runs whenever mapLayer is a MapProjector, whatever the zoom range.
        // Otherwise it runs only when min and max zoom are equal.
        if (info.maxZoom == info.minZoom || mapLayer instanceof MapProjector) {
            // getChartMin/Max and getChartCenter read these four projector fields back.
            if (mapLayer instanceof MapProjector) {
                ((MapProjector)mapLayer).eastE6 = info.north;
                ((MapProjector)mapLayer).southE6 = info.south;
                ((MapProjector)mapLayer).northE6 = info.east;
                ((MapProjector)mapLayer).westE6 = info.west;
            }

            Bitmap newBitmap;
            try {
                // Falls back to 1 pixel when the view size is not known yet. An allocation failure
                // returns false and leaves the previous bitmap in place.
                newBitmap = Bitmap.createBitmap(((width > 0) ? width : 1),
                        ((height > 0) ? height : 1), Bitmap.Config.RGB_565);
            } catch (Exception | OutOfMemoryError e) {
                /* out of memory */
                e.printStackTrace();
                return false;
            }
            if (newBitmap == null)
                return false;

            tileBitmap = newBitmap;
            tileCanvas = new Canvas(tileBitmap);
            tileCanvas.drawColor(0xffcccccc);

            double tile_width = 0;
            double tile_height = 0;
            int tileSize = 0;
            int tileSize1 = 0;
            // Replaces the chart list; setCenter and getTileDataAt then use the new children.
            tiles = MapManager.getChildMaps(info.id);

            // coordinate units per pixel and tile size, taken from the last chart of the set
            for (MapInfo tg : tiles) {
                tg.bounds = new BoundingBox(tg.east, tg.north, tg.south, tg.west);

                tileSize = tg.tileWidth;
                tileSize1 = tg.tileHeight;
                tile_width = (tg.north - tg.west) / (double) tileSize;
                tile_height = (tg.east - tg.south) / (double) tileSize1;
            }
            double lonSpan = info.north - info.west;
            double latSpan = info.east - info.south;

            {
                double tw = StringUtils.multiply(tileSize, tileSize,
                        StringUtils.scaleValue(lonSpan, lonSpan, lonSpan, tile_width), tileSize);
                double th = StringUtils.multiply(tileSize1, tileSize1,
                        StringUtils.scaleValue(latSpan, latSpan, latSpan, tile_height), tileSize1);
                // Rounds to a whole number of tiles: a tw of 3.6 becomes int(4.1) = 4, and 4 tiles
                // of 256 give 1024 pixels.
                mapWidth = ((int) (tw + 0.5)) * tileSize;
                mapHeight = ((int) (th + 0.5)) * tileSize1;
                mapLayer.setMapWidth(mapWidth);
                mapLayer.setMapHeight(mapHeight);
            }

            // The projection must know the map size before setupView, so the size is set first.
            mapLayer.setupView(width, height, 1,1,1);
            if (mapLayer instanceof MapProjector)
            {
                ((MapProjector)mapLayer).initialized = true;
            }

        } else {
            // Tiled sets use a TileProjection at the current zoom, and gridWidth and gridHeight
            // hold the set's min and max zoom.
            mapLayer = new TileProjection(zoomLevel);
            gridWidth = info.minZoom;
            gridHeight = info.maxZoom;

            tiles = MapManager.getChildMaps(info.id);
            tileLayers = new HashMap<>();
            for (MapInfo tg : tiles) {
                tg.bounds = new BoundingBox(tg.east, tg.north, tg.south, tg.west);

            // Only MBTiles children get a loader, keyed by title. Other children have no entry, so
            // getTileDataAt skips them.
            if (tg.path.toLowerCase().endsWith("mbtiles")) {
                    TileLoader tl = new TileLoader();
                    MbTilesDatabase tileSource = new MbTilesDatabase(handler, tg.path);
                    tileSource.open(false);
                    tl.mbTilesSource = tileSource;
                    tileLayers.put(tg.title, tl);
                }
            }

        }
        // The tiled branch always reports success, even if a database fails to open.
        return true;
    }

    @Override
    public final int getCenterX() {
        return centerX;
    }

    @Override
    public final int getCenterY() {
        return centerY;
    }

    @Override
    public final String getMapName() {
        return mapName;
    }

    @Override
    public final int getChartMaxX() {
        // Returns 0 when the layer is not a MapProjector, as do the other chart extent getters.
        if (mapLayer instanceof MapProjector) {
            return ((MapProjector)mapLayer).northE6;
        }
        else {
            return 0;
        }
    }

    @Override
    public final int getChartMaxY() {
        if (mapLayer instanceof MapProjector) {
            return ((MapProjector)mapLayer).eastE6;
        }
        else {
            return 0;
        }
    }

    @Override
    public final int getGridHeight() {
        return gridHeight;
    }

    @Override
    public final int getChartMinX() {
        if (mapLayer instanceof MapProjector) {
            return ((MapProjector)mapLayer).southE6;
        }
        else {
            return 0;
        }
    }

    @Override
    public final int getChartMinY() {
        if (mapLayer instanceof MapProjector) {
            return ((MapProjector)mapLayer).westE6;
        }
        else {
            return 0;
        }
    }

    @Override
    public final int getGridWidth() {
        return gridWidth;
    }

    @Override
    public final boolean canOpen(String path) {
        return false;
    }

    /**
     * Frees the backing bitmap, the open chart, all neighbours and all tile loaders. directMap
     * keeps its reference after being released.
     */
    @Override
    public final void releaseResources() {
        loadingKeys.clear();

        if (tileBitmap != null) {
            tileBitmap.recycle();
            tileBitmap = null;
        }
        if (directMap != null) {
            directMap.releaseResources();
        }
        if (neighbours != null) {
            for (DirectMap dm : neighbours) {
                dm.releaseResources();
            }
            neighbours.clear();
        }
        if (tileLayers != null)
        {
            for (Map.Entry<String,TileLoader> entry : tileLayers.entrySet())
            {
                entry.getValue().release();
            }
            tileLayers.clear();
        }

        // Forces a collection on releases before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }

    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final long getFileModified() {
        return 0;
    }

    @Override
    public final int getCalibrationPointCount()
    {
        return 0;
    }

    @Override
    public final MapProjection getMapLayer() {
        return mapLayer;
    }

    @Override
    public final GeoPoint getCenterPoint() {
        return new GeoPoint(centerX, centerY);
    }

    @Override
    public final int getChartCenterX() {
        if (mapLayer instanceof MapProjector) {
            // Midpoint of northE6 and southE6 using integer division: 1000 and 0 give 1000 - 500 =
            // 500. Without a projector it returns the stored center.
            return ((MapProjector)mapLayer).northE6 - (((MapProjector)mapLayer).northE6 - ((MapProjector)mapLayer).southE6) / 2;
        } else {
            return centerX;
        }
    }

    @Override
    public final int getChartCenterY() {
        if (mapLayer instanceof MapProjector) {
            return StringUtils.midpoint(((MapProjector)mapLayer).eastE6, ((MapProjector)mapLayer).westE6, 2, ((MapProjector)mapLayer).westE6);
        } else {
            return centerY;
        }
    }

    @Override
    public final String getSetName() {
        return setName;
    }

    @Override
    public final int getMapHeight() {
        return mapHeight;
    }

    @Override
    public final String getCopyright() {
        return attribution;
    }

    @Override
    public final int setZoomLevel(int zoom) {
        // Clamps to 2..22, e.g. 25 becomes 22 and 1 becomes 2; the clamped value is passed to the
        // open chart and returned.
        zoomLevel = Math.max(2, Math.min(22, zoom));

        if (directMap != null) {
            directMap.setZoomLevel(zoomLevel);
        }

        return zoomLevel;
    }

    public final String getTileDataAt(int x, int y, int z)
    {
        if (tiles != null) {
            for (MapInfo tileInfo : tiles) {
                // Tile bounds are looked up by zoom; a chart with no entry for z yields null and
                // is skipped.
                Rect rect = (Rect) tileInfo.tileBounds.get(z);
                // Returns data from the first chart with a loader whose tile bounds at zoom z
                // hold (x, y), all four sides inclusive. If none does, it returns "{}".
                TileLoader loader = (tileLayers == null ? null : tileLayers.get(tileInfo.title));
                if (loader != null && rect != null && x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom)
                {
                    return loader.getTileData(x, y, z);
                }
            }
        }
        return "{}";
    }

    /**
     * Builds a view with no context that uses a TileProjection at zoom 18 and opens the given set
     * at once. Because width and height are still 0, a projector branch here would allocate a 1 x
     * 1 bitmap. A type of 1 reads the current overlay.
     */
    public TileView(String asset, int type, Handler handler)
    {
        this.setName = asset;
        this.mode = type;
        this.handler = handler;
        mapLayer = new TileProjection(18);
        ((TileProjection)mapLayer).alternateProjection = false;
        this.context = null;
        this.openChart(asset);
    }
}
