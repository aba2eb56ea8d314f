/*
 * Converts between latitude/longitude and pixels of a calibrated map image in both directions,
 * choosing the path by projectionType. Types 1 to 4 send degrees, or the output of
 * mercatorForward, transverseMercatorForward or azimuthalProject, through the 12-term polynomials
 * lonPoly/latPoly. pixelToGeo reverses them with xPoly/yPoly and the matching inverse. Other types
 * use the affine map or interpolation inside bounds. loadCalibrationPoints solves the affine map
 * and sets initialized, and computeCalibration then derives bounds and scales from it. View state
 * (centre, zoomFactor, pan, originOffset) lives in shared fields, and originOffset changes only in
 * setCenterAndZoom, setMapSize and updateOffset.
 */
package map.projection;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

import app.files.FileUtils;
import app.log.BoundingBox;
import app.log.GeoPoint;
import app.log.GeoPoint4;
import screen.ScreenOffset;
import app.tiles3.Viewport;
import app.track.MapPoint;
import util.StringUtils;

public final class MapProjector extends MapProjection {

    /**
     * Static, so every MapProjector shares it; setDensity and setZoomStep set it to true and
     * nothing in this class sets it back.
     */
    public static boolean refreshPending;

    // Affine map: x = affineLatToX * lat + affineLonToX * lon + affineOffsetX,
    //             y = affineLatToY * lat + affineLonToY * lon + affineOffsetY
    public double affineOffsetX;
    /**
     * Written together with the other affine coefficients by loadCalibrationPoints; geoToPoint and
     * e6ToScreen evaluate the map forward, while inverseAffine and the affine branch of
     * screenToGeo invert it.
     */
    public double affineLonToY;
    public double affineLatToY;
    public double affineOffsetY;
    /**
     * Map edges in millionths of a degree, written by computeCalibration. setupView builds bounds
     * from them as they stand, so the constructor's setupView call produces a box whose edges are
     * all 0.
     */
    public int southE6;
    public int northE6;
    public int westE6;
    public int eastE6;
    /**
     * yScale divided by the latitude span in degrees, then by 60 and by 1852, and multiplied by
     * zoomFactor in setCenterAndZoom; getMetersPerPixel returns it unchanged.
     */
    public float metersPerPixel;
    /**
     * Latitude span in degrees × 60000 / yScale; coordsToPoint divides a latitude difference ×
     * 60000 by it, which reduces to difference / span × yScale pixels.
     */
    public double metersPerLatUnit;
    public double metersPerLonUnit;

    // Polynomial coefficients (12 per polynomial)
    public double[] lonPoly;
    /**
     * lonPoly and latPoly turn a pair of projected or degree values into pixel x and y, and xPoly
     * and yPoly go the other way in pixelToGeo; all four are read through evalPolynomial and need
     * at least 12 entries.
     */
    public double[] latPoly;
    public double[] xPoly;
    public double[] yPoly;
    /**
     * Moves longitudes toward zero before the polynomials: subtracted from values ≥ 0 and added to
     * negative ones, so with 10, longitude 25 becomes 15 and -25 becomes -15.
     */
    public double tangentOffset;
    public int viewWidth;
    public int viewHeight;
    /**
     * Reference scale: a Viewport whose scale equals baseScale gives a ratio of 1 in pixelToGeo
     * and computeOriginOffset, and setCenterAndZoom and setMapSize give scratchTile baseScale ×
     * zoomFactor.
     */
    public double baseScale;
    /**
     * Map image size in pixels, set by setMapWidth and setMapHeight; fractions from
     * bounds.toMercatorUnit are multiplied by these, and computeCalibration extrapolates the edges
     * out to them.
     */
    public int xScale;
    public int yScale;
    public BoundingBox bounds;
    public double midLat;
    public int zoomLevel;
    public double midLon;
    /**
     * Below 0.005, e6ToScreen and screenToGeo interpolate inside bounds instead of using the
     * affine map; getRotation reports orientation, not this field.
     */
    public float rotation;
    /**
     * updateOffset divides these by 3600 and subtracts them from lonOffset and latOffset as
     * offsetMode dictates.
     */
    public float offsetYArcsec;
    public float offsetXArcsec;
    public float zoomStep;
    /**
     * View centre in millionths of a degree, stored by setCenterAndZoom even before
     * initialization; screenToGeo and coordsToPoint measure from it.
     */
    public int latE6;
    public int lonE6;

    // Calibration points: screen position and geographic position of up to three points
    public double lat1;
    /**
     * Point 1 is the calibration point nearest screen pixel (0, 0) and point 2 the farthest. Point
     * 3 counts as absent when lat3 and lon3 are both 0, which setupView and the two-point branch
     * of loadCalibrationPoints produce.
     */
    public double lon1;
    public int screenX1;
    public int screenY1;
    public double lat2;
    public double lon2;
    public int screenX2;
    public int screenY2;
    public double lat3;
    public double lon3;
    public int screenX3;
    public int screenY3;
    public double affineLonToX;
    public double affineLatToX;

    /**
     * Display zoom: setDensity replaces it, setZoomStep multiplies it, and setOffset stores pan
     * divided by it.
     */
    public float zoomFactor = 1.0f;
    /**
     * Pan in chart pixels, that is the view offset divided by zoomFactor at the time setOffset
     * ran.
     */
    public int panX = 0;
    public int panY = 0;
    /**
     * e6ToScreen overwrites it in setCenterAndZoom and screenToGeo with the map pixel of the
     * current centre.
     */
    public Point cachedPoint = new Point();
    /**
     * Half the view size minus the centre's pixel position within bounds, set by setCenterAndZoom.
     */
    public Point centerPoint = new Point();
    /**
     * Set to true only by a successful loadCalibrationPoints; until then setCenterAndZoom only
     * records the centre and zoom.
     */
    public boolean initialized = false;
    public float orientation = 0.0f;
    /**
     * Selects the conversion. 1 uses lonPoly/latPoly on shifted degrees, and 2, 3 and 4 first
     * apply mercatorForward, transverseMercatorForward or azimuthalProject. coordsToPoint also
     * handles 100, and any other value, the default 0 included, falls to the affine or bounds
     * paths.
     */
    public int projectionType = 0;
    /**
     * In updateOffset, 100 clears both offsets, -1 sets them from the arcsecond fields, and any
     * other value subtracts those fields again on every call.
     */
    public int offsetMode = 100;
    /**
     * Set together with wrapsLongitude when loadCalibrationPoints gets three or more points; when
     * true, negative longitudes get +360 before projection in types 1, 2 and 4.
     */
    public boolean crossesAntimeridian = false;
    /**
     * Map pixel of the view's top-left corner, written by computeOriginOffset; pixelToGeo adds it
     * and coordsToPoint subtracts it for type 1.
     */
    public final ScreenOffset originOffset = new ScreenOffset();
    /**
     * Reused by setCenterAndZoom, setMapSize and screenToGeo, and each call overwrites its fields.
     */
    public final Viewport scratchTile = new Viewport();
    /**
     * Read by e6ToScreen and by the fallback branch of coordsToPoint to add 360 to negative
     * longitudes.
     */
    public boolean wrapsLongitude = false;
    /**
     * Fixed by the constructor. epsilon decides when azimuthalProject and inverseProjectIterative
     * treat a point as lying on the origin latitude, and maxIterations and tolerance bound the
     * Newton loop.
     */
    public final double epsilon;
    public final int maxIterations;
    public final double tolerance;
    /**
     * Degree shifts added to input coordinates before the forward projections and subtracted from
     * the results of pixelToGeo; updateOffset sets them.
     */
    public double lonOffset;
    public double latOffset;
    /**
     * Projection origin passed to the Mercator and azimuthal helpers (transverseMercatorForward
     * takes only the longitude); 0 unless assigned from outside.
     */
    public double originLat;
    public double originLon;

    /**
     * Field initializers run before this body, so setupView sees zero E6 edges and builds a box
     * with all edges at 0. The polynomial arrays stay null until assigned from outside.
     */
    public MapProjector() {
        epsilon = 1e-10;
        maxIterations = 10;
        tolerance = 1e-10;
        setupView(256, 256, 0, 8, 256);
        zoomFactor = 1f;
        lonOffset = 0;
        latOffset = 0;
        originLat = 0;
        originLon = 0;
        wrapsLongitude = false;
        initialized = false;
    }

    // -------------------------------------------------------------------------
    // Mercator helpers
    // -------------------------------------------------------------------------

