/*
 * Tile-based projection. A position is split into a tile row and column at the current zoom plus a
 * fraction inside that tile, and it is placed on screen relative to the tile containing the view
 * centre. setCenterAndZoom is the hub: it stores the centre and computes centerTile, the pixel
 * offset of the centre tile's top-left corner, the visible bounds and metersPerPixel, all of which
 * coordsToPoint, geoToPoint and screenToGeo read. The alternateProjection flag switches row
 * formulas between spherical Mercator and the ellipsoidal variants in TileMath and
 * tileYToLatitudeAlternate.
 */
package map.projection;

import android.graphics.Point;

import app.log.BoundingBox;
import app.log.GeoPoint;

import util.TileMath;

public class TileProjection extends MapProjection {
   public int zoom;
   public float density;
   public float zoomStep;
   public float metersPerPixel;
   /**
    * Tile arrays reused as latLonToTile output buffers, by geoToPoint, computeBounds,
    * setCenterAndZoom and coordsToPoint respectively. Each holds the row, then the column.
    */
   public int[] lastTile;
   public int[] cachedCenterTile;
   public int[] centerTile;
   public int[] viewCenterTile;
   /**
    * View centre in microdegrees, set by setCenterAndZoom and read when tiles and bounds are
    * recomputed.
    */
   public int centerLat;
   public int centerLon;
   public boolean alternateProjection = false;
   public int mapWidth = 256;
   public int mapHeight = 256;
   public int screenWidth;
   public int viewHeight;
   public int tileSize = 256;
   /**
    * Screen pixel position of the centre tile's top-left corner. It is null until setCenterAndZoom
    * runs, yet coordsToPoint and geoToPoint dereference it.
    */
   public Point offset;
   /**
    * Pan offset, stored already divided by density by setOffset and added to every projected
    * point.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Scratch row and column for the point being projected in coordsToPoint.
    */
   public final int[] scratchTile = new int[]{0, 0};
   /**
    * Visible area from computeBounds; screenToGeo interpolates across it and setCenterAndZoom
    * derives metersPerPixel from it.
    */
   public BoundingBox bounds;

   public TileProjection(int zoom) {
      this.zoom = zoom;
      this.density = 1.0F;
      this.zoomStep = 1.0F;
   }

   @Override
   public Point coordsToPoint(double latitude, double longitude, int zoom, Point screenPoint, Point pool) {
      Point pool2 = pool != null ? pool : new Point(0, 0);
      // The centre tile is recomputed on each call so it follows the current centre at the
      // requested zoom, which may differ from this.zoom.
      this.viewCenterTile = this.latLonToTile(this.centerLat, this.centerLon, zoom, this.viewCenterTile);
      if (this.alternateProjection) {
         this.scratchTile[0] = (int)TileMath.latToTileYYandex((float)latitude, zoom);
      } else {
         this.scratchTile[0] = (int)TileMath.toTileY((float)latitude, zoom);
      }

      this.scratchTile[1] = (int)TileMath.toTileX((float)longitude, zoom);
      // These are the west-edge longitudes of the centre's and the point's columns. Their
      // difference is then wrapped into -180..180 so a point just across the antimeridian counts
      // as a near neighbour, e.g. -350 becomes 10.
      double centerEastLon = tileToLongitude(this.viewCenterTile[1], zoom);
      double pointWestLon = tileToLongitude(this.scratchTile[1], zoom);
      double deltaLon = pointWestLon - centerEastLon;
      if (deltaLon < -180.0D) {
         deltaLon += 360.0D;
      }

      if (deltaLon > 180.0D) {
         deltaLon -= 360.0D;
      }

      // Converts the wrapped longitude difference to whole columns: (delta+180)/360·2^zoom minus
      // half the world, which equals delta/360·2^zoom. For example, at zoom 2 a delta of 90 gives
      // 3 − 2 = 1 column.
      double worldX = ((deltaLon + 180.0D) / 360.0D) * Math.pow(2.0D, (double)zoom);
      int deltaX = (int)(worldX - Math.pow(2.0D, (double)zoom) * 0.5D);
      // Rows grow southward, so a positive deltaY means the point lies north of the centre tile,
      // which is why it is subtracted below.
      int deltaY = this.viewCenterTile[0] - this.scratchTile[0];
      int baseX = TileMath.toPixelX((float)longitude, zoom, this.tileSize);
      int baseY = this.alternateProjection ? TileMath.latToPixelYYandex((float)latitude, zoom, this.tileSize) : TileMath.toPixelY((float)latitude, zoom, this.tileSize);
      // Adds the centre-tile origin, the column and row differences in whole tiles, and the pan
      // offset to TileMath's pixel values.
      pool2.set(baseX + this.offset.x + deltaX * this.tileSize + this.offsetX, baseY + this.offset.y - deltaY * this.tileSize + this.offsetY);
      float localX = (float)pool2.x;
      float localY = (float)pool2.y;
      float xScaledDensity = localX * this.density;
      float yScaledDensity = localY * this.density;
      float widthRatio = screenPoint.x / this.density;
      float heightRatio = screenPoint.y / this.density;
      float xScale = (float)this.mapWidth;
      float yScale = (float)this.mapHeight;
      float xShift = xScale - widthRatio;
      float yShift = yScale - heightRatio;
      float shiftDivisor = 2.0F / this.density;
      // Rescales about the screen point: the value is multiplied by density, then (mapWidth −
      // screenPoint.x/density)·density/2 is subtracted. For example, with density 2, mapWidth 400,
      // screenPoint.x 300 and x 100, the result is 200 − 250 = −50.
      pool2.set((int)(xScaledDensity - xShift / shiftDivisor), (int)(yScaledDensity - yShift / shiftDivisor));
      return pool2;
   }

