package app.gps;

/**
 * Holds one set of GPS readings. The constructor sets every numeric field to -100000 and fixState
 * to 4, so a field still holding -100000 has not been assigned since construction.
 */
public final class GpsSnapshot {
  public int fixState;
  public long fixTime;
  public double latitude;
  public long lastSeen;
  public float accuracy;
  public double altitude;
  public long lastUpdate;
  public float bearing;
  public float satelliteCount;

  public GpsSnapshot() {
    this.fixState = 4;
    this.fixTime = - 100000L;
    this.latitude = - 100000D;
    this.lastSeen = - 100000L;
    this.accuracy = - 100000F;
    this.altitude = - 100000D;
    this.lastUpdate = - 100000L;
    this.bearing = - 100000F;
    this.satelliteCount = - 100000F;
  }
}
