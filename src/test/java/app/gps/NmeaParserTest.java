package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import app.track.GpsTracker;
import de.dortetia.aftrack.gps.GPSService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every GPS source rests on: NMEA sentences, gpsd JSON reports, Signal K deltas. */
@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {

	static final String RMC = "$GPRMC,123519,A,5418.000,N,01006.000,E,5.0,90.0,010125,003.1,W*5F";

	@After
	public void tearDown() {
		// process-wide parser state other tests start from
		GpsTracker.bearingLocked = false;
		GpsTracker.speedLocked = false;
		SignalKParser.selfId = null;
	}

	@Test
	public void nmeaSentences() throws Exception {
		// checksum: XOR of the characters between '$' and '*', two hex digits
		assertEquals("5F", NmeaParser.nmeaChecksum(RMC.substring(0, RMC.indexOf('*') + 1)));
		assertEquals("03", NmeaParser.nmeaChecksum("$AB*"));
		// ddmm.mmm with hemisphere
		assertEquals(54.3, NmeaParser.parseCoordinate("5418.000", "N"), 1e-9);
		assertEquals(-10.1, NmeaParser.parseCoordinate("01006.000", "W"), 1e-9);
		assertEquals(0.0, NmeaParser.parseCoordinate("", "N"), 0);

		GpsTracker t = new GpsTracker();
		assertTrue(NmeaParser.parseNmea(RMC, t, false));
		assertEquals(54.3, t.location.getLatitude(), 1e-9);
		assertEquals(10.1, t.location.getLongitude(), 1e-9);
		assertEquals(5.0, t.speed, 1e-9);
		assertEquals(1735734919000L, t.getTime());
		assertEquals("variation west is negative", -3.1, t.declination, 1e-9);
		// a void RMC clears the fix and keeps the position
		assertTrue(NmeaParser.parseNmea("$GPRMC,123521,V,5424.000,N,01012.000,E,5.0,90.0,010125,,*33", t, false));
		assertEquals(0, t.fixQuality);
		assertEquals(54.3, t.location.getLatitude(), 1e-9);
		// GGA: quality, satellites, southern/western hemisphere; no position: rejected
		assertTrue(NmeaParser.parseNmea("$GPGGA,123520,5418.000,S,01006.000,W,0,00,,,M,,M,,*5A", t, false));
		assertEquals("no fix", t.fixStatus);
		assertEquals(-54.3, t.location.getLatitude(), 1e-9);
		assertEquals(-10.1, t.location.getLongitude(), 1e-9);
		assertFalse(NmeaParser.parseNmea("$GPGGA,123520,,,,,0,00,,,M,,M,,*61", t, false));

		// MWV relative wind: km/h and m/s are converted (the tracker keeps the wind in m/s)
		GpsTracker w = new GpsTracker();
		assertTrue(NmeaParser.parseNmea("$WIMWV,045.0,R,10.0,K,A*16", w, false));
		assertTrue(GpsTracker.hasApparentWind);
		assertEquals(10.0 / 3.6, w.location.satelliteCount, 1e-3);
		assertEquals(45.0, w.location.dilution, 1e-6);
		assertTrue(NmeaParser.parseNmea("$WIMWV,300.0,R,5.0,M,A*26", w, false));
		assertEquals(5.0, w.location.satelliteCount, 1e-3);
		// DBT: metres from field 3; too short a sentence is rejected
		assertTrue(NmeaParser.parseNmea("$SDDBT,32.8,f,10.0,M,5.4,F*0F", w, false));
		assertEquals(10.0, w.location.depth, 1e-6);
		assertFalse(NmeaParser.parseNmea("$SDDBT,32.8,f*34", w, false));

		// bad sentences: no start character, too short an address, no checksum field; leading noise is skipped
		assertFalse(NmeaParser.parseNmea("GPRMC,123519,A,5418.000,N,01006.000,E,5.0,90.0,010125,,*2E", w, false));
		assertFalse(NmeaParser.parseNmea("$GP,1,2*00", w, false));
		assertFalse(NmeaParser.parseNmea("$GPRMC,123519,A,5418.000,N,01006.000,E,5.0,90.0,010125,,", w, false));
		assertTrue(NmeaParser.parseNmea("xx" + RMC, w, false));
		assertEquals(54.3, w.location.getLatitude(), 1e-9);

		// the RMC the app writes (NMEA log) carries a valid checksum and reads back
		Location fix = new Location("gps");
		fix.setLatitude(54.5);
		fix.setLongitude(-10.25);
		fix.setSpeed(3.0f);
		fix.setBearing(90f);
		fix.setTime(1735734919000L);
		String own = NmeaParser.formatSentence(fix, 0);
		assertEquals(NmeaParser.nmeaChecksum(own.substring(0, own.indexOf('*') + 1)), own.substring(own.indexOf('*') + 1));
		GpsTracker back = new GpsTracker();
		assertTrue(NmeaParser.parseNmea(own, back, false));
		assertEquals(54.5, back.location.getLatitude(), 1e-6);
		assertEquals(-10.25, back.location.getLongitude(), 1e-6);
	}

	/** A DSC call from the VHF radio with an empty field is dropped, not thrown to the source's reader. */
	@Test
	public void dscWithEmptyField() throws Exception {
		assertFalse(NmeaParser.parseNmea("$CDDSC,20,3380400790,00,,26,1423108312,1220,,,B,E*70", new GpsTracker(), false));
	}

	@Test
	public void gpsdJson() {
		GpsTracker t = new GpsTracker();
		assertFalse(NmeaParser.parseJsonLine("{\"class\":\"VERSION\",\"release\":\"3.25\",\"proto_major\":3}", t));
		assertTrue(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"device\":\"/dev/ttyUSB0\",\"mode\":3,\"time\":\"2025-01-01T12:35:21.000Z\","
				+ "\"lat\":54.4,\"lon\":10.2,\"alt\":45.0,\"track\":90.0,\"speed\":3.0,\"epx\":5.0,\"epv\":8.0}", t));
		assertEquals(1, t.fixQuality);
		assertEquals(54.4, t.location.getLatitude(), 1e-9);
		assertEquals(10.2, t.location.getLongitude(), 1e-9);
		assertEquals(1735734921000L, t.getTime());
		assertEquals("m/s become knots", 3.0 / 0.51444, t.speed, 1e-6);
		// a mode 1 report has no fix
		assertTrue(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"mode\":1,\"time\":\"2025-01-01T12:35:22.000Z\",\"lat\":54.41,\"lon\":10.21,"
				+ "\"alt\":0,\"speed\":0}", t));
		assertEquals(0, t.fixQuality);
		assertEquals("no fix", t.fixStatus);
		// SKY: satellites in view and used
		assertTrue(NmeaParser.parseJsonLine("{\"class\":\"SKY\",\"hdop\":0.9,\"satellites\":[{\"PRN\":4,\"el\":40,\"az\":83,\"ss\":46,\"used\":true},"
				+ "{\"PRN\":5,\"el\":17,\"az\":308,\"ss\":41,\"used\":true},{\"PRN\":9,\"el\":7,\"az\":344,\"ss\":39,\"used\":false}]}", t));
		assertEquals(2, t.satellites);
		assertEquals(3, t.satellitesInView);
		assertTrue(t.satelliteMap.containsKey(9));
		// broken or incomplete reports leave the tracker as it was
		assertFalse(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"mode\":3,\"lat\":", t));
		assertFalse(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"mode\":3,\"time\":\"2025-01-01T12:35:23.000Z\",\"lon\":11.0,\"alt\":1,\"speed\":0}", t));
		assertEquals(10.21, t.location.getLongitude(), 1e-9);
		// a 2D fix carries no altitude: its position is still taken
		assertTrue(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"mode\":2,\"time\":\"2025-01-01T12:35:25.000Z\",\"lat\":54.42,\"lon\":10.22,\"speed\":0}", t));
		assertEquals(10.22, t.location.getLongitude(), 1e-9);
		// in mixed mode the position comes from the internal GPS, not from gpsd
		boolean mixed = GPSService.mixedMode;
		GPSService.mixedMode = true;
		try {
			assertFalse(NmeaParser.parseJsonLine("{\"class\":\"TPV\",\"mode\":3,\"time\":\"2025-01-01T12:35:24.000Z\",\"lat\":1,\"lon\":2,\"alt\":3,\"speed\":0}", t));
		} finally {
			GPSService.mixedMode = mixed;
		}
	}

	@Test
	public void signalK() {
		GpsTracker t = new GpsTracker();
		SignalKParser.selfId = null;
		assertFalse(NmeaParser.parseSignalK("{\"name\":\"signalk-server\",\"version\":\"2.8.0\",\"self\":\"vessels.urn:mrn:imo:mmsi:211000001\"}", t));
		assertEquals("vessels.urn:mrn:imo:mmsi:211000001", SignalKParser.selfId);
		// own vessel: radians and m/s become degrees and knots (cut to tenths), gnss quality and satellites
		assertTrue(NmeaParser.parseSignalK("{\"context\":\"vessels.urn:mrn:imo:mmsi:211000001\",\"updates\":[{\"timestamp\":\"2025-01-01T12:35:21.000Z\","
				+ "\"values\":[{\"path\":\"navigation.gnss\",\"value\":{\"quality\":1,\"satellites\":9,\"horizontalDilution\":2}},"
				+ "{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.4,\"longitude\":10.2}},"
				+ "{\"path\":\"navigation.speedOverGround\",\"value\":3.0867},{\"path\":\"navigation.courseOverGroundTrue\",\"value\":1.5708},"
				+ "{\"path\":\"environment.depth.belowTransducer\",\"value\":7.53},"
				+ "{\"path\":\"environment.wind.angleApparent\",\"value\":0.7854},{\"path\":\"environment.wind.speedApparent\",\"value\":5.0}]}]}", t));
		assertEquals(54.4, t.location.getLatitude(), 1e-9);
		assertEquals(10.2, t.location.getLongitude(), 1e-9);
		assertEquals(1735734921000L, t.getTime());
		assertEquals(1, t.fixQuality);
		assertEquals(9, t.satellites);
		assertEquals(12.0, SignalKParser.hdop, 1e-9);
		assertEquals(6.0, t.speed, 1e-9);
		assertEquals(90.0, t.bearing, 1e-9);
		assertEquals(7.5, t.location.depth, 1e-6);
		assertEquals(5.0, t.location.targetSpeed, 1e-3); // apparent wind; the true wind goes to satelliteCount/dilution
		assertEquals(45.0, t.location.targetBearing, 0.01);

		// without a hello the own vessel is the uuid context
		SignalKParser.selfId = null;
		assertTrue(NmeaParser.parseSignalK("{\"context\":\"vessels.urn:mrn:signalk:uuid:c0d79334-4e25-4245-8892-54e8ccc8021d\",\"updates\":[{"
				+ "\"values\":[{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.5,\"longitude\":10.3}}]}]}", t));
		assertEquals("c0d79334-4e25-4245-8892-54e8ccc8021d", SignalKParser.selfId);
		assertEquals(54.5, t.location.getLatitude(), 1e-9);
		// a course between the wind's angle and speed leaves the wind its angle; an HDOP below 1 keeps its fraction
		assertTrue(NmeaParser.parseSignalK("{\"context\":\"vessels.urn:mrn:signalk:uuid:c0d79334-4e25-4245-8892-54e8ccc8021d\",\"updates\":[{\"values\":["
				+ "{\"path\":\"environment.wind.angleApparent\",\"value\":0.5236},{\"path\":\"navigation.courseOverGroundTrue\",\"value\":1.5708},"
				+ "{\"path\":\"environment.wind.speedApparent\",\"value\":4.0},{\"path\":\"navigation.gnss\",\"value\":{\"horizontalDilution\":0.8}}]}]}", t));
		assertEquals(30.0, t.location.targetBearing, 0.01);
		assertEquals(4.8, SignalKParser.hdop, 1e-9);
		// a delta without a context is no other vessel
		assertFalse(NmeaParser.parseSignalK("{\"updates\":[{\"values\":[{\"path\":\"navigation.speedOverGround\",\"value\":1.0}]}]}", t));

		// the own AIS MMSI seen as another vessel is dropped; full models, text and broken JSON are not deltas
		String ownMmsi = GPSService.ownMmsi;
		GPSService.ownMmsi = "244000002";
		try {
			assertFalse(NmeaParser.parseSignalK("{\"context\":\"vessels.urn:mrn:imo:mmsi:244000002\",\"updates\":[{\"values\":[]}]}", t));
		} finally {
			GPSService.ownMmsi = ownMmsi;
		}
		assertFalse(NmeaParser.parseSignalK("{\"vessels\":{}}", t));
		assertFalse(NmeaParser.parseSignalK("hello", t));
		assertFalse(NmeaParser.parseSignalK("{\"context\":\"vessels.urn:mrn:imo:mmsi:211000001\",\"updates\":", t));
		assertEquals(54.5, t.location.getLatitude(), 1e-9);
	}
}
