/*
 * Two jobs share one thread class, chosen by constructor. Mode 0 builds a RouteConfig from
 * argument strings, fetches the routing service unless told to skip it, rebuilds the route into
 * the statistics object, then signals the handler. Mode 1 binds a UDP socket and receives
 * datagrams with a 10-second timeout until GpsdService.stopRequested is set. Each packet is routed
 * by its first byte or prefix to a binary, NMEA, gpsd JSON, other JSON or AIS parser, and position
 * updates post message 1000. On exit it reports the disconnect, closes the socket and, unless a
 * stop was requested, clears the connection and schedules a reconnect while the network is up.
 */
package app.ui2;

import android.content.ComponentCallbacks;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import btools.routingapp.IBRouterService;

import de.dortetia.aftrack.gps.GpsdService;

import util.AisMessages;
import app.gps.ConnectionCallback;
import app.gps.NmeaParser;
import app.overlay.RouteConfig;
import app.track.GpsTracker;
import app.track.RouteManager;
import app.track.TrackStatistics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class GpsdReceiverThread extends Thread implements ConnectionCallback {

	/**
	 * 0 for the route job; 1 for UDP receiving.
	 */
	public final int mode;
	public final ComponentCallbacks service;
	public Object payload;                   // route arguments in mode 0, the socket otherwise
	public final Object target;              // route statistics in mode 0, the host otherwise
	public boolean timedOut;                 // in mode 0: skip the routing service
	public final int port;                   // message id in mode 0
	public final Object listener;            // result handler in mode 0, the GPS listener otherwise

	/**
	 * port stays 0, so the finished route job sends empty message 0.
	 */
	public GpsdReceiverThread(RouteListFragment owner, String[] args, boolean skipRoutingService,
			TrackStatistics stats, ListRefreshHandler handler) {
		this.mode = 0;
		this.service = owner;
		this.payload = args;
		this.timedOut = skipRoutingService;
		this.target = stats;
		this.listener = handler;
		this.port = 0;
	}

	/**
	 * The GPS listener is read from GpsdService once, at construction time.
	 */
	public GpsdReceiverThread(GpsdService service, String host, int port) {
		this.mode = 1;
		this.service = service;
		this.payload = null;
		this.target = host;
		this.port = port;
		this.listener = GpsdService.gpsListener;
	}



	/**
	 * Parses every line of the given text as a sentence and feeds it to the tracker.
	 *
	 * @param data received text
	 * @param tracker receiver of the parsed data
	 */
	public static void parseLines(String data, GpsTracker tracker) {
		// readLine splits on \n, \r or \r\n, so a datagram carrying several sentences is fed line
		// by line; every line parseNmea accepts triggers a location update.
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
			BufferedReader d = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = d.readLine()) != null) {
				if (NmeaParser.parseNmea(line, tracker, false)) {
					GpsdService.gpsService.onLocationUpdate(null);
				}
			}
			d.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 -> {
				try {
					RouteConfig config = new RouteConfig();
					config.parseArgs((String[]) payload);
					IBRouterService routingService = null;
					// In mode 0 timedOut is the "skip routing service" flag, so rebuildRoute gets
					// null for the service.
					if (!timedOut) {
						routingService = RouteManager.getRoutingService();
					}
					RouteManager.rebuildRoute(
							(TrackStatistics) target, config, routingService);
				} catch (Exception ignored) {
				}

				((Handler) listener).sendEmptyMessage(port);
			}
			default -> {
				try {
					payload = new DatagramSocket(port);
					// The stop flag is reset only after the socket exists, so a failed bind leaves
					// it as it was.
					GpsdService.stopRequested = false;
				} catch (SocketException ex) {
					ex.printStackTrace();
					((GpsdService) service).conn = null;
					if (payload != null) {
						((DatagramSocket) payload).close();
					}
					Handler handler = GpsdService.handler;
					if (handler != null) {
						// Message 1008 tells the UI the socket could not be opened; the thread
						// then ends without a reconnect.
						Message.obtain(handler, 1008).sendToTarget();
					}
					return;
				}

				if (payload != null) {
					// Taken before the loop and handed to scheduleReconnect when the connection
					// drops.
					long connectedAt = System.currentTimeMillis();
					try {
						// main loop
						TrafficStats.setThreadStatsTag(0xF00D);
						// Datagrams longer than 8192 bytes are truncated by receive.
						byte[] buffer = new byte[8192];
						((DatagramSocket) payload).setSoTimeout(10000);
						((DatagramSocket) payload).setBroadcast(true);
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

						GpsdService.showConnectedNotification((GpsdService) service);
						// The loop ends when stopRequested is set, by onClosed or by a timeout
						// with no network, or when an exception leaves it.
						while (!GpsdService.stopRequested) {
							try {
								// Set before receive so that if receive throws, the finally block
								// skips parsing the stale buffer.
								timedOut = true;
								((DatagramSocket) payload).receive(packet);
								timedOut = false;
							} catch (SocketTimeoutException ignored) {
								// A quiet socket is tolerated while the network is up; with no
								// active connection the loop is told to stop.
								if (!this.isNetworkConnected()) {
									GpsdService.stopRequested = true;
								}
								timedOut = true;
							} finally {
								// Only a packet that actually arrived in this pass is parsed.
								if (!timedOut) {
									// packets starting with '~' are binary frames
									if (buffer[0] == 126) {
										// Copies exactly the received length, because the buffer
										// still holds bytes from longer earlier packets.
										byte[] frame = new byte[packet.getLength()];
										System.arraycopy(buffer, 0, frame, 0, frame.length);
										if (NmeaParser.decodeBinary(frame, (GpsTracker) listener)) {
											GpsdService.gpsService.onLocationUpdate(null);
											Handler handler = GpsdService.handler;
											if (handler != null) {
												Message.obtain(handler, 1000).sendToTarget();
											}
										}
									} else {
										// Decoded with the platform default charset and limited to
										// the received length.
										String data = new String(buffer, 0, packet.getLength());
										String driver = GpsdService.host;
										// Order matters: "{\"class\":" is tested before the bare
										// "{" test, so gpsd JSON never reaches parseSignalK.
										if (data.startsWith("$") || data.startsWith("!")) {
											// NMEA
											parseLines(data, (GpsTracker) listener);
											Handler handler = GpsdService.handler;
											if (handler != null) {
												Message.obtain(handler, 1000).sendToTarget();
											}
										} else if (data.startsWith("{\"class\":")) {
											// JSON
											if (NmeaParser.parseJsonLine(data, GpsdService.gpsListener)) {
												GpsdService.gpsService.onLocationUpdate(null);
												Handler handler = GpsdService.handler;
												if (handler != null) {
													Message.obtain(handler, 1000).sendToTarget();
												}
											}
										} else if (data.startsWith("{") || data.startsWith("[")) {
											// other JSON
											if (NmeaParser.parseSignalK(data, GpsdService.gpsListener)) {
												GpsdService.gpsService.onLocationUpdate(null);
												Handler handler = GpsdService.handler;
												if (handler != null) {
													Message.obtain(handler, 1000).sendToTarget();
												}
											}
										} else if (data.startsWith("MSG,") || data.startsWith("20")) {
											// AIS-style lines are handed off without a location
											// update or UI message.
											AisMessages.parseLine(data);
										}
									}
								}
								// receive shrinks the packet's length to the datagram size, so a
								// new packet restores the full buffer length for the next call.
								packet = new DatagramPacket(buffer, buffer.length);
							}
						}
					} catch (IOException ex) {
						// receiving failed; the socket is closed below
					} catch (Exception ex) {
						// any other failure also ends the loop
					} finally {
						// Runs on a normal stop as well as on errors, so cleanup and the
						// disconnect report always happen.
						TrafficStats.clearThreadStatsTag();
						GpsdService.handleDisconnect((GpsdService) service);
						try {
							((DatagramSocket) payload).close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A requested stop ends here; any other exit clears conn under the
						// service's lock and may reconnect.
						if (!GpsdService.stopRequested) {
							synchronized ((GpsdService) service) {
								((GpsdService) service).conn = null;
							}
							if (this.isNetworkConnected()) {
								((GpsdService) service).scheduleReconnect(connectedAt);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only valid in mode 1, where service is a GpsdService with a connectivity manager.
	 */
	public boolean isNetworkConnected() {
        NetworkInfo info = ((GpsdService) service).connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

	@Override
	public void onError(String error) {
	}

	@Override
	public void onClosed() {
		// Raising the flag makes the receive loop exit within one 10-second timeout; join(50)
		// waits at most 50 ms, and the loop only retries if that wait is interrupted.
		GpsdService.stopRequested = true;
		while (true) {
			try {
				join(50);
				break;
			} catch (InterruptedException ignored) {
			}
		}
	}
}
