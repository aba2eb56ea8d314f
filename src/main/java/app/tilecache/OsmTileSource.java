/*
 * Describes an OpenStreetMap raster tile source by filling the inherited DrawParams fields, and
 * turns tile coordinates into request URLs, cache keys and attribution text. The two constructors
 * differ only in host name and maximum zoom. getTileUrl picks a host in turn, then fills the
 * placeholders in pathTemplate one after another, including a quadkey built from the bits of x and
 * y.
 */
package app.tilecache;

public final class OsmTileSource extends DrawParams {
  public final StringBuilder urlBuilder = new StringBuilder(100);
  /**
   * Quadkey digit for each quadrant index, where the index is the x bit plus twice the y bit.
   */
  public static final char[] QUADKEY_DIGITS = {'0', '1', '2', '3'};

  public OsmTileSource() {
    // The host list is split on commas; this single name gives one host, so hostCount is 1 and
    // every URL uses it.
    this.hosts = new String("a.tile.openstreetmap.org").split(",");
    this.hostCount = this.hosts.length;
    this.pathTemplate = "/%z%/%x%/%y%.png";
    this.displayName = "Mapnik";
    this.maxZoom = 17;
    this.minZoom = 2;
    this.tileBits = 8;
    this.fileExtension = "png";
    this.tileSize = 256;
    this.id = "osm";
    this.provider = "OSM";
    this.customHeaders = null;
    this.customParams = null;
  }

  @Override
  public final String getId() {
    return id;
  }

  @Override
  public final synchronized String getCacheKey(int x, int y, int zoom) {
    urlBuilder.setLength(0);
    // For id osm, zoom 5, x 10 and y 12 this gives osm/5_10_12.png.cache.
    return id + "/" + Integer.toString(zoom) + "_" + Integer.toString(x) + "_" + Integer.toString(y) + "." + fileExtension + ".cache";
  }

  @Override
  public final String getAttribution() {
    if (provider.equalsIgnoreCase("OSM")) {
      return "OpenStreetMap contributors";
    } else if (provider.equalsIgnoreCase("Google")) {
      return " Google";
    } else if (provider.equalsIgnoreCase("bing")) {
      return "Microsoft, NAVTEQ";
    } else if (provider.equalsIgnoreCase("yandex")) {
      return "Яндекс";
    } else {
      return provider;
    }
  }

  @Override
  public final int getMaxZoom() {
    return maxZoom;
  }

  @Override
  public final int getMinZoom() {
    return minZoom;
  }

  @Override
  public final String getDisplayName() {
    return this.displayName;
  }

  @Override
  public final synchronized String getTileUrl(int x, int y, int zoom) {
    // Hosts are used in turn: with three hosts, successive calls use indexes 0, 1, 2, 0 and so on.
    int hostIndex = requestCounter++ % hostCount;
    urlBuilder.setLength(0);

    StringBuilder finalUrl = new StringBuilder();
    finalUrl.append(httpHeader).append("://").append(hosts[hostIndex]).append(pathTemplate);

    // Each placeholder is replaced only at its first occurrence, and an absent placeholder is
    // simply skipped.
    int templateIndex = finalUrl.indexOf("%z%");
    if (templateIndex != -1) {
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 3, Integer.toString(zoom));
    }

    // %zg% becomes 17 minus zoom and %ztms% becomes 18 minus zoom, so zoom 5 gives 12 and 13.
    templateIndex = finalUrl.indexOf("%zg%");
    if (templateIndex != -1) {
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 4, Integer.toString(17 - zoom));
    }

    templateIndex = finalUrl.indexOf("%ztms%");
    if (templateIndex != -1) {
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 6, Integer.toString(18 - zoom));
    }

    templateIndex = finalUrl.indexOf("%x%");
    if (templateIndex != -1) {
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 3, Integer.toString(x));
    }

    templateIndex = finalUrl.indexOf("%y%");
    if (templateIndex != -1) {
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 3, Integer.toString(y));
    }

    templateIndex = finalUrl.indexOf("%yi%");
    if (templateIndex != -1) {
      // Inverted row: zoom 2 has 4 rows, so y 0 becomes 3 and y 3 becomes 0.
      finalUrl = finalUrl.replace(templateIndex, templateIndex + 4, Integer.toString((1 << zoom) - y - 1));
    }

    if ((templateIndex = finalUrl.indexOf("%b%")) != -1) {
      int templateLength = templateIndex + 3;
      char[] quadkeyChars = new char[zoom];
      String quadkey = "null";

      try {
        // Negative coordinates end the quadkey build, and the catch leaves the literal text null
        // as the value put into the URL.
        if (x < 0 || y < 0) {
          throw new IllegalArgumentException("Tile coordinates must be positive");
        }

        int currentX = x;
        int currentY = y;

        // Generate the quadkey character by character from least significant bit
        for (int i = zoom - 1; i >= 0; i--, currentX >>= 1, currentY >>= 1) {
          // Combine x and y bits: y_bit << 1 | x_bit
          int quadrantIndex = (currentX % 2) | ((currentY % 2) << 1);

          if (quadrantIndex > 3 || quadrantIndex < 0) {
            throw new IllegalStateException("Invalid quadrant index: " + quadrantIndex);
          }

          // Digits are filled from the end because the lowest bits are read first: for x 3, y 1 at
          // zoom 2 the last digit is 3, then after shifting (x 1, y 0) the first digit is 1,
          // giving 13.
          quadkeyChars[i] = QUADKEY_DIGITS[quadrantIndex];
        }

        quadkey = new String(quadkeyChars);
      } catch (IllegalArgumentException | IllegalStateException e) {
        // Keep "null" as default
      }

      // templateLength is the end index of %b%, so exactly its three characters are replaced; zoom
      // 0 gives an empty quadkey.
      finalUrl = finalUrl.replace(templateIndex, templateLength, quadkey);
    }

    return finalUrl.toString();
  }

  @Override
  public final int getTileSize() {
    return tileSize;
  }

  @Override
  public final int getTileBits() {
    return tileBits;
  }

  /**
   * Same setup as the no-argument constructor, but with the host without the a. prefix and a
   * maximum zoom of 18.
   */
  public OsmTileSource(int variant) {
    this.hosts = "tile.openstreetmap.org".split(",");
    this.hostCount = this.hosts.length;
    this.pathTemplate = "/%z%/%x%/%y%.png";
    this.displayName = "Mapnik";
    this.maxZoom = 18;
    this.minZoom = 2;
    this.tileBits = 8;
    this.fileExtension = "png";
    this.tileSize = 256;
    this.id = "osm";
    this.provider = "OSM";
    this.customHeaders = null;
    this.customParams = null;
  }
}
