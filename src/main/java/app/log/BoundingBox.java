/*
 * Holds a box's four edges as integer microdegrees and expresses positions inside it as fractions
 * of the box's spans, either linearly or, for latitude, through FileUtils.mercatorY.
 */
package app.log;

import app.files.FileUtils;

public final class BoundingBox{
    // Bounding box given by its four edges, stored in microdegrees.
    public final int north;
    public final int south;
    public final int west;
    public final int east;
    /**
     * Arguments run north, east, south, west; the int cast truncates toward zero, so 52.1234567
     * becomes 52123456.
     */
    public BoundingBox(double n , double e , double s , double w){
        north = (int) (n*1E6);
        south = (int) (s*1E6);
        west = (int) (w*1E6);
        east = (int) (e*1E6);
    }
    public BoundingBox(int n , int e , int s , int w){
        north = n; south = s; west = w; east = e;
    }
    public final int getLatitudeSpan(){
        return Math.abs(north - south);
    }
    public final int getLongitudeSpan(){
        return Math.abs(east - west);
    }
    /**
     * Reuses the given GridBounds when it is not null, otherwise allocates one, and writes the
     * edges back in degrees.
     */
    public final GridBounds fillDegrees(GridBounds bounds){
        if(bounds==null) bounds = new GridBounds();
        bounds.maxLat = north/1E6;
        bounds.minLat = south/1E6;
        bounds.minLon = west/1E6;
        bounds.maxLon = east/1E6;
        return bounds;
    }

    public final float[] toMercatorUnit(int lRelativeTo, int tRelativeTo) {
        return new float[]{
                (float)  ( (FileUtils.mercatorY(north / 1E6) - FileUtils.mercatorY(lRelativeTo / 1E6)) /  ( FileUtils.mercatorY(north / 1E6) - FileUtils.mercatorY(south / 1E6)))  ,
                1f - (float) (east - tRelativeTo) / (float) getLongitudeSpan()
        };
    }
    /**
     * With north 10000000 and south 0, top 10000000 gives 0 and top 0 gives 1; left equal to west
     * gives 0 and equal to east gives 1. A zero span yields infinite or NaN values.
     */
    public final float[] toLinearUnit(int top, int left) {
        return new float[]{
                (float) (north - top) / (float) getLatitudeSpan(), // normalized 0.0 to 1.0
                1f - (float) (east - left) / (float) getLongitudeSpan()
        };
    }
    @Override
    public final String toString() {
        return "N:"+ north +"; E:"+ east +"; S:"+ south +"; W:"+ west ;
    }
}
