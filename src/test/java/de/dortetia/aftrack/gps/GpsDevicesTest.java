/*
 * Checks that GPSService takes position and sensor data from four sources under Robolectric: a
 * Bluetooth RFCOMM socket, a USB CDC serial device, a bound sensor plugin together with wind
 * broadcasts, and the phone's own sensors. Each test puts a Robolectric shadow in place of the
 * device, starts the service with the matching gpsmode preference, waits for the link, then feeds
 * NMEA text or sensor events. Results are read from the static GPSService.model tracker, and link
 * state from static fields such as BluetoothGpsConnection.connectedThread and
 * GPSService.usbReader.
 */
package de.dortetia.aftrack.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import app.gps.BluetoothGpsConnection;
import app.track.GpsTracker;
import de.dortetia.aftrack.plugin.gps.IPluginCommandHandler;
import de.dortetia.aftrack.plugin.gps.ISensorOp;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs G2 (Bluetooth GPS), G3 (USB serial GPS), G8 (sensor plugin, external wind), G9 (phone sensors). */
@RunWith(RobolectricTestRunner.class)
public class GpsDevicesTest extends GpsTestBase {

	/** G2: a Bluetooth GPS (mode 3, gpsbtdevice): Robolectric's RFCOMM socket stands in for the device and sends NMEA. */
	@Test
	public void g2BluetoothGps() throws Exception {
		// The permissions and the enabled adapter are set before startGps, since the service only
		// opens the link after it starts, as the following await shows.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startGps("gpsmode", "3", "gpsbtdevice", "00:11:22:AA:BB:CC");
		// Waits until the connection thread both exists and reports running, so the socket read on
		// the next line is not null.
		await("RFCOMM connection", () -> BluetoothGpsConnection.connectedThread != null && BluetoothGpsConnection.connectedThread.running);
		BluetoothSocket socket = BluetoothGpsConnection.connectedThread.socket;
		// the app first asks the receiver for all sentences
		byte[] command = new byte["$PMTK314,-1*04\r\n".length()];
		// readFully blocks until exactly as many bytes as the expected command have been written
		// to the socket's output, so the app must send this command before any sentence is fed.
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(command);
		assertEquals("$PMTK314,-1*04\r\n", new String(command, StandardCharsets.US_ASCII));
		// Each sentence ends in CRLF as a receiver sends it, and both go in one write.
		shadowOf(socket).getInputStreamFeeder().write((GGA + "\r\n" + RMC2 + "\r\n").getBytes(StandardCharsets.US_ASCII));
		GpsTracker t = GPSService.model;
		// The exact comparison holds because await polls until the parsed latitude reaches 54.4;
		// the 8 satellites are expected from the fed sentences.
		await("Bluetooth fix", () -> t.location.getLatitude() == 54.4);
		assertEquals(10.2, t.location.getLongitude(), 1e-6);
		assertEquals(8, t.satellites);
	}