    public static double[] mercatorInverse(double x, double y, double latOrigin, double lonOrigin) {
        // Reverses mercatorForward. Longitude divides x by 111274.96…, which equals the product of
        // the two factors mercatorForward multiplies by, and adds lonOrigin back. Latitude adds
        // back the origin term mercatorForward subtracts from y, turns the total into t through
        // exp and atan, and corrects t with a sine series in 2t, 4t and 8t. Returns {lat, lon}.
        double[] result = new double[2];
        double eccentricity = Math.sqrt(0.0066943799901413165);
        result[1] = x / 111274.96299695627 + lonOrigin;
        double originRad = latOrigin * 0.017453292519943295;
        double sinOrigin = Math.sin(originRad);
        double tanOrigin = Math.tan(originRad / 2.0 + 0.7853981633974483);
        double eSinOrigin = sinOrigin * eccentricity;
        double t = 1.5707963267948966 - Math.atan(Math.exp((Math.log(Math.pow((1.0 - eSinOrigin) / (eSinOrigin + 1.0), eccentricity / 2.0)
                * tanOrigin) * 6.375585745200001E06 + y) / 6.375585745200001E06)) * 2.0;
        double series = Math.sin(2.0 * t) * 0.003356551468879662;
        double series2 = Math.sin(4.0 * t) * 6.571872710795237e-06 + series;
        result[0] = -(Math.sin(8.0 * t) * 1.7698928171467376e-08 + series2 + t) / 0.017453292519943295;
        return result;
    }

    /**
     * Inverse of transverseMercatorForward: y gives mu, and mu gives a foot-point latitude through
     * a sine series in 2mu, 4mu and 6mu weighted by powers of n. Latitude and longitude are then
     * series in d = x / nu up to d⁶ and d⁵. latOrigin and lonOrigin are added to the results, so
     * pixelToGeo passes latOrigin 0 to match the forward method, which has no origin latitude.
     */
    public static double[] transverseMercatorInverse(double x, double y, double latOrigin, double lonOrigin) {
        double[] result = new double[2];
        double n = (1.0 - Math.sqrt(0.9933056200098587)) / (Math.sqrt(0.9933056200098587) + 1.0);
        double mu = y / 1.0 / 6.367449145960817E06;
        double phi1 = Math.sin(mu * 2.0) * (n * 3.0 / 2.0 - 27.0 * n * n * n / 32.0) + mu;
        double phi2 = Math.sin(mu * 4.0) * (21.0 * n * n / 16.0 - 55.0 * n * n * n * n / 32.0) + phi1;
        double footLat = Math.sin(mu * 6.0) * (151.0 * n * n * n / 96.0) + phi2;
        double eSin = Math.sin(footLat) * 0.0066943799901413165;
        double nu = 6.378137E06 / Math.sqrt(1.0 - Math.sin(footLat) * eSin);
        double tan = Math.tan(footLat);
        double tan2 = Math.tan(footLat) * tan;
        double ePrimeCos = Math.cos(footLat) * 0.006739496742276434;
        double c = Math.cos(footLat) * ePrimeCos;
        double eSin2 = Math.sin(footLat) * 0.0066943799901413165;
        double rho = 6.3354393272928195E06 / Math.pow(1.0 - Math.sin(footLat) * eSin2, 1.5);
        double d = x / (nu * 1.0);
        double factor = Math.tan(footLat) * nu / rho;
        double threeC2 = 3.0 * c * c;
        result[0] = (footLat - ((45.0 * tan2 * tan2 + (298.0 * c + (90.0 * tan2 + 61.0)) - 1.6983531790536615 - threeC2) * d
                * d * d * d * d * d / 720.0 + (d * d / 2.0 - (10.0 * c + (tan2 * 3.0 + 5.0)
                - 4.0 * c * c - 0.060655470680487905) * d * d * d * d / 24.0)) * factor) * 57.29577951308232
                + latOrigin;
        result[1] = (((24.0 * tan2 * tan2 + (28.0 * tan2 + (5.0 - c * 2.0) - threeC2 + 0.05391597393821147)) * d * d
                * d * d * d / 120.0 + (d - (tan2 * 2.0 + 1.0 + c) * d * d * d / 6.0)) / Math.cos(footLat))
                * 57.29577951308232 + lonOrigin;
        return result;
    }

    /**
     * Sums the 12 terms 1, x, y, x², xy, y², x³, x²y, xy², y³, y⁴, y⁵ weighted by coeffs[0..11];
     * there are no x⁴ or x⁵ terms. Example: with only coeffs[1] = 2 and coeffs[5] = 1 the result
     * is 2x + y², so (3, 4) yields 22.
     */
    public static double evalPolynomial(double[] coeffs, double x, double y) {
        double result = coeffs[0];
        result += coeffs[1] * x;
        result += coeffs[2] * y;
        result += coeffs[3] * x * x;
        result += coeffs[4] * x * y;
        result += coeffs[5] * y * y;
        result += coeffs[6] * x * x * x;
        result += coeffs[7] * x * x * y;
        result += coeffs[8] * x * y * y;
        result += coeffs[9] * y * y * y;
        result += coeffs[10] * y * y * y * y;
        result += coeffs[11] * y * y * y * y * y;
        return result;
    }

    /**
     * x is linear in lon − lonOrigin. y applies one function f to lat and to latOrigin and returns
     * f(lat) − f(latOrigin), so a point at latOrigin gets y = 0. Returns {x, y}, which geoToScreen
     * and coordsToPoint feed to lonPoly and latPoly.
     */
    public static double[] mercatorForward(double lat, double lon, double latOrigin, double lonOrigin) {
        double[] result = new double[2];
        double eccentricity = Math.sqrt(0.0066943799901413165);
        result[0] = (lon - lonOrigin) * 0.017453292519943295 * 6.375585745200001E06;
        double latRad = lat * 0.017453292519943295;
        double sinLat = Math.sin(latRad);
        Math.log((sinLat + 1.0) / (1.0 - sinLat));
        double originRad = 0.017453292519943295 * latOrigin;
        double sinOrigin = Math.sin(originRad);
        Math.log((sinOrigin + 1.0) / (1.0 - sinOrigin));
        double tanOrigin = Math.tan(originRad / 2.0 + 0.7853981633974483);
        double eSinOrigin = sinOrigin * eccentricity;
        double halfE = eccentricity / 2.0;
        double originY = Math.log(Math.pow((1.0 - eSinOrigin) / (eSinOrigin + 1.0), halfE) * tanOrigin) * 6.375585745200001E06;
        double tanLat = Math.tan(latRad / 2.0 + 0.7853981633974483);
        double eSinLat = eccentricity * sinLat;
        result[1] = Math.log(Math.pow((1.0 - eSinLat) / (eSinLat + 1.0), halfE) * tanLat) * 6.375585745200001E06 - originY;
        return result;
    }

    /**
     * Takes no origin latitude: x is a series in dLon, the longitude difference from lonOrigin
     * scaled by cos(lat), and y is a meridian term from the latitude alone plus a series in dLon.
     * Longitude equal to lonOrigin gives x = 0 and y equal to the meridian term. Returns {x, y}.
     */
    public static double[] transverseMercatorForward(double lat, double lon, double lonOrigin) {
        double[] result = new double[2];
        double latRad = lat * 0.017453292519943295;
        double eSin = Math.sin(latRad) * 0.0066943799901413165;
        double nu = 6.378137E06 / Math.sqrt(1.0 - Math.sin(latRad) * eSin);
        double tan = Math.tan(latRad);
        double tan2 = Math.tan(latRad) * tan;
        double ePrimeCos = Math.cos(latRad) * 0.006739496742276434;
        double c = Math.cos(latRad) * ePrimeCos;
        double dLon = (0.017453292519943295 * lon - lonOrigin * 0.017453292519943295) * Math.cos(latRad);
        double arc = 0.9983242984527954 * latRad - Math.sin(latRad * 2.0) * 0.002514607060518705;
        double meridian = (Math.sin(latRad * 4.0) * 2.6390465943376213e-06 + arc - Math.sin(latRad * 6.0) * 3.4180460865957878e-09)
                * 6.378137E06;
        double tan4 = tan2 * tan2;
        result[0] = ((72.0 * c + (5.0 - 18.0 * tan2 + tan4) - 0.39089081105203316) * dLon * dLon * dLon * dLon * dLon / 120.0
                + ((1.0 - tan2 + c) * dLon * dLon * dLon / 6.0 + dLon)) * (nu * 1.0);
        result[1] = (((c * 600.0 + (61.0 - tan2 * 58.0 + tan4) - 2.224033924951223) * dLon * dLon * dLon * dLon * dLon * dLon / 720.0
                + ((4.0 * c * c + (9.0 * c + (5.0 - tan2))) * dLon * dLon * dLon * dLon / 24.0 + dLon * dLon / 2.0))
                * (Math.tan(latRad) * nu) + meridian) * 1.0;
        return result;
    }

