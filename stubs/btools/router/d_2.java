// Stand-in for BRouter's OsmNodeNamed (obfuscated btools.router.d_2): a named point of a routing
// request, a waypoint or a no-go circle. Coordinates are millionths of a degree shifted to be
// non-negative: ilon = (lon + 180) * 1e6, ilat = (lat + 90) * 1e6.
package btools.router;

public class d_2 {
    /** ilat */
    public int i;
    /** ilon */
    public int j;
    /** name */
    public String p;
    /** radius of a no-go circle in metres */
    public double q;
    /** weight of a no-go area; NaN means it is never entered */
    public double r = Double.NaN;
    /** true for a no-go circle */
    public boolean s;
    /** true when the leg to this point is drawn straight */
    public boolean t;

    /** "lon,lat,name" with lon and lat in degrees, as written to the request data file. */
    @Override
    public String toString() {
        return k_2.degrees(j, 180) + "," + k_2.degrees(i, 90) + "," + p;
    }
}