   @Override
   public Point geoToPointInto(GeoPoint geoPoint, int zoom, Point screenPoint, Point pool) {
      // A null point yields a new (0,0) point and leaves pool unchanged.
      return geoPoint == null ? new Point(0, 0) : this.coordsToPoint((double)geoPoint.latE6 / 1000000.0D, (double)geoPoint.lonE6 / 1000000.0D, zoom, screenPoint, pool);
   }

   @Override
   public Point geoToPoint(GeoPoint geoPoint, int zoom) {
      if (geoPoint == null) {
         return new Point(0, 0);
      } else {
         Point result = new Point();
         // A null buffer makes latLonToTile allocate, so poiTile is a fresh array on each call.
         int[] poiTile = this.latLonToTile(geoPoint.latE6, geoPoint.lonE6, zoom, (int[])null);
         this.lastTile = this.latLonToTile(this.centerLat, this.centerLon, zoom, this.lastTile);
         int lastTileY = this.lastTile[0];
         if (lastTileY != this.centerTile[0]) {
            this.lastTile[0] = lastTileY;
         }

         BoundingBox poiBounds = this.tileBounds(zoom, poiTile);
         float[] positionInTileNorm;
         // In the in-tile fraction array, index 1 later scales X and index 0 scales Y. The unit
         // conversion used switches at zoom 7.
         if (zoom < 7) {
            positionInTileNorm = poiBounds.toMercatorUnit(geoPoint.latE6, geoPoint.lonE6);
         } else {
            positionInTileNorm = poiBounds.toLinearUnit(geoPoint.latE6, geoPoint.lonE6);
         }

         // Tile differences are measured from lastTile, the centre tile at this zoom, so each tile
         // of distance moves the point tileSize pixels from the offset origin. For example, one
         // column east with 256-pixel tiles gives offset.x + 256.
         int tileDiffX = this.lastTile[1] - poiTile[1];
         int tileDiffY = this.lastTile[0] - poiTile[0];
         int offsetXInTile = this.offset.x - tileDiffX * this.tileSize;
         int offsetYInTile = this.offset.y - tileDiffY * this.tileSize;
         int localX = offsetXInTile + (int)(positionInTileNorm[1] * (float)this.tileSize);
         int localY = offsetYInTile + (int)(positionInTileNorm[0] * (float)this.tileSize);
         result.set(localX + this.offsetX, localY + this.offsetY);
         return result;
      }
   }

