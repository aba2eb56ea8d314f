/*
 * Keeps a latitude/longitude box as north-east and south-west corners plus a valid flag, and grows
 * it one coordinate at a time through addCoordinate. Longitude is treated as a circle: when east
 * is less than west the box crosses the ±180 meridian, and both growth and containment tests
 * follow that rule. includingCoordinate and includingBounds return new boxes and leave the
 * receiver untouched, while initWithPath fills the receiver itself.
 */
package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public final class NMSCoordinateBounds {

  private NMSLocationCoordinate2D northEast;

  private NMSLocationCoordinate2D southWest;

  private boolean valid;

  /**
   * Requires both corners to be set. Latitude simply takes the min and max, while longitude
   * extends whichever edge is nearer the new point, measured the short way round, and stores fresh
   * corner objects.
   */
  private void addCoordinate(NMSLocationCoordinate2D coordinate) {
    double north = Math.max(northEast.getLatitude(), coordinate.getLatitude());
    double south = Math.min(southWest.getLatitude(), coordinate.getLatitude());

    double east;
    double west;

    // A zero-width box has no direction yet; if plain min and max would span more than 180
    // degrees, the edges are swapped so the box crosses the meridian instead. Example: a box at
    // 170 and a point at -170 give east -170 and west 170, a 20-degree box.
    if (southWest.getLongitude() == northEast.getLongitude()) {
      east = Math.max(northEast.getLongitude(), coordinate.getLongitude());
      west = Math.min(southWest.getLongitude(), coordinate.getLongitude());
      if (east - west > 180) {
        east = west;
        west = Math.max(northEast.getLongitude(), coordinate.getLongitude());
      }
    } else if (!isContainedByLongitude(coordinate)) {
      // Both distances are folded into 0..180 so they follow the shorter way round the circle.
      double halfSpan1 = Math.abs(northEast.getLongitude()
          - coordinate.getLongitude());
      if (halfSpan1 > 180) {
        halfSpan1 = 360 - halfSpan1;
      }
      double halfSpan2 = Math.abs(southWest.getLongitude()
          - coordinate.getLongitude());
      if (halfSpan2 > 180) {
        halfSpan2 = 360 - halfSpan2;
      }
      if (halfSpan1 > halfSpan2) {
        // West += -halfSpan2
        west = southWest.getLongitude();
        east = northEast.getLongitude();

        // Example: west -175 moved 10 degrees gives -185, wrapped to 175.
        west = west - halfSpan2;
        if (Math.abs(west) > 180) {
          // Wrap
          west = 360 - Math.abs(west);
        }
      } else {
        // East += halfSpan1;
        west = southWest.getLongitude();
        east = northEast.getLongitude();

        // Example: east 175 moved 10 degrees gives 185, wrapped to -175.
        east = east + halfSpan1;
        if (Math.abs(east) > 180) {
          east = Math.abs(east) - 360;
        }
      }
    } else {
      // East and west stay the same.
      east = northEast.getLongitude();
      west = southWest.getLongitude();
    }

    northEast = new NMSLocationCoordinate2D(north, east);
    southWest = new NMSLocationCoordinate2D(south, west);
  }

  public static NMSCoordinateBounds initWithCoordinate(
      NMSLocationCoordinate2D northEast, NMSLocationCoordinate2D southWest) {
    NMSCoordinateBounds bounds = new NMSCoordinateBounds();
    bounds.northEast = northEast;
    // Both corners start at northEast so the box is a single point, and adding southWest then
    // stretches it to the second corner.
    bounds.southWest = northEast;
    bounds.valid = true;
    bounds.addCoordinate(southWest);
    return bounds;
  }

  private boolean isContainedByLatitude(NMSLocationCoordinate2D coordinate) {
    return !(coordinate.getLatitude() > northEast.getLatitude()
        || coordinate.getLatitude() < southWest.getLatitude());
  }

  private boolean isContainedByLongitude(NMSLocationCoordinate2D coordinate) {
    double east = northEast.getLongitude();
    double west = southWest.getLongitude();
    double contains = coordinate.getLongitude();

    // When east is less than west the box crosses the meridian; example: west 170 and east -170
    // contain 175 and -175 but not 0.
    if (east >= west) {
      return (contains >= west && contains <= east);
    } else {
      return ((contains >= west && contains <= 180.0) || 
          (contains <= east   && contains >= -180.0));
    }
  }

  public boolean containsCoordinate(NMSLocationCoordinate2D coordinate) {
    boolean result = false;

    // Any invalid corner or coordinate gives false.
    if (NMSLocationCoordinate2D.isValid(northEast)) {
      if (NMSLocationCoordinate2D.isValid(southWest)) {
        if (NMSLocationCoordinate2D.isValid(coordinate)) {
          if (isContainedByLatitude(coordinate)) {
            if (isContainedByLongitude(coordinate)) {
              result = true;
            } // if contained by longitude
          } // if contained by latitude
        } // coordinate valid
      } // southWest valid
    } // northEast valid

    return (result);
  }

  public NMSLocationCoordinate2D getNorthEast() {
    return northEast;
  }

  public NMSLocationCoordinate2D getSouthWest() {
    return southWest;
  }

  public NMSCoordinateBounds includingBounds(NMSCoordinateBounds bounds) {
    NMSCoordinateBounds newBounds = new NMSCoordinateBounds();
    newBounds.northEast = northEast;
    newBounds.southWest = southWest;
    newBounds.valid = valid;

    // An invalid argument leaves the copy equal to this box, validity flag included.
    if (NMSLocationCoordinate2D.isValid(bounds.getNorthEast())) {
      if (NMSLocationCoordinate2D.isValid(bounds.getSouthWest())) {
        // An invalid receiver contributes no corners: the copy is seeded with the argument's
        // corners before they are added.
        if (!valid) {
          newBounds.northEast = bounds.northEast;
          newBounds.southWest = bounds.southWest;
        }
        newBounds.addCoordinate(bounds.northEast);
        newBounds.addCoordinate(bounds.southWest);
        newBounds.valid = true;
      } // valid southWest
    } // valid northEast
    return newBounds;
  }

  public NMSCoordinateBounds includingCoordinate(NMSLocationCoordinate2D coordinate) {
    NMSCoordinateBounds bounds = new NMSCoordinateBounds();
    if (valid) {
      bounds.northEast = northEast;
      bounds.southWest = southWest;

      // An invalid coordinate leaves the copy unchanged, yet the result is still marked valid.
      if (NMSLocationCoordinate2D.isValid(coordinate)) {
        bounds.addCoordinate(coordinate);
      }
    } else {
      bounds.northEast = coordinate;
      bounds.southWest = coordinate;
    }
    bounds.valid = true;
    return bounds;
  }

  public NMSCoordinateBounds initWithPath(NMSPath path) {
    // Mutates and returns this box; an empty path leaves corners and validity untouched. Index 0
    // seeds both corners, so the loop starts at 1.
    if (path.count() != 0) {
      northEast = path.coordinateAtIndex(0);
      southWest = path.coordinateAtIndex(0);
      valid = true;
    }
    for (int i = 1; i < path.count(); i++) {
      addCoordinate(path.coordinateAtIndex(i));
    }
    return this;
  }

  /**
   * True when the latitude ranges of the two boxes overlap and their longitude ranges overlap.
   */
  public boolean intersectsBounds(NMSCoordinateBounds bounds) {
    boolean result = false;
    int matchCount = 0;
    if (NMSLocationCoordinate2D.isValid(northEast)) {
      if (NMSLocationCoordinate2D.isValid(southWest)) {
        if (NMSLocationCoordinate2D.isValid(bounds.getNorthEast())) {
          if (NMSLocationCoordinate2D.isValid(bounds.getSouthWest())) {
            // Latitude passes if the other box's north-east or south-west corner lies in this
            // box's range, or this box's south-west corner lies in the other's; longitude is then
            // counted the same way with the meridian-aware test.
            if (this.isContainedByLatitude(bounds.getNorthEast()))
              matchCount++;
            if (this.isContainedByLatitude(bounds.getSouthWest()))
              matchCount++;
            if (bounds.isContainedByLatitude(southWest))
              matchCount++;
            if (matchCount > 0){
              matchCount=0;
              if (this.isContainedByLongitude(bounds.getNorthEast()))
                matchCount++;
              if (this.isContainedByLongitude(bounds.getSouthWest()))
                matchCount++;
              if (bounds.isContainedByLongitude(southWest))
                matchCount++;
              if (matchCount > 0) {
                result=true;
              }
            }
          } // valid bounds.southWest
        } // valid bounds.northEast
      } // valid southWest
    } // valid northEast
    return (result);
  }

  public boolean isEqualToBounds(NMSCoordinateBounds bounds) {
    if (this == bounds)
      return true;
    if (bounds == null)
      return false;
    // Compares the four corner values exactly and ignores the valid flag.
    return (northEast.getLatitude() == bounds.northEast.getLatitude()
        && northEast.getLongitude() == bounds.northEast.getLongitude()
        && southWest.getLatitude() == bounds.southWest.getLatitude() && southWest
        .getLongitude() == bounds.southWest.getLongitude());
  }

  public boolean isValid() {
    return valid;
  }
}
