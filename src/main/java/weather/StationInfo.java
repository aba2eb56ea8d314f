package weather;

/**
 * Current weather at the requested position. pressure is the latest reading, maxPressure the
 * reading the pressure trend is measured from (the first one fetched), timestamp the time of that
 * first reading. temperature is in kelvin, windSpeed in m/s, windDirection in degrees.
 */
public final class StationInfo {
    public String description;
    public double temperature;
    public float pressure;
    public float maxPressure;
    public float windSpeed;
    public int windDirection;
    public long timestamp;
}