   @Override
   public GeoPoint screenToGeo(float localX, float localY) {
      // Linear interpolation across bounds from the top-left, with latitude decreasing downward.
      // For example, at half the map height the result is midway between north and south. This
      // depends on bounds having been set by setCenterAndZoom.
      localX -= (float)this.offsetX;
      localY -= (float)this.offsetY;
      BoundingBox bb_ = this.bounds;
      float xFraction = localX / (float)this.mapWidth;
      float yFraction = localY / (float)this.mapHeight;
      int latitude = (int)(bb_.north - bb_.getLatitudeSpan() * yFraction);
      int longitude = (int)(bb_.getLongitudeSpan() * xFraction + bb_.west);

      // The loops fold the longitude back into ±180 degrees (in microdegrees), removing any number
      // of full turns.
      while(longitude > 180000000) {
         longitude -= 360000000;
      }

      while(longitude < -180000000) {
         longitude += 360000000;
      }

      return new GeoPoint(latitude, longitude);
   }

   /**
    * West-edge longitude of column x: x/2^zoom of 360 degrees, starting at -180. For example, zoom
    * 1 and x 1 give 0, and passing x+1 gives the east edge.
    */
   public static double tileToLongitude(int x, int zoom) {
      double tileX = (double)x;
      double tileCount = (double)(1 << zoom);
      return tileX / tileCount * 360.0D - 180.0D;
   }

   /**
    * North-edge latitude of row y on the spherical grid: n = π − 2πy/2^zoom, and the latitude is
    * atan(sinh n) in degrees. For example, zoom 1 and y 1 give n 0, so latitude 0.
    */
   public static double tileYToLatitude(int y, int zoom) {
      double tileY = (double)y;
      double n = (double)(1 << zoom);
      n = 3.141592653589793D - tileY * 6.283185307179586D / n;
      n = Math.atan(0.5D * (Math.exp(n) - Math.exp(-n)));
      return n * 57.29577951308232D;
   }

   /**
    * North edge of row y in the elliptical (WGS84) Mercator of the alternate projection, the
    * inverse of TileMath.latToTileYYandexExact, found by fixed-point iteration.
    */
   public static double tileYToLatitudeAlternate(int y, int zoom) {
      double e = 0.0818191908426D;
      double t = Math.exp(-Math.PI * (1.0D - 2.0D * (double)y / (double)(1 << zoom)));
      double lat = Math.PI / 2.0D - 2.0D * Math.atan(t);
      // Starts from the spherical result, then applies the eccentricity correction a fixed ten
      // times, so the cost does not depend on convergence.
      for (int i = 0; i < 10; i++) {
         double esin = e * Math.sin(lat);
         lat = Math.PI / 2.0D - 2.0D * Math.atan(t * Math.pow((1.0D - esin) / (1.0D + esin), e / 2.0D));
      }
      return Math.toDegrees(lat);
   }

   @Override
   public int[] latLonToTile(int latitudeE6, int longitudeE6, int zoom, int[] outputTile) {
      double latitude = (double)latitudeE6;
      latitude /= 1000000.0D;
      double longitude = (double)longitudeE6;
      longitude /= 1000000.0D;
      if (outputTile == null) {
         outputTile = new int[2];
      }

      double v1;
      if (this.alternateProjection) {
         outputTile[0] = TileMath.latToTileYYandex((float)latitude, zoom);
      } else {
         // Spherical row: log(sec φ + tan φ) is mapped to 0..1 from the top and floored. For
         // example, latitude 0 gives 0.5, which is row 2 at zoom 2. There is no clamping, so
         // latitudes beyond the Mercator limit give rows outside 0..2^zoom−1.
         v1 = latitude * 3.141592653589793D / 180.0D;
         v1 = 1.0D / Math.cos(v1) + Math.tan(v1);
         v1 = (1.0D - Math.log(v1) / 3.141592653589793D) / 2.0D;
         double tileCount = (double)(1 << zoom);
         v1 = Math.floor(v1 * tileCount);
         outputTile[0] = (int)v1;
      }

      // The column is the fraction of the way from -180 to 180, floored. For example, longitude 90
      // at zoom 2 gives 0.75·4 = 3, and longitude 180 gives 2^zoom.
      v1 = (longitude + 180.0D) / 360.0D;
      double tileCount = (double)(1 << zoom);
      v1 = Math.floor(v1 * tileCount);
      outputTile[1] = (int)v1;
      return outputTile;
   }

