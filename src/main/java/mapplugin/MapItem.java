/*
 * Holds one map entry: fixed coordinates plus text fields and a state code that the adapter and
 * click listener read to choose icons and actions.
 */
package mapplugin;

public final class MapItem {
    public final double latitude;
    public final double longitude;
    public String title = "";
    public String mapname = "";
    public String downloadUrl = "";
    public String copyright = "";
    // 1 = open in the market, 2 = downloadable
    public int state = 1;

    /**
     * State is not a parameter, so every new item starts at 1 until changed afterwards.
     */
    public MapItem(String mapname, String title, String downloadUrl, String copyright, double latitude, double longitude) {
        this.title = title;
        this.mapname = mapname;
        this.downloadUrl = downloadUrl;
        this.copyright = copyright;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
