package app.track;

/**
 * Stored static data of one ship (table ships of aiscache.db), keyed by mmsi in
 * AisShipStore.ships.
 */
public final class ShipRecord {
    public String mmsi = "";
    public String name = "";
    public String callsign = "";
    public int type;
    public int length;
    public int width;
    /** 0 = no group; loaded from column grp. */
    public int group;
    /** Time of the last report, milliseconds. */
    public long time;
}