   @Override
   public float getMetersPerPixel() {
      return this.metersPerPixel;
   }

   @Override
   public final float getDensity() {
      return this.density;
   }

   @Override
   public final float getZoomStep() {
      return this.zoomStep;
   }

   @Override
   public final float getRotation() {
      return 0.0F;
   }

   @Override
   public BoundingBox computeBounds() {
      int mapWidth = this.getMapWidth();
      int mapHeight = this.getMapHeight();
      // Half spans come from the centre tile's span times the number of tiles across the map,
      // halved. For example, a one-degree-tall tile with tileSize 256 and map height 512 gives a
      // half span of one degree.
      this.cachedCenterTile = this.latLonToTile(this.centerLat, this.centerLon, this.zoom, this.cachedCenterTile);
      BoundingBox centerTileBounds = this.tileBounds(this.zoom, this.cachedCenterTile);
      int latOffset = (int)((float)centerTileBounds.getLatitudeSpan() * 1.0F * (float)mapHeight / (float)this.tileSize) / 2;
      int lonOffset = (int)((float)centerTileBounds.getLongitudeSpan() * 1.0F * (float)mapWidth / (float)this.tileSize) / 2;
      // The arguments run north, east, south, west, so the box is centred on centerLat and
      // centerLon.
      return new BoundingBox(this.centerLat + latOffset, this.centerLon + lonOffset, this.centerLat - latOffset, this.centerLon - lonOffset);
   }

   /**
    * World-pixel Y: the spherical Mercator y divided by π and scaled by 33554432, positive
    * northward, so latitude 0 gives 0. longitudeToPixelX uses the same scale, so X and Y
    * differences are comparable.
    */
   public static int latitudeToPixelY(double latitude) {
      latitude = latitude / 180.0D * 3.141592653589793D;
      latitude = Math.log((1.0D + Math.sin(latitude)) / (1.0D - Math.sin(latitude))) / 2.0D / 3.141592653589793D;
      double worldSize = (double)33554432;
      return (int)(latitude * worldSize);
   }

   public static int longitudeToPixelX(double longitude) {
      double worldSize = (double)33554432;
      return (int)(longitude / 180.0D * worldSize);
   }

   @Override
   public final int getZoom() {
      return this.zoom;
   }

   @Override
   public BoundingBox tileBounds(int zoom, int[] tile) {
      int getLatFromTileY = tile[0];
      int getLonFromTileX = tile[1];
      if (this.alternateProjection) {
         return new BoundingBox(tileYToLatitudeAlternate(getLatFromTileY, zoom), tileToLongitude(getLonFromTileX + 1, zoom), tileYToLatitudeAlternate(getLatFromTileY + 1, zoom), tileToLongitude(getLonFromTileX, zoom));
      } else {
         return new BoundingBox(tileYToLatitude(getLatFromTileY, zoom), tileToLongitude(getLonFromTileX + 1, zoom), tileYToLatitude(getLatFromTileY + 1, zoom), tileToLongitude(getLonFromTileX, zoom));
      }
   }

   @Override
   public int getMapHeight() {
      return this.mapHeight;
   }

   @Override
   public int getMapWidth() {
      return this.mapWidth;
   }

   @Override
   public void setupView(int mapWidth, int mapHeight, int screenWidth, int viewHeight, int tileSize) {
      // Sizes go through the overridable setters, so subclass overrides of those setters apply.
      this.setMapWidth(mapWidth);
      this.setMapHeight(mapHeight);
      this.screenWidth = screenWidth;
      this.viewHeight = viewHeight;
      int xOffset = this.getMapWidth() / 2;
      int yOffset = this.getMapHeight() / 2;
      int screenCenterX = this.screenWidth / 2;
      this.tileSize = tileSize;
   }