	/** G3: a USB serial GPS (mode 4): Robolectric's USB manager holds a CDC device; its bulk IN endpoint delivers NMEA. */
	@Test
	public void g3UsbSerialGps() throws Exception {
		// In the USB address byte, bit 7 marks direction: 0x81 is IN endpoint 1 and 0x02 is OUT
		// endpoint 2, each with 64-byte packets.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		// CDC ACM layout: a communication interface holding only an interrupt endpoint (0x83, IN
		// 3), then a data interface holding the bulk pair.
		UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
		UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration config = new UsbConfiguration(1, "GNSS", 0x80, 50);
		config.setInterfaces(new Parcelable[] {control, data});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a7, UsbConstants.USB_CLASS_COMM, 0, 0, "u-blox",
				"GNSS receiver", "1.00", new UsbConfiguration[] {config}, "0", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0";
					}
				});
		// The true flag grants the app permission for the device, so the service can open it
		// without a permission prompt.
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		startGps("gpsmode", "4");
		// ready is a Boolean, and Boolean.TRUE.equals stays false while it is still null.
		await("USB port open", () -> GPSService.usbReader != null && Boolean.TRUE.equals(GPSService.usbReader.reader.ready));
		// The reader must pick the data interface that holds the bulk endpoints, not the control
		// interface.
		assertEquals(data, GPSService.usbReader.dataInterface);
		// whole 64-byte packets, as the device sends them
		StringBuilder packets = new StringBuilder(GGA + "\r\n" + RMC2 + "\r\n");
		while (packets.length() % 64 != 0) packets.append('\n');
		// The text is padded with newlines to a multiple of 64; for example, 130 bytes get 62
		// newlines, making 192 bytes, or three full packets.
		shadowOf(GPSService.usbReader.connection).writeIncomingData(packets.toString().getBytes(StandardCharsets.US_ASCII));
		GpsTracker t = GPSService.model;
		await("USB fix", () -> t.location.getLatitude() == 54.4);
		assertEquals(10.2, t.location.getLongitude(), 1e-6);
		assertEquals(8, t.satellites);
	}

	/** G8: a sensor plugin (bound as the app binds it) sends barometer and GPS sentences; the wind display app broadcasts wind. */
	@Test
	public void g8SensorPluginAndExternalWind() throws Exception {
		// The plugin is found through an activity that answers the PICK_PLUGIN action with the
		// SENSOR_PLUGIN category.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName plugin = new ComponentName("com.example.sensbox", "com.example.sensbox.PluginActivity");
		pm.addActivityIfNotPresent(plugin);
		IntentFilter filter = new IntentFilter("aftrack.intent.action.PICK_PLUGIN");
		filter.addCategory("aftrack.intent.category.SENSOR_PLUGIN");
		pm.addIntentFilterForActivity(plugin, filter);
		IPluginCommandHandler[] callback = new IPluginCommandHandler[1];
		Binder binder = new Binder();
		// This stub stores the handler the service passes in, so the test can later send sentences
		// through it as the plugin would.
		ISensorOp op = new ISensorOp() {
			@Override public void setCallbackHandler(IPluginCommandHandler cbh) { callback[0] = cbh; }
			@Override public boolean getUseSensor() { return true; }
			@Override public int getSensorType() { return 1; }
			@Override public void restartSensor() {}
			@Override public IBinder asBinder() { return binder; }
		};
		// With the descriptor attached, queryLocalInterface on this binder returns op itself in
		// the same process instead of a proxy.
		binder.attachInterface(op, "de.dortetia.aftrack.plugin.gps.ISensorOp");
		Intent bind = new Intent("aftrack.intent.action.PICK_PLUGIN").addCategory("aftrack.intent.category.SENSOR_PLUGIN").setPackage("com.example.sensbox");
		// A bindService call with this intent receives the plugin's component and this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, plugin, binder);
		PackageInfo windDisplay = new PackageInfo();
		windDisplay.packageName = "de.example.windis";
		pm.installPackage(windDisplay);

		GPSService service = startGps("gpsmode", "0");
		// Idling runs the connection callback that hands the service the binder and makes it call
		// setCallbackHandler.
		ShadowLooper.idleMainLooper();
		assertNotNull("plugin bound and called back", callback[0]);
		callback[0].handleCommand(1, 4, "$WIMDA,29.56,I,1.0012,B,17.5,C,,,1.5,,,,,,,,,,*3F");
		callback[0].handleCommand(1, 4, GGA);
		ShadowLooper.idleMainLooper();
		GpsTracker t = GPSService.model;
		// The MDA sentence gives 1.0012 bar, which is 1001.2 hPa.
		assertEquals(1001.2, t.pressure, 1e-3);
		assertEquals(1.5, t.sensorVerticalSpeed, 1e-9);
		assertEquals("SensBox", t.provider);
		assertEquals(54.3, t.location.getLatitude(), 1e-6);

		// The receiver exists only because the wind display package was installed before the
		// service started.
		assertNotNull("wind display receiver registered", service.windReceiver);
		app.sendBroadcast(new Intent("de.example.windis.new_data").putExtra("data", "$STMWV,270.0,T,10.0,N,A*08"));
		ShadowLooper.idleMainLooper();
		assertTrue(GpsTracker.hasTrueWind);
		// True wind of 10 kn is stored in m/s: 10 × 1852 / 3600 ≈ 5.144.
		assertEquals(10.0 * 1852 / 3600, t.targetSpeed, 1e-3);
		assertEquals(270.0, t.targetBearing, 1e-6);
	}

	/** G9: phone sensors through Robolectric's sensor manager: barometer gives the barometric altitude, compass the heading. */
	@Test
	public void g9PhoneSensors() throws Exception {
		SensorManager sm = app.getSystemService(SensorManager.class);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before the service starts, so it finds them when it registers its
		// listeners.
		for (Sensor x : new Sensor[] {pressure, accel, magnet}) shadowOf(sm).addSensor(x);
		// while a track is recorded, the stored sea-level pressure is the altitude reference (none stored yet)
		GPSService service = startGps("gpsmode", "0", "pressureuse", "true", "runtrack", "true");
		// The barometer listener is expected because pressureuse is true.
		assertTrue(shadowOf(sm).hasListener(service, pressure));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {1001.25f}).build());
		GpsTracker t = GPSService.model;
		// 1013.25 minus 1001.25 is 12 hPa; at about 8.3 m per hPa near sea level, that gives the
		// roughly 100 m expected in speedEstimate.
		assertEquals(1001.25, t.pressure, 1e-3);
		// 12 hPa below standard pressure is about 100 m
		assertEquals(100.0, t.speedEstimate, 1.0);

		// lying flat, magnetic north along the device's x axis: the top points west
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {20f, 0f, -40f}).build());
		for (int i = 0; i < 7; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0f, 0f, 9.81f}).build());
		}
		ShadowLooper.idleMainLooper();
		// With gravity along +z and the field's horizontal part along +x, the magnetic bearing
		// comes out as 270 within half a degree.
		assertEquals(270.0, t.magneticBearing, 0.5);
		assertTrue(ui.contains(1009));
		// the declination for the true heading is worked out from the world magnetic model
		await("declination", () -> t.declination != 0 && t.declination != 0.01);
		assertTrue(Math.abs(t.declination) < 30);
	}
}
