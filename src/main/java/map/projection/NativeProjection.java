/*
 * Projection variant that turns screen positions into coordinates through a native projection
 * object, created in setupView, while keeping its own map size, offset and meters-per-pixel
 * fields. coordsToPoint locates a coordinate by comparing its fixed-scale world pixel position
 * with two screen positions resolved natively: the top-left corner and the given screen point.
 * Until setupView runs, the native object is null, so coordsToPoint returns the pool point
 * untouched; screenToGeo requires the native object.
 */
package map.projection;

import android.graphics.Point;

import com.brinotor.android.nms.NMSProjection;
import com.brinotor.android.nms.core.ntv.NMSProjectionNative;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import app.log.GeoPoint;

import util.StringUtils;

public final class NativeProjection extends TileProjection {
   /**
    * Null until setupView runs; each setupView call replaces it with a new instance.
    */
   public NMSProjectionNative nativeProjection;
   public float metersPerPixel2;
   /**
    * Pan offset set by setOffset; screenToGeo subtracts it before the native lookup.
    */
   public float offsetX2 = 0.0F;
   public float offsetY2 = 0.0F;
   public int mapWidth2 = 0;
   public int mapHeight2 = 0;
   public float tileSizeF;

   public NativeProjection(int zoom) {
      super(zoom);
      this.tileSizeF = (float)zoom;
   }

   @Override
   public final Point coordsToPoint(double latitude, double longitude, int zoom, Point screenPoint, Point pool) {
      if (pool == null) {
         pool = new Point(0, 0);
      }

      // With no native object there is no reference frame, so the pool point (a new zero point if
      // none was given) is returned as is.
      if (this.nativeProjection == null) {
         return pool;
      } else {
         NMSLocationCoordinate2D screenLocation0 = this.nativeProjection.fromScreenLocation(new Point(0, 0));
         NMSLocationCoordinate2D screenLocation2 = this.nativeProjection.fromScreenLocation(screenPoint);
         // Both natively resolved screen positions become world pixels at the shared fixed scale
         // of longitudeToPixelX and latitudeToPixelY. The deltas below are therefore the span
         // between the corner and screenPoint in that scale.
         Point screenPoint0 = new Point(longitudeToPixelX(screenLocation0.getLongitude()), latitudeToPixelY(screenLocation0.getLatitude()));
         Point screenPoint2 = new Point(longitudeToPixelX(screenLocation2.getLongitude()), latitudeToPixelY(screenLocation2.getLatitude()));
         Point targetPoint = new Point(longitudeToPixelX(longitude), latitudeToPixelY(latitude));
         double screenDeltaX = (double)(screenPoint2.x - screenPoint0.x);
         double screenDeltaY = (double)(screenPoint2.y - screenPoint0.y);
         // The visible area crosses the antimeridian: shift the origin back by a full world.
         if (screenDeltaX < 0.0D) {
            // longitudeToPixelX(180) is half the world width (33554432), so subtracting twice that
            // value moves the corner one full world west. The Y part of this point is not used.
            Point wrapShift = new Point(longitudeToPixelX(180.0D), latitudeToPixelY(0.0D));
            screenPoint0.set(screenPoint0.x - 2 * wrapShift.x, screenPoint0.y);
            screenDeltaX = (double)(screenPoint2.x - screenPoint0.x);
         }

         double targetDeltaX = (double)(targetPoint.x - screenPoint0.x);
         double targetDeltaY = (double)(targetPoint.y - screenPoint0.y);
         // Scale the screen point by the target's share of the visible span.
         double ratioX = StringUtils.scaleValue(targetDeltaX, targetDeltaX, targetDeltaX, screenDeltaX);
         double screenX = (double)screenPoint.x;
         double offsetX = StringUtils.multiply(screenX, screenX, screenX, ratioX);
         double screenY = (double)screenPoint.y;
         double offsetY = StringUtils.multiply(screenY, screenY, screenY, targetDeltaY / screenDeltaY);
         pool.set((int)offsetX, (int)offsetY);
         return pool;
      }
   }

   @Override
   public final Point geoToPointInto(GeoPoint geoPoint, int zoom, Point screenPoint, Point pool) {
      // Microdegrees become degrees, e.g. latE6 52500000 becomes 52.5.
      double latitudeDegree = (double)geoPoint.latE6;
      double latitude = latitudeDegree / 1000000.0D;
      double longitudeDegree = (double)geoPoint.lonE6;
      double longitude = longitudeDegree / 1000000.0D;
      return this.coordsToPoint(latitude, longitude, zoom, screenPoint, pool);
   }

   @Override
   public final GeoPoint screenToGeo(float screenX, float screenY) {
      screenX -= this.offsetX2;
      screenY -= this.offsetY2;
      Point point0 = new Point((int)screenX, (int)screenY);
      NMSLocationCoordinate2D location = this.nativeProjection.fromScreenLocation(point0);
      return new GeoPoint(location.getLatitude(), location.getLongitude());
   }

   @Override
   public final int getMapHeight() {
      return this.mapHeight2;
   }

   @Override
   public final float getMetersPerPixel() {
      return this.metersPerPixel2;
   }

   @Override
   public final int getMapWidth() {
      return this.mapWidth2;
   }

   @Override
   public final void setupView(int width, int height, int screenWidth, int screenHeight, int tileSize) {
      this.mapWidth2 = width;
      this.mapHeight2 = height;
      NMSProjection projection = new NMSProjection();
      this.nativeProjection = new NMSProjectionNative(projection);
   }

   @Override
   public final void setCenterAndZoom(int centerLatitude, int centerLongitude, int zoom) {
      this.zoom = zoom;
      this.centerTile = this.latLonToTile(centerLatitude, centerLongitude, zoom, this.centerTile);
      this.bounds = this.computeBounds();
      double outputMercator = (double)(this.bounds.north - this.bounds.south);
      outputMercator /= 1000000.0D;
      outputMercator = Math.abs(outputMercator);
      double baseWidth = (double)this.mapHeight2;
      // Same derivation as TileProjection.setCenterAndZoom: the map height is divided by the
      // latitude span in meters (degrees × 60 × 1852), then scaled by density.
      this.metersPerPixel2 = (float)(baseWidth / outputMercator / 60.0D / 1852.0D) * this.density;
   }

   @Override
   public final void setMapHeight(int height) {
      this.mapHeight2 = height;
   }

   @Override
   public final void setOffset(int xPixels, int yPixels) {
      // Divided by density and truncated to whole pixels before storing as float, e.g. 25 px at
      // density 2 stores 12.0.
      this.offsetX2 = (float)((int)((float)xPixels / this.density));
      this.offsetY2 = (float)((int)((float)yPixels / this.density));
   }

   @Override
   public final void setMapWidth(int width) {
      this.mapWidth2 = width;
   }
}