   @Override
   public void setCenterAndZoom(int centerLatitudeE6, int centerLongitudeE6, int zoom) {
      this.zoom = zoom;
      this.centerLat = centerLatitudeE6;
      this.centerLon = centerLongitudeE6;
      this.centerTile = this.latLonToTile(centerLatitudeE6, centerLongitudeE6, zoom, this.centerTile);
      int zoomFinal = this.zoom;
      int tileSizeFinal = this.tileSize;
      // An existing offset Point is updated in place, so holders of that reference see the new
      // value.
      Point offsetToUpdate = this.offset != null ? this.offset : new Point();
      int xOffset = this.getMapWidth() / 2;
      int yOffset = this.getMapHeight() / 2;
      BoundingBox centerBounds = this.tileBounds(zoomFinal, this.centerTile);
      // Places the centre tile so the centre lands mid-map: half the map size minus the centre's
      // in-tile fraction times tileSize, rounded with +0.5. For example, width 800, fraction 0.25
      // and tile 256 give 400 − 64 = 336.
      float[] centerFractional = centerBounds.toLinearUnit(this.centerLat, this.centerLon);
      int xTileOffset = tileSizeFinal;
      float scaledX = centerFractional[1] * (float)xTileOffset;
      float half = (float)0.5;
      xOffset -= (int)(scaledX + half);
      yOffset -= (int)(centerFractional[0] * (float)xTileOffset + half);
      offsetToUpdate.set(xOffset, yOffset);
      this.offset = offsetToUpdate;
      // Must run after centerLat and centerLon are stored, since computeBounds reads them.
      this.bounds = this.computeBounds();
      double outputMercator = (double)(this.bounds.north - this.bounds.south);
      outputMercator /= 1.0E6D;
      outputMercator = Math.abs(outputMercator);
      double baseWidth = (double)this.getMapHeight();
      // The map height is divided by the latitude span in meters (microdegrees to degrees, then ×
      // 60 × 1852) and multiplied by density. For example, 800 px over 0.1 degrees gives about
      // 0.072.
      this.metersPerPixel = (float)(baseWidth / outputMercator / 60.0D / 1852.0D) * this.density;
   }

   @Override
   public void setMapHeight(int height) {
      this.mapHeight = height;
   }

   @Override
   public void setOffset(int offsetX, int offsetY) {
      float offsetXDensity = (float)offsetX;
      float offsetYDensity = (float)offsetY;
      float densityCopy = this.density;
      // Divided by density, then truncated toward zero, e.g. 25 px at density 2 stores 12.
      int offsetXInt = (int)(offsetXDensity / densityCopy);
      int offsetYInt = (int)(offsetYDensity / densityCopy);
      this.offsetX = offsetXInt;
      this.offsetY = offsetYInt;
   }

   @Override
   public final void setDensity(float density) {
      this.density = density;
   }

   @Override
   public final void setZoomStep(float density) {
      // Density is multiplied rather than replaced, so repeated calls compound: steps 2 then 1.5
      // from density 1 give 3. This also sets MapProjector.refreshPending to true.
      MapProjector.refreshPending = true;
      this.density *= density;
      this.zoomStep = density;
   }

   @Override
   public final void setMapSize(int width, int height) {
      this.mapWidth = width;
      this.mapHeight = height;
      // Reruns setupView with the remembered screen and tile sizes, which stores the map size
      // again through the setters.
      this.setupView(width, height, this.screenWidth, this.viewHeight, this.tileSize);
   }

   @Override
   public void setMapWidth(int width) {
      this.mapWidth = width;
   }

   @Override
   public final void setAlternateProjection(boolean alternate) {
      this.alternateProjection = alternate;
   }

   @Override
   public final String toString() {
      // Space-separated summary: width, height, zoom, density, meters per pixel, screen width,
      // view height and tile size.
      return "osm " + this.mapWidth + " " + this.mapHeight + " " + this.zoom + " " + this.density + " " + this.metersPerPixel + " " + this.screenWidth + " " + this.viewHeight + " " + this.tileSize;
   }
}
