/*
 * Abstract contract for the map's projections. It converts between geographic positions (degrees
 * or integer microdegrees) and screen pixels or tile indices, and it holds the view state those
 * conversions read. Implementations expect the view to be set up and centred before converting,
 * because offsets, bounds and meters-per-pixel are derived when the centre and zoom are set.
 */
package map.projection;

import android.graphics.Point;

import app.log.BoundingBox;
import app.log.GeoPoint;

public abstract class MapProjection {
   public abstract Point geoToPoint(GeoPoint latLon, int zoom);

   public abstract Point coordsToPoint(double latitude, double longitude, int zoom, Point screenPoint, Point pool);

   public abstract Point geoToPointInto(GeoPoint latLon, int zoom, Point screenPoint, Point pool);

   public abstract GeoPoint screenToGeo(float x, float y);

   public abstract void setMapSize(int mapWidth, int mapHeight);

   public abstract void setMapWidth(int mapWidth);

   public abstract void setMapHeight(int mapHeight);

   public abstract void setOffset(int offsetX, int offsetY);

   public abstract void setZoomStep(float step);

   public abstract void setDensity(float density);

   public abstract void setAlternateProjection(boolean alternateProjection);

   public abstract void setCenterAndZoom(int centerLatitudeE6, int centerLongitudeE6, int zoom);

   public abstract void setupView(int mapWidth, int mapHeight, int screenWidth, int screenHeight, int tileSize);

   public abstract int getMapHeight();

   public abstract int getMapWidth();

   public abstract float getZoomStep();

   public abstract float getDensity();

   public abstract float getRotation();

   public abstract float getMetersPerPixel();

   /**
    * Tile arrays hold the row (Y) at index 0 and the column (X) at index 1. The implementations
    * shown fill tileBuffer in place when it is not null.
    */
   public abstract int[] latLonToTile(int latitudeE6, int longitudeE6, int zoom, int[] tileBuffer);

   public abstract BoundingBox tileBounds(int zoom, int[] tileRef);

   public abstract BoundingBox computeBounds();

   public abstract int getZoom();
}