    /**
     * Returns {north, east}, the reverse of mercatorForward's order, and callers still pass index
     * 0 as the polynomial's first argument. When the scaled latitude difference is within epsilon,
     * north is 0 and east is linear in the longitude difference; this also covers lat = originLat
     * = 0, where the cotangent would be infinite. Otherwise both come from the angle sin(lat)·dLon
     * and cot(lat).
     */
    public final double[] azimuthalProject(double lat, double lon, double originLat, double originLon) {
        double[] result = new double[2];
        double dLat = Math.abs((lat - originLat) * 0.017453292519943295);
        double eps = epsilon;
        double dLon = (lon - originLon) * 0.017453292519943295;
        if (dLat <= eps) {
            result[1] = dLon * 6.375585745200001E06;
            result[0] = 0.0;
        } else {
            double latRad = lat * 0.017453292519943295;
            double angle = Math.sin(latRad) * dLon;
            double cot = 1.0 / Math.tan(latRad);
            result[1] = Math.sin(angle) * cot;
            double north = result[0] = (1.0 - Math.cos(angle)) * cot + (latRad - 0.017453292519943295 * originLat);
            result[1] *= 6.375585745200001E06;
            result[0] = north * 6.375585745200001E06;
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Affine inverse
    // -------------------------------------------------------------------------

    public final PointF inverseAffine(int screenX, int screenY, PointF out) {
        // Inverts the affine map by Cramer's rule: latitude goes to out.x, longitude to out.y, and
        // a null out gets a new PointF. With the two-point fit (affineLatToX = affineLonToY = 0)
        // this reduces to lat = (screenY − affineOffsetY) / affineLatToY and lon = (screenX −
        // affineOffsetX) / affineLonToX. A zero determinant makes the double division give
        // infinity or NaN.
        if (out == null) out = new PointF(0.0f, 0.0f);
        double lonToY = affineLonToY;
        double sx = screenX;
        double lonToX = affineLonToX;
        double sy = screenY;
        double offsetX = affineOffsetX;
        double offsetY = affineOffsetY;
        double latToX = affineLatToX;
        double latToY = affineLatToY;
        out.x = (float) ((lonToY * sx - lonToX * sy - (lonToY * offsetX - lonToX * offsetY)) / (lonToY * latToX - lonToX * latToY));
        out.y = (float) ((sx * latToY - sy * latToX - (offsetX * latToY - offsetY * latToX)) / (latToY * lonToX - latToX * lonToY));
        return out;
    }

    // -------------------------------------------------------------------------
    // Geo-to-screen
    // -------------------------------------------------------------------------

    public final double[] inverseProjectIterative(double x, double y, double latOrigin, double lonOrigin) {
        // Inverse paired with azimuthalProject for type 4. When y matches the scaled originLat
        // within epsilon, latitude is originLat and longitude is linear in x. Otherwise Newton
        // steps refine the latitude starting from yNorm, and longitude then comes from asin.
        // Returns {lat, lon}.
        double[] result = new double[2];
        if (!(Math.abs(y - latOrigin * 0.017453292519943295 * 6.375585745200001E06) <= epsilon)) {
            double yNorm = y / 6.375585745200001E06;
            double xNorm = x / 6.375585745200001E06;
            double sumSq = yNorm * yNorm + xNorm * xNorm;
            int n = maxIterations;
            double phi = yNorm;
            double f;
            // Newton iteration for the latitude
            do {
                double tanVal = Math.tan(phi);
                f = ((phi * tanVal + 1.0) * yNorm - phi - (phi * phi + sumSq) * 0.5 * tanVal) / ((phi - yNorm) / tanVal - 1.0);
                phi -= f;
            } while (Math.abs(f) > tolerance && --n > 0);

            // n reaches 0 only when every allowed step left |f| above tolerance, and the point is
            // then reported as {0, 0}. A converging step ends the loop at the first test before
            // --n runs, so n stays positive.
            if (n == 0) {
                result[1] = 0.0;
                result[0] = 0.0;
                return result;
            }
            double lonRad = result[1] = Math.asin(Math.tan(phi) * xNorm) / Math.sin(phi);
            result[0] /= 0.017453292519943295;
            result[1] = lonRad / 0.017453292519943295 + lonOrigin;
            result[0] = phi / 0.017453292519943295;
            return result;
        }
        result[1] = x / 111274.96299695627 + lonOrigin;
        result[0] = latOrigin;
        return result;
    }

    /**
     * Forward conversion for types 1 to 4. It shifts by latOffset and lonOffset, adds 360 to
     * negative longitudes when crossesAntimeridian (types 1, 2, 4), projects, and evaluates
     * lonPoly/latPoly, truncating toward zero. Any other projectionType leaves out untouched, so a
     * fresh Point stays (0, 0).
     */
    public final Point geoToScreen(double lat, double lon, Point out) {
        if (out == null) out = new Point();
        switch (projectionType) {
            case 1: {
                double lon2 = lon + lonOffset;
                double lat2 = lat + latOffset;
                if (crossesAntimeridian && lon2 < 0.0) lon2 += 360.0;
                // The same sign-dependent shift as latLonToPixels, applied after wrapping so a
                // wrapped longitude is shifted as a positive one.
                lon2 = (lon2 < 0.0 ? lon2 + tangentOffset : lon2 - tangentOffset);
                out.x = (int) evalPolynomial(lonPoly, lon2, lat2);
                out.y = (int) evalPolynomial(latPoly, lon2, lat2);
                break;
            }
            case 2: {
                double lon2 = lon + lonOffset;
                double[] proj = mercatorForward(lat + latOffset, crossesAntimeridian && lon2 < 0.0 ? lon2 + 360.0 : lon2, originLat, originLon);
                out.x = (int) evalPolynomial(lonPoly, proj[0], proj[1]);
                out.y = (int) evalPolynomial(latPoly, proj[0], proj[1]);
                break;
            }
            case 3: {
                double lon2 = lon + lonOffset;
                // No wrapping and no originLat here, matching transverseMercatorForward's
                // parameters.
                double[] proj = transverseMercatorForward(lat + latOffset, lon2, originLon);
                out.x = (int) evalPolynomial(lonPoly, proj[0], proj[1]);
                out.y = (int) evalPolynomial(latPoly, proj[0], proj[1]);
                break;
            }
            case 4: {
                double lon2 = lon + lonOffset;
                double[] proj = azimuthalProject(lat + latOffset, crossesAntimeridian && lon2 < 0.0 ? lon2 + 360.0 : lon2, originLat, originLon);
                out.x = (int) evalPolynomial(lonPoly, proj[0], proj[1]);
                out.y = (int) evalPolynomial(latPoly, proj[0], proj[1]);
                break;
            }
        }
        return out;
    }

    /**
     * E6 coordinates to map pixels by projectionType. Type 1 goes through latLonToPixels (rounded,
     * without latOffset/lonOffset), and 2–4 through geoToScreen (truncated). Other types use
     * bounds interpolation when rotation < 0.005 and the affine map otherwise.
     */
    public final Point e6ToScreen(int latitudeE6, int longitudeE6, Point out) {
        if (out == null) out = new Point(0, 0);
        int type = projectionType;
        if (type == 1) {
            double lat = latitudeE6 / 1E06;
            double lon = longitudeE6 / 1E06;
            if (wrapsLongitude && lon < 0.0) {
                lon += 360.0;
            } else {
                // Without wrapping these two tests change only longitudes outside ±180: -10
                // becomes 350 and then -10 again, while -190 becomes 170 and 190 becomes -170.
                // With wrapsLongitude, a negative value such as -10 becomes 350 and stays there.
                if (lon < 180.0) lon += 360.0;
                if (lon > 180.0) lon -= 360.0;
            }
            int[] pair = latLonToPixels(lat, lon);
            out.x = pair[0];
            out.y = pair[1];
            return out;
        }
        if (type == 2 || type == 3 || type == 4) {
            return geoToScreen(latitudeE6 / 1E06, longitudeE6 / 1E06, out);
        }
        if (rotation < 0.005f) {
            float[] xy = bounds.toMercatorUnit(latitudeE6, longitudeE6);
            // toMercatorUnit returns the vertical fraction first and the horizontal second.
            out.y = (int) (xy[0] * yScale);
            out.x = (int) (xy[1] * xScale);
            return out;
        }
        double lat = latitudeE6 / 1E06;
        double lon = longitudeE6 / 1E06;
        if (wrapsLongitude && lon < 0.0) {
            lon += 360.0;
        } else {
            if (lon < 180.0) lon += 360.0;
            if (lon > 180.0) lon -= 360.0;
        }
        // Evaluates the affine formula documented at the coefficient fields, truncating toward
        // zero.
        out.x = (int) (affineLatToX * lat + affineLonToX * lon + affineOffsetX);
        out.y = (int) (affineLatToY * lat + affineLonToY * lon + affineOffsetY);
        return out;
    }

    /**
     * Pixel to degrees for the polynomial projections: latitude goes to out.x and longitude to
     * out.y, both as floats. viewport.centerX holds the centre latitude and centerY its longitude,
     * and viewport.scale against baseScale gives the ratio handed to StringUtils. Types other than
     * 1 to 4 return (0, 0).
     */
    public final PointF pixelToGeo(Viewport viewport, int pixelX, int pixelY, PointF out) {
        if (out == null) out = new PointF();
        int type = projectionType;
        double lat = 0.0;
        double lon;
        if (type == 1) {
            double rotatedScale = baseScale / viewport.scale;
            double px = pixelX;
            // Type 1 has no explicit centre: each coordinate goes through StringUtils.multiply
            // with the scale ratio and is shifted by originOffset, so the result depends on the
            // last computeOriginOffset call.
            int relX = (int) StringUtils.multiply(px, px, px, rotatedScale) + originOffset.x;
            double py = pixelY;
            int relY = (int) StringUtils.multiply(py, py, py, rotatedScale) + originOffset.y;
            double rawLon = evalPolynomial(xPoly, relX, relY);
            // Here out.y holds longitude and out.x latitude; both are written again below after
            // the wrap.
            out.y = (float) ((rawLon < 0.0 ? rawLon + tangentOffset : rawLon - tangentOffset) - lonOffset);
            lat = out.x = (float) (evalPolynomial(yPoly, relX, relY) - latOffset);
            lon = out.y;
        } else if (type == 2) {
            // Types 2 to 4 project the viewport centre forward with the same projection and
            // lonPoly/latPoly to find its map pixel. They offset the pixel from half the viewport
            // through StringUtils.multiplyAdd, map the result through xPoly/yPoly and apply the
            // matching inverse projection.
            double rotatedScale2 = baseScale / viewport.scale;
            double[] proj = mercatorForward(viewport.centerX + latOffset, viewport.centerY + lonOffset, originLat, originLon);
            double projX = evalPolynomial(lonPoly, proj[0], proj[1]);
            double projY = evalPolynomial(latPoly, proj[0], proj[1]);
            double dx = pixelX - viewport.width / 2;
            double projXOrig = StringUtils.multiplyAdd(dx, dx, dx, rotatedScale2, projX);
            double dy = pixelY - viewport.height / 2;
            double projYOrig = StringUtils.multiplyAdd(dy, dy, dy, rotatedScale2, projY);
            double[] geo = mercatorInverse(evalPolynomial(xPoly, projXOrig, projYOrig), evalPolynomial(yPoly, projXOrig, projYOrig), originLat, originLon);
            lon = geo[1] - lonOffset;
            lat = geo[0] - latOffset;
        } else if (type == 3) {
            double rotatedScale3 = baseScale / viewport.scale;
            double[] proj3 = transverseMercatorForward(viewport.centerX + latOffset, viewport.centerY + lonOffset, originLon);
            double projX3 = evalPolynomial(lonPoly, proj3[0], proj3[1]);
            double projY3 = evalPolynomial(latPoly, proj3[0], proj3[1]);
            double dx = pixelX - viewport.width / 2;
            double projXOrig3 = StringUtils.multiplyAdd(dx, dx, dx, rotatedScale3, projX3);
            double dy = pixelY - viewport.height / 2;
            double projYOrig3 = StringUtils.multiplyAdd(dy, dy, dy, rotatedScale3, projY3);
            // latOrigin 0 because transverseMercatorForward measures y without an origin latitude.
            double[] geo = transverseMercatorInverse(evalPolynomial(xPoly, projXOrig3, projYOrig3), evalPolynomial(yPoly, projXOrig3, projYOrig3), 0.0, originLon);
            lon = geo[1] - lonOffset;
            lat = geo[0] - latOffset;
        } else if (type != 4) {
            lon = 0.0;
        } else {
            double rotatedScale4 = baseScale / viewport.scale;
            double[] proj4 = azimuthalProject(viewport.centerX + latOffset, viewport.centerY + lonOffset, originLat, originLon);
            double projX4 = evalPolynomial(lonPoly, proj4[0], proj4[1]);
            double projY4 = evalPolynomial(latPoly, proj4[0], proj4[1]);
            double dx = pixelX - viewport.width / 2;
            double projXOrig4 = StringUtils.multiplyAdd(dx, dx, dx, rotatedScale4, projX4);
            double dy = pixelY - viewport.height / 2;
            double projYOrig4 = StringUtils.multiplyAdd(dy, dy, dy, rotatedScale4, projY4);
            // If inverseProjectIterative does not converge it returns {0, 0}, which becomes
            // (-latOffset, -lonOffset) here.
            double[] geo = inverseProjectIterative(evalPolynomial(xPoly, projXOrig4, projYOrig4), evalPolynomial(yPoly, projXOrig4, projYOrig4), originLat, originLon);
            lon = geo[1] - lonOffset;
            lat = geo[0] - latOffset;
        }
        out.x = (float) lat;
        // wrap longitude
        if (lon < -180.0) lon += 360.0;
        else if (lon > 180.0) lon -= 360.0;
        // One wrap step only: -190 becomes 170 and 190 becomes -170.
        out.y = (float) lon;
        return out;
    }

    /**
     * View pixel to GeoPoint. Type 1 and types 2–4 go through pixelToGeo with different pan and
     * zoom handling. Other types invert either the bounds interpolation (rotation < 0.005) or the
     * affine map, both measured from the map pixel of the current centre. Every branch reads
     * zoomFactor, panX/panY and latE6/lonE6.
     */
    @Override
    public final GeoPoint screenToGeo(float x, float y) {
        int type = projectionType;
        if (type != 2 && type != 3 && type != 4) {
            if (type == 1) {
                // A fresh Viewport with scale baseScale gives a scale ratio of 1 in pixelToGeo, so
                // only originOffset positions the view.
                Viewport viewport = new Viewport();
                viewport.width = viewWidth;
                viewport.height = viewHeight;
                viewport.centerX = latE6 / 1E06;
                viewport.centerY = lonE6 / 1E06;
                viewport.scale = baseScale;
                float zoom = zoomFactor;
                PointF result = pixelToGeo(viewport, (int) (x / zoom - panX), (int) (y / zoom - panY), null);
                double lat = result.x;
                double lon = result.y;
                return new GeoPoint(lat, lon);
            }
            if (rotation < 0.005f) {
                // Mercator interpolation inside the bounding box
                Point p6 = e6ToScreen(latE6, lonE6, cachedPoint);
                cachedPoint = p6;
                // The view scales about its centre by zoom (coordsToPoint), so the distance from the
                // view centre is divided by zoom: with zoom 2, x 600 on an 800 wide view lies 100
                // chart pixels right of the centre point.
                float pixX = p6.x + (x - viewWidth / 2f) / zoomFactor - panX;
                float pixY = p6.y + (y - viewHeight / 2f) / zoomFactor - panY;
                BoundingBox bbox = bounds;
                float xRatio = pixX / xScale;
                float yRatio = pixY / yScale;
                // North and south go through FileUtils.inverseGudermann, are interpolated linearly
                // by fromBottom, and come back through atan(sinh(...)), so latitude is not linear
                // in pixels while longitude below is. fromBottom is 1 − yRatio because pixel y
                // grows downward: yRatio 0 gives north and 1 gives south.
                double northMerc = FileUtils.inverseGudermann(bbox.north / 1E06);
                double southMerc = FileUtils.inverseGudermann(bbox.south / 1E06);
                double fromBottom = 1.0f - yRatio;
                int lat = (int) (Math.atan(Math.sinh((northMerc - southMerc) * fromBottom + southMerc)) * 57.295780181884766 * 1E06);
                float west = bbox.west;
                // west and the span are in E6 units, so lon is E6 too: west -1000000, span 2000000
                // and xRatio 0.25 give -500000.
                int lon = (int) (bbox.getLongitudeSpan() * xRatio + west);
                while (lat > 90500000) lat -= 90500000;
                while (lat < -90500000) lat += 90500000;
                while (lon > 180000000) lon -= 360000000;
                while (lon < -180000000) lon += 360000000;
                return new GeoPoint(lat, lon);
            }
            // Affine path
            Point p6 = e6ToScreen(latE6, lonE6, cachedPoint);
            cachedPoint = p6;
            float pixX = p6.x + (x - viewWidth / 2f) / zoomFactor - panX;
            float pixY = p6.y + (y - viewHeight / 2f) / zoomFactor - panY;
            double lonToY = affineLonToY;
            double px = pixX;
            double lonToX = affineLonToX;
            double py = pixY;
            double offsetX = affineOffsetX;
            double offsetY = affineOffsetY;
            double latToX = affineLatToX;
            double det1 = lonToY * latToX;
            double latToY = affineLatToY;
            double det2 = lonToX * latToY;
            // Cramer's rule as in inverseAffine, with pixX/pixY in place of screen coordinates.
            // det1 − det2 and det2 − det1 give each numerator the sign it needs, and the results
            // go to GeoPoint as latitude then longitude.
            return new GeoPoint((lonToY * px - lonToX * py - (lonToY * offsetX - lonToX * offsetY)) / (det1 - det2),
                    (px * latToY - py * latToX - (latToY * offsetX - offsetY * latToX)) / (det2 - det1));
        }
        // scratchTile keeps its size from the last setMapSize and its scale from the last
        // setMapSize or setCenterAndZoom; only the centre is refreshed here.
        scratchTile.centerX = latE6 / 1E06;
        scratchTile.centerY = lonE6 / 1E06;
        float zoom = zoomFactor;
        // Types 2–4 subtract pan·zoom in view pixels. Type 1 instead divides the view coordinates
        // by zoom before subtracting pan. Both undo the division done in setOffset.
        PointF result = pixelToGeo(scratchTile, (int) (x - panX * zoom), (int) (y - panY * zoom), null);
        double lat = result.x;
        double lon = result.y;
        return new GeoPoint(lat, lon);
    }

    /**
     * Returns null for every input.
     */
    @Override
    public final BoundingBox tileBounds(int zoom, int[] tiles) {
        return null;
    }

    @Override
    public final int getMapHeight() {
        return yScale;
    }

    /**
     * Returns null for every input.
     */
    @Override
    public final int[] latLonToTile(int x, int y, int zoom, int[] out) {
        return null;
    }

    @Override
    public final float getMetersPerPixel() {
        return metersPerPixel;
    }

    /**
     * Reports zoomFactor, the value setDensity replaces and setZoomStep multiplies.
     */
    @Override
    public final float getDensity() {
        return zoomFactor;
    }

    @Override
    public final float getZoomStep() {
        return zoomStep;
    }

    /**
     * Reports orientation, not the rotation field that e6ToScreen and screenToGeo test.
     */
    @Override
    public final float getRotation() {
        return orientation;
    }

    /**
     * Returns the stored bounds without recomputing; setupView and computeCalibration replace it.
     */
    @Override
    public final BoundingBox computeBounds() {
        return bounds;
    }

    @Override
    public final int getMapWidth() {
        return xScale;
    }

    @Override
    public final int getZoom() {
        return zoomLevel;
    }

    /**
     * Stores view size and zoom level and clears the third calibration point so later code treats
     * it as absent. It then rebuilds bounds from the E6 edges as they currently stand; the third
     * and fifth arguments are ignored.
     */
    @Override
    public final void setupView(int width, int height, int unused, int zoom, int unused2) {
        viewWidth = width;
        viewHeight = height;
        zoomLevel = zoom;
        lat3 = 0.0;
        lon3 = 0.0;
        screenX3 = 0;
        screenY3 = 0;
        bounds = new BoundingBox(northE6, eastE6, southE6, westE6);
    }

    /**
     * Stores centre and zoom, then returns early until loadCalibrationPoints has set initialized.
     * After that it refreshes cachedPoint, centerPoint and metersPerPixel and recomputes
     * originOffset with scratchTile scaled by baseScale × zoomFactor. scratchTile's width and
     * height are whatever setMapSize stored last.
     */
    @Override
    public final void setCenterAndZoom(int latitudeE6, int longitudeE6, int zoom) {
        latE6 = latitudeE6;
        lonE6 = longitudeE6;
        zoomLevel = zoom;
        if (!initialized) {
            return;
        }
        cachedPoint = e6ToScreen(latitudeE6, longitudeE6, cachedPoint);
        Point center = centerPoint;
        if (center == null) {
            center = new Point();
        }
        int halfWidth = viewWidth / 2;
        int halfHeight = viewHeight / 2;
        float[] pos = bounds.toMercatorUnit(latE6, lonE6);
        // +0.5 rounds the fractional pixel before it is subtracted: view width 800, pos[1] 0.25
        // and xScale 2000 give 400 − 500 = −100.
        center.set(halfWidth - (int) (pos[1] * xScale + 0.5f), halfHeight - (int) (pos[0] * yScale + 0.5f));
        centerPoint = center;
        BoundingBox bbox = bounds;
        double latSpan = bbox.north - bbox.south;
        double latSpanDeg = Math.abs(latSpan / 1E06);
        double height = yScale;
        float zoomF = zoomFactor;
        // Example: yScale 3000 over a 2° span at zoomFactor 1 gives 3000 / 2 / 60 / 1852 ≈ 0.0135.
        metersPerPixel = (float) (height / latSpanDeg / 60.0 / 1852.0) * zoomF;
        scratchTile.centerX = latitudeE6 / 1E06;
        scratchTile.centerY = longitudeE6 / 1E06;
        scratchTile.scale = baseScale * zoomF;
        computeOriginOffset(scratchTile, originOffset);
    }

    @Override
    public final void setMapHeight(int height) {
        yScale = height;
    }

    /**
     * Stores the view offset in chart pixels by dividing by zoomFactor and truncating, so x 101 at
     * zoom 2 gives panX 50. screenToGeo and coordsToPoint scale it back by the zoomFactor current
     * at their own call.
     */
    @Override
    public final void setOffset(int x, int y) {
        float zoom = zoomFactor;
        panX = (int) (x / zoom);
        panY = (int) (y / zoom);
    }

    /**
     * Replaces zoomFactor and raises the static refreshPending flag; originOffset stays as it was
     * until setCenterAndZoom or setMapSize runs.
     */
    @Override
    public final void setDensity(float factor) {
        zoomFactor = factor;
        refreshPending = true;
    }

    /**
     * Multiplies zoomFactor instead of replacing it, so calls compound: two calls with 2 leave
     * zoomFactor at 4 while zoomStep reads 2.
     */
    @Override
    public final void setZoomStep(float step) {
        zoomFactor *= step;
        zoomStep = step;
        refreshPending = true;
    }

    /**
     * Stores the view size and sizes scratchTile in zoomed pixels before recomputing originOffset.
     * The ratio in computeOriginOffset is about 1/zoomFactor, so the subtracted half-width stays
     * near width / 2: 800 at zoom 2 gives a tile width of 1600 and 1600 × 0.5 / 2 = 400.
     */
    @Override
    public final void setMapSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        float zoom = zoomFactor;
        double zoomD = zoom;
        Viewport tile = scratchTile;
        if (zoomD == 1.0) {
            tile.width = width;
            tile.height = height;
        } else {
            tile.width = (int) (width * zoom);
            tile.height = (int) (height * zoom);
        }
        tile.scale = baseScale * zoomD;
        computeOriginOffset(tile, originOffset);
    }

    @Override
    public final void setMapWidth(int width) {
        xScale = width;
    }

    /**
     * Ignores its argument.
     */
    @Override
    public final void setAlternateProjection(boolean enabled) {}

    /**
     * Converts a GeoPoint without centre, pan or zoom. Type 1 uses latLonToPixels with no
     * longitude wrapping, and every other type, 2 to 4 included, uses the affine map, truncated
     * toward zero.
     */
    @Override
    public final Point geoToPoint(GeoPoint geo, int unused) {
        Point out = new Point(0, 0);
        double latDeg = geo.latE6 / 1E06;
        double lonDeg = geo.lonE6 / 1E06;
        if (projectionType == 1) {
            int[] pair = latLonToPixels(latDeg, lonDeg);
            out.x = pair[0];
            out.y = pair[1];
        } else {
            out.x = (int) (affineLatToX * latDeg + affineLonToX * lonDeg + affineOffsetX);
            out.y = (int) (affineLatToY * latDeg + affineLonToY * lonDeg + affineOffsetY);
        }
        return out;
    }

    /**
     * Degrees to view pixels. First a pixel relative to the view is built according to
     * projectionType. Pan is then added and the result scaled by zoomFactor about a point set by
     * anchor, which must not be null. A non-null reuse is overwritten and returned.
     */
    @Override
    public final Point coordsToPoint(double lat, double lon, int unused, Point anchor, Point reuse) {
        Point out;
        if (reuse != null) {
            out = reuse;
        } else {
            out = new Point(0, 0);
        }
        int type = projectionType;
        // Type 100 uses latLonToPixels directly, with no offsets, wrapping or centre, before the
        // shared pan and zoom step.
        if (type == 100) {
            int[] pair = latLonToPixels(lat, lon);
            out.x = pair[0];
            out.y = pair[1];
        } else if (type != 1 && type != 2 && type != 3 && type != 4) {
            // Types outside 1 to 4 place the point relative to the centre in latE6/lonE6 using
            // metersPerLonUnit and metersPerLatUnit. dLat is centre minus point, so points north
            // of the centre get smaller y.
            double latCenter = latE6 / 1E06;
            double lonCenter = lonE6 / 1E06;
            double dLat = latCenter - lat;
            int pixelY;
            if (type == 1) {
                int[] pair = latLonToPixels(dLat,
                        lon * lonCenter < 0.0 ? (lon < 0.0 ? lon + 360.0 : lon) - (lonCenter < 0.0 ? lonCenter + 360.0 : lonCenter) : lon - lonCenter);
                out.x = pair[0];
                pixelY = pair[1];
            } else {
                // Normalize longitude difference
                double dLon;
                // Wrapping only matters when the signs differ: with wrapsLongitude, -179 against
                // centre 179 gives 181 − 179 = 2 instead of −358.
                if (lon * lonCenter < 0.0) {
                    boolean wraps = wrapsLongitude;
                    dLon = (wraps && lon < 0.0 ? lon + 360.0 : lon) - (wraps && lonCenter < 0.0 ? lonCenter + 360.0 : lonCenter);
                } else {
                    dLon = lon - lonCenter;
                }
                // With metersPerLatUnit = span × 60000 / yScale this is difference / span ×
                // yScale, plus 0.5 for rounding: 0.5° on a 1° span with yScale 1000 gives 500.
                out.x = (int) (dLon * 1000.0 * 60.0 / metersPerLonUnit + 0.5);
                pixelY = (int) (dLat * 1000.0 * 60.0 / metersPerLatUnit + 0.5);
            }
            out.y = pixelY;
            // Offset for viewport center
            out.y = viewHeight / 2 + pixelY;
            out.x = viewWidth / 2 + out.x;
        } else {
            // scale is baseScale, so for a nonzero baseScale every ratio in this branch is 1 and
            // the divisions leave pixel values unchanged.
            int width = viewWidth;
            int height = viewHeight;
            double latCenter = latE6 / 1E06;
            double lonCenter = lonE6 / 1E06;
            double scale = baseScale;
            if (type == 1) {
                double lon2 = lon + lonOffset;
                double lat2 = lat + latOffset;
                if (crossesAntimeridian && lon2 < 0.0) {
                    lon2 += 360.0;
                }
                double polyLon = lon2 < 0.0 ? lon2 + tangentOffset : lon2 - tangentOffset;
                double polyX = evalPolynomial(lonPoly, polyLon, lat2);
                double polyY = evalPolynomial(latPoly, polyLon, lat2);
                double ratio = baseScale / scale;
                // Rounds the polynomial pixel, then subtracts originOffset to make it relative to
                // the view's top-left.
                double relX = (int) (polyX + 0.5) - originOffset.x;
                out.x = (int) (relX / ratio + 0.5);
                double relY = (int) (polyY + 0.5) - originOffset.y;
                out.y = (int) (relY / ratio + 0.5);
            } else if (type == 2 || type == 3 || type == 4) {
                double pointX;
                double pointY;
                double centerX;
                double centerY;
                if (type == 2) {
                    double lon2 = lon + lonOffset;
                    double[] proj = mercatorForward(lat + latOffset, crossesAntimeridian && lon2 < 0.0 ? lon2 + 360.0 : lon2, originLat, originLon);
                    pointX = evalPolynomial(lonPoly, proj[0], proj[1]);
                    pointY = evalPolynomial(latPoly, proj[0], proj[1]);
                    // The centre is wrapped the same way as the point, so both lie on the same
                    // side of the antimeridian before their difference is taken below.
                    double wrappedCenter = crossesAntimeridian && lonCenter < 0.0 ? lonCenter + 360.0 : lonCenter;
                    double[] centerProj = mercatorForward(latCenter + latOffset, lonOffset + wrappedCenter, originLat, originLon);
                    centerX = evalPolynomial(lonPoly, centerProj[0], centerProj[1]);
                    centerY = evalPolynomial(latPoly, centerProj[0], centerProj[1]);
                } else if (type == 3) {
                    double lon2 = lon + lonOffset;
                    double[] proj = transverseMercatorForward(lat + latOffset, lon2, originLon);
                    pointX = evalPolynomial(lonPoly, proj[0], proj[1]);
                    pointY = evalPolynomial(latPoly, proj[0], proj[1]);
                    double[] centerProj = transverseMercatorForward(latCenter + latOffset, lonOffset + lonCenter, originLon);
                    centerX = evalPolynomial(lonPoly, centerProj[0], centerProj[1]);
                    centerY = evalPolynomial(latPoly, centerProj[0], centerProj[1]);
                } else {
                    double lon2 = lon + lonOffset;
                    double[] proj = azimuthalProject(lat + latOffset, crossesAntimeridian && lon2 < 0.0 ? lon2 + 360.0 : lon2, originLat, originLon);
                    pointX = evalPolynomial(lonPoly, proj[0], proj[1]);
                    pointY = evalPolynomial(latPoly, proj[0], proj[1]);
                    double wrappedCenter = crossesAntimeridian && lonCenter < 0.0 ? lonCenter + 360.0 : lonCenter;
                    double[] centerProj = azimuthalProject(latCenter + latOffset, lonOffset + wrappedCenter, originLat, originLon);
                    centerX = evalPolynomial(lonPoly, centerProj[0], centerProj[1]);
                    centerY = evalPolynomial(latPoly, centerProj[0], centerProj[1]);
                }
                double ratio = baseScale / scale;
                double widthD = width;
                double heightD = height;
                // left and top put the projected centre in the middle of the view: centre pixel
                // 5000 with width 800 gives left 4600, and the centre then maps to x 400.
                double left = (int) centerX - (int) (widthD * ratio / 2.0);
                double top = (int) centerY - (int) (heightD * ratio / 2.0);
                out.y = (int) ((pointY - top) / ratio + 0.5);
                out.x = (int) ((pointX - left) / ratio + 0.5);
            }
        }
        // Pan is in chart pixels, so it is added before scaling. The scaling reduces to zoom × (x
        // − viewWidth / 2) + anchor.x / 2. With zoom 2, viewWidth 800 and anchor.x 800, x 500
        // becomes 1000 − 400 = 600, matching the example in screenToGeo.
        int shiftedX = out.x += panX;
        int shiftedY = out.y += panY;
        float zoom = zoomFactor;
        float offsetX = viewWidth - anchor.x / zoom;
        float half = 2.0f / zoom;
        out.set((int) (shiftedX * zoom - offsetX / half), (int) (shiftedY * zoom - (viewHeight - anchor.y / zoom) / half));
        return out;
    }

    /**
     * A null GeoPoint yields a new (0, 0) and leaves reuse untouched; otherwise the E6 values go
     * to coordsToPoint as degrees.
     */
    @Override
    public final Point geoToPointInto(GeoPoint geo, int unused, Point anchor, Point reuse) {
        if (geo == null) {
            return new Point(0, 0);
        }
        return coordsToPoint(geo.latE6 / 1E06, geo.lonE6 / 1E06, unused, anchor, reuse);
    }

    /**
     * Shifts the longitude toward zero by tangentOffset, evaluates lonPoly and latPoly, and rounds
     * with +0.5 and a cast. The cast truncates toward zero, so 2.7 becomes 3 but −2.7 becomes −2.
     */
    public final int[] latLonToPixels(double lat, double lon) {
        int[] result = {0, 0};
        double shiftedLon;
        if (lon < 0.0) {
            shiftedLon = lon + tangentOffset;
        } else {
            shiftedLon = lon - tangentOffset;
        }
        double x = evalPolynomial(lonPoly, shiftedLon, lat);
        double y = evalPolynomial(latPoly, shiftedLon, lat);
        result[0] = (int) (x + 0.5);
        result[1] = (int) (y + 0.5);
        return result;
    }

    // -------------------------------------------------------------------------
    // Origin offset
    // -------------------------------------------------------------------------

    public final void computeOriginOffset(Viewport tile, ScreenOffset out) {
        // Sets out to the map pixel of the tile's top-left. The tile centre (centerX as latitude,
        // centerY as longitude) goes through geoToScreen, and half the tile size times baseScale /
        // tile.scale, rounded to five decimals, is subtracted. Centre pixel (3000, 2000) with an
        // 800×600 tile at ratio 1 gives (2600, 1700).
        double rounded = Math.round(baseScale * 100000.0 / tile.scale);
        double scaleRatio = rounded / 100000.0;
        Point center = geoToScreen(tile.centerX, tile.centerY, null);
        double centerX = center.x;
        double width = tile.width;
        out.x = (int) Math.round(centerX - width * scaleRatio / 2.0);
        double centerY = center.y;
        double height = tile.height;
        out.y = (int) Math.round(centerY - height * scaleRatio / 2.0);
        double width2 = tile.width;
        Math.round(width2 * scaleRatio);
        double height2 = tile.height;
        Math.round(height2 * scaleRatio);
    }

    /**
     * Sets lonOffset and latOffset from offsetMode, then recomputes originOffset because
     * geoToScreen reads the offsets. In modes other than 100 and -1, each call subtracts again, so
     * offsetXArcsec 36 moves lonOffset by −0.01 on every call.
     */
    public final void updateOffset(Viewport tile) {
        int mode = offsetMode;
        double latShift;
        if (mode == 100) {
            latShift = 0.0;
            lonOffset = 0.0;
        } else if (mode == -1) {
            lonOffset = -offsetXArcsec / 3600.0;
            latShift = -offsetYArcsec / 3600.0;
        } else {
            lonOffset = lonOffset - offsetXArcsec / 3600.0;
            latShift = latOffset - offsetYArcsec / 3600.0;
        }
        latOffset = latShift;
        computeOriginOffset(tile, originOffset);
    }

    // -------------------------------------------------------------------------
    // Calibration
    // -------------------------------------------------------------------------

    /**
     * Picks the calibration points from the given list (nearest to and farthest from the
     * origin, plus a third one), replaces the list contents with them and solves the affine map.
     */
    public final boolean loadCalibrationPoints(ArrayList<MapPoint> outPoints) {
        // Needs at least two points; with fewer it returns false before changing anything.
        double thirdLon;
        if (outPoints.size() > 2) {
            // The first pass records which entries hold the extreme x and y. Ties go to the later
            // index because of <= and >=, and only the index equality test below uses the results.
            int minX = 999999, minY = 999999;
            int maxX = 0, maxY = 0;
            int idxMinY = 0, idxMaxY = 0, idxMinX = 0, idxMaxX = 0;
            for (int i = 0; i < outPoints.size(); i++) {
                int px = outPoints.get(i).point.x;
                int py = outPoints.get(i).point.y;
                if (px <= minX) { minX = px; idxMinX = i; }
                if (py <= minY) { minY = py; idxMinY = i; }
                if (px >= maxX) { maxX = px; idxMaxX = i; }
                if (py >= maxY) { maxY = py; idxMaxY = i; }
            }
            // The second pass ranks points by integer distance from pixel (0, 0). Strict
            // comparisons keep the first of equal distances, and farIdx starts at the last index,
            // so points all at one distance give near 0 and far last.
            int farIdx = outPoints.size() - 1;
            int nearDist = 100000000, farDist = 0;
            int nearIdx = 0;
            for (int i = 0; i < outPoints.size(); i++) {
                int px = outPoints.get(i).point.x;
                int py = outPoints.get(i).point.y;
                int dist = (int) Math.sqrt(py * py + px * px);
                if (dist > farDist) { farIdx = i; farDist = dist; }
                if (dist < nearDist) { nearIdx = i; nearDist = dist; }
            }
            // midIdx is the first entry that is neither nearest nor farthest.
            int midIdx = 0;
            for (int i = 0; i < outPoints.size(); i++) {
                if (i != nearIdx && i != farIdx) { midIdx = i; break; }
            }
            // Opposite signs more than 180° apart on the near and far longitudes mean the points
            // straddle the antimeridian. Negative near, far and mid longitudes get +360 so the fit sees a continuous
            // range, e.g. -179 → 181. These MapPoint objects are changed in place.
            if (outPoints.get(farIdx).position.longitude * outPoints.get(nearIdx).position.longitude < 0.0
                    && Math.abs(outPoints.get(farIdx).position.longitude - outPoints.get(nearIdx).position.longitude) > 180.0) {
                wrapsLongitude = true;
                crossesAntimeridian = true;
                if (outPoints.get(nearIdx).position.longitude < 0.0) {
                    outPoints.get(nearIdx).position.longitude += 360.0;
                }
                if (outPoints.get(farIdx).position.longitude < 0.0) {
                    outPoints.get(farIdx).position.longitude += 360.0;
                }
                if (outPoints.get(midIdx).position.longitude < 0.0) {
                    outPoints.get(midIdx).position.longitude += 360.0;
                }
            } else {
                wrapsLongitude = false;
                crossesAntimeridian = false;
            }
            // Equal indices mean that axis has no spread, as when every point shares one x. This
            // runs after the longitude wrap, so a rejected list may already hold +360 values and
            // changed flags.
            if (idxMinY == idxMaxY || idxMinX == idxMaxX) {
                return false;
            }
            screenX1 = outPoints.get(nearIdx).point.x;
            screenY1 = outPoints.get(nearIdx).point.y;
            lat1 = outPoints.get(nearIdx).position.latitude;
            lon1 = outPoints.get(nearIdx).position.longitude;
            screenX2 = outPoints.get(farIdx).point.x;
            screenY2 = outPoints.get(farIdx).point.y;
            lat2 = outPoints.get(farIdx).position.latitude;
            lon2 = outPoints.get(farIdx).position.longitude;
            screenX3 = outPoints.get(midIdx).point.x;
            screenY3 = outPoints.get(midIdx).point.y;
            lat3 = outPoints.get(midIdx).position.latitude;
            thirdLon = outPoints.get(midIdx).position.longitude;
        } else {
            if (outPoints.size() != 2) {
                return false;
            }
            // Exactly two points: there is no spread check and no antimeridian test, so
            // wrapsLongitude and crossesAntimeridian keep their previous values.
            int farIdx = outPoints.size() - 1;
            int nearDist = 1000000, nearIdx = 0, farDist = 0;
            for (int i = 0; i < outPoints.size(); i++) {
                int dist = (int) Math.sqrt(outPoints.get(i).point.x * outPoints.get(i).point.x + outPoints.get(i).point.y * outPoints.get(i).point.y);
                if (dist > farDist) { farIdx = i; farDist = dist; }
                if (dist < nearDist) { nearIdx = i; nearDist = dist; }
            }
            screenX1 = outPoints.get(nearIdx).point.x;
            screenY1 = outPoints.get(nearIdx).point.y;
            lat1 = outPoints.get(nearIdx).position.latitude;
            lon1 = outPoints.get(nearIdx).position.longitude;
            screenX2 = outPoints.get(farIdx).point.x;
            screenY2 = outPoints.get(farIdx).point.y;
            lat2 = outPoints.get(farIdx).position.latitude;
            lon2 = outPoints.get(farIdx).position.longitude;
            screenX3 = 0;
            screenY3 = 0;
            lat3 = 0.0;
            thirdLon = 0.0;
        }
        lon3 = thirdLon;

        // The list now holds the chosen points in the order nearest, farthest, third. The third is
        // dropped when its latitude and longitude are both 0, which also sends a real point at (0,
        // 0) to the two-point solve.
        outPoints.clear();
        outPoints.add(new MapPoint(new Point(screenX1, screenY1), new GeoPoint4(lat1, lon1)));
        outPoints.add(new MapPoint(new Point(screenX2, screenY2), new GeoPoint4(lat2, lon2)));
        if (lat3 != 0.0 || lon3 != 0.0) {
            outPoints.add(new MapPoint(new Point(screenX3, screenY3), new GeoPoint4((float) lat3, (float) lon3)));
        }

        int size = outPoints.size();
        if (size >= 3) {
            // Solve the affine map from three points
            double det13 = lat1 * lon3 - lat3 * lon1;
            double det21 = lat2 * lon1 - lat1 * lon2;
            double lonDiff12 = lon1 - lon2;
            double x2lon1 = screenX2 * lon1;
            double x1lon2 = screenX1 * lon2;
            double denom = lonDiff12 * det13 + (lon1 - lon3) * det21;
            double offsetX = ((screenX3 * lon1 - screenX1 * lon3) * det21 + (x2lon1 - x1lon2) * det13) / denom;
            affineOffsetX = offsetX;
            double latToX = affineLatToX = (-offsetX * lonDiff12 + x2lon1 - x1lon2) / det21;
            affineLonToX = (screenX1 - offsetX - latToX * lat1) / lon1;
            double y2lon1 = screenY2 * lon1;
            double y1lon2 = lon2 * screenY1;
            double offsetY = ((screenY3 * lon1 - screenY1 * lon3) * det21 + (y2lon1 - y1lon2) * det13) / denom;
            affineOffsetY = offsetY;
            double latToY = affineLatToY = (-offsetY * lonDiff12 + y2lon1 - y1lon2) / det21;
            affineLonToY = (screenY1 - offsetY - latToY * lat1) / lon1;
        } else {
            if (size != 2) return false;
            // Two points give a fit without rotation, where x depends only on longitude and y only
            // on latitude. Example: x 100 at lon 10 and x 300 at lon 12 give 100 px per degree and
            // offset −900, so lon 11 maps to 200.
            double lonToX = affineLonToX = (screenX2 - screenX1) / (lon2 - lon1);
            affineLatToX = 0.0;
            affineOffsetX = -lonToX * lon1 + screenX1;
            affineLonToY = 0.0;
            double latToY = affineLatToY = (screenY2 - screenY1) / (lat2 - lat1);
            affineOffsetY = -latToY * lat1 + screenY1;
        }
        // Lets setCenterAndZoom get past its early return.
        initialized = true;
        return true;
    }

    /**
     * Derives the bounding box and scales from the calibration points.
     */
    public final boolean computeCalibration() {
        // Reads the fields loadCalibrationPoints sets. It rejects zero coordinates, so a point on
        // the equator or the zero meridian fails. It also rejects latitudes over 90, lon1 over 180
        // and lon2 over 360; the wider lon2 limit admits a longitude wrapped by +360.
        if (lat1 == 0.0 || lon1 == 0.0 || lat2 == 0.0 || lon2 == 0.0 || lat1 > 90.0 || lon1 > 180.0 || lat2 > 90.0 || lon2 > 360.0) {
            return false;
        }
        // A second point, or a present third one, inside the 20-pixel square around point 1 is
        // rejected; Rect.contains counts the left and top edges but not the right and bottom.
        Rect rect = new Rect(screenX1 - 10, screenY1 - 10, screenX1 + 10, screenY1 + 10);
        if (rect.contains(screenX2, screenY2) || (lat3 != 0.0 || lon3 != 0.0) && rect.contains(screenX3, screenY3)) {
            return false;
        }

        // First estimate of the edges: a per-pixel rate from points 1 and 2 via
        // StringUtils.scaleValue, extrapolated from point 1 to pixel 0 and to xScale, and to
        // yScale for latitude below.
        int pixelsX;
        double lonFrom, lonTo;
        if (screenX1 > screenX2) {
            pixelsX = screenX1 - screenX2;
            lonFrom = lon1;
            lonTo = lon2;
        } else {
            pixelsX = screenX2 - screenX1;
            lonFrom = lon2;
            lonTo = lon1;
        }
        double lonSpan = lonFrom - lonTo;
        double dX = pixelsX;
        double lonPerPixel = StringUtils.scaleValue(dX, dX, lonSpan, dX);
        double westLon = lon1 - screenX1 * lonPerPixel;
        double toRight = xScale - screenX1;
        double eastLon = StringUtils.multiplyAdd(toRight, toRight, lonPerPixel, toRight, lon1);

        int pixelsY;
        double latFrom, latTo;
        if (screenY1 > screenY2) {
            pixelsY = screenY1 - screenY2;
            latFrom = lat2;
            latTo = lat1;
        } else {
            pixelsY = screenY2 - screenY1;
            latFrom = lat1;
            latTo = lat2;
        }
        double latSpan = latFrom - latTo;
        double dY = pixelsY;
        double latPerPixel = StringUtils.scaleValue(dY, dY, latSpan, dY);
        double belowY1 = yScale - screenY1;
        double aboveY1 = screenY1;
        double northLat = StringUtils.multiplyAdd(aboveY1, aboveY1, latPerPixel, aboveY1, lat1);
        southE6 = (int) ((lat1 - belowY1 * latPerPixel) * 1E06);
        northE6 = (int) (northLat * 1E06);
        westE6 = (int) (westLon * 1E06);
        eastE6 = (int) (eastLon * 1E06);
        // The affine coefficients start at 0.0, not NaN, so this branch runs unless both are NaN,
        // and it replaces all four edges with inverseAffine at (0, 0) and (xScale, yScale).
        // topLeft doubles as the output of the second call, so its values are read first.
        if (!Double.isNaN(affineLonToX) || !Double.isNaN(affineLatToX)) {
            // Use the corners of the affine map instead
            PointF topLeft = inverseAffine(0, 0, null);
            double topLat = topLeft.x;
            northE6 = (int) StringUtils.multiply(topLat, topLat, topLat, 1E06);
            double leftLon = topLeft.y;
            westE6 = (int) StringUtils.multiply(leftLon, leftLon, leftLon, 1E06);
            PointF bottomRight = inverseAffine(xScale, yScale, topLeft);
            double bottomLat = bottomRight.x;
            southE6 = (int) StringUtils.multiply(bottomLat, bottomLat, bottomLat, 1E06);
            double rightLon = bottomRight.y;
            eastE6 = (int) StringUtils.multiply(rightLon, rightLon, rightLon, 1E06);
        }
        int north = northE6;
        int south = southE6;
        int latSpanE6 = north - south;
        // Integer halving: north 5000001 and south 1000000 give a centre of 3000001.
        double centerLatE6 = north - latSpanE6 / 2;
        midLat = StringUtils.scaleValue(centerLatE6, centerLatE6, centerLatE6, 1E06);
        int west = westE6;
        int east = eastE6;
        double centerLonE6 = StringUtils.midpoint(east, west, 2, west);
        midLon = StringUtils.scaleValue(centerLonE6, centerLonE6, centerLonE6, 1E06);
        bounds = new BoundingBox(north, east, south, west);
        double latSpanD = latSpanE6;
        double latSpanDeg = Math.abs(latSpanD / 1E06);
        double height = yScale;
        // Same formula as in setCenterAndZoom, without zoomFactor.
        metersPerPixel = (float) (height / latSpanDeg / 60.0 / 1852.0);
        // Example: a 2° span over yScale 3000 gives 2 × 60000 / 3000 = 40.
        metersPerLatUnit = latSpanDeg * 1000.0 * 60.0 / height;
        BoundingBox bbox = bounds;
        double lonSpanE6 = bbox.east - bbox.west;
        double lonSpanDeg = Math.abs(lonSpanE6 / 1E06);
        double width = xScale;
        // Hands the longitude span × 60000 and xScale to StringUtils.scaleValue; coordsToPoint
        // divides longitude differences × 60000 by the result.
        metersPerLonUnit = StringUtils.scaleValue(width, width, lonSpanDeg * 1000.0 * 60.0, width);
        return true;
    }
}
