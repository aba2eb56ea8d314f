/*
 * Static helpers that convert degrees to tile indices at a byte zoom on the spherical Mercator
 * grid. Results are clamped to 0..2^zoom−1, so polar latitudes and out-of-range longitudes land on
 * edge tiles.
 */
package map.projection;

public abstract class SoltaNex extends MapProjection {
   public static long latitudeToTileY(double latitude, byte zoom) {
      double latitudeRad = latitude * 0.017453292519943295D;
      double projectedLatRadians = 0.5D - Math.log((1.0D + Math.sin(latitudeRad)) / (1.0D - Math.sin(latitudeRad))) / 12.566370614359172D;
      // Shifting 256 left by zoom and then dividing by 256 below is simply 2^zoom tiles per axis.
      long tileBaseSize = 256L << zoom;
      double mapFactor = (double)tileBaseSize;
      return (long)Math.min(Math.max(projectedLatRadians * mapFactor / 256.0D, 0.0D), Math.pow(2.0D, (double)zoom) - 1.0D);
   }

   public static long longitudeToTileX(double longitude, byte zoom) {
      long tileBaseSize = 256L << zoom;
      double mapFactor = (double)tileBaseSize;
      return (long)Math.min(Math.max((longitude + 180.0D) / 360.0D * mapFactor / 256.0D, 0.0D), Math.pow(2.0D, (double)zoom) - 1.0D);
   }
}
