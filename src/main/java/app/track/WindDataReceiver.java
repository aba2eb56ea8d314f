/*
 * Receives broadcasts for the wind and cloud overlays and writes the results into a shared
 * WindDataManager. With kind 0 it parses a JSON list of cloud positions, passes each one to
 * WindDataManager.updateCloud and starts a refresh timer once. With any other kind it handles two
 * GRIB actions. The data action carries grid metadata, which is copied into the manager's per-type
 * PluginWindData, with value grids allocated on first use and time stamps and labels rebuilt. The
 * update action carries the values themselves, inline or in a file, and hands them to
 * manager.onGribData.
 */
package app.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Toast;

import app.log.GeoPoint;
import app.log.GridBounds;
import app.log.Log2;
import app.ui.PeriodicTask;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.overlay.plugin.grib.PluginWindData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WindDataReceiver extends BroadcastReceiver {
	public final int kind;
	public final WindDataManager manager;
	public WindDataReceiver(WindDataManager manager, int i) {
		this.kind = i;
		this.manager = manager;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The default branch, listed first, serves every kind except 0.
		switch(kind) {
		default:
		    String intentName = "de.sampledev.aftrack.overlay.grib.data";
	        if (intent.getAction().equals(intentName)) {
	            if (intent.hasExtra("WindGrip")) {
		            manager.timesLoaded = true;
		            // A missing dataType extra counts as 10. One PluginWindData per type is kept
		            // in windDataMap and reused, and the speed and direction flags are reset for
		            // each new metadata broadcast.
		            int type = intent.getIntExtra("dataType", 10);
		            manager.hasWindSpeed = false;
		            manager.hasWindDir = false;
		            manager.currentData = (PluginWindData) manager.windDataMap.get(type);
		            if (manager.currentData == null) {
		                manager.currentData = new PluginWindData(type);
		                manager.windDataMap.put(type, manager.currentData);
		            }
		            PluginWindData data = manager.currentData;
		            PluginWindData received = intent.<PluginWindData>getParcelableExtra("WindGrip");
		            // Fields are copied one by one into the kept object instead of replacing it,
		            // so the value grids it already holds survive; times and bounds are copied
		            // into new containers.
		            data.name = received.name;
		            data.dataType = received.dataType;
		            data.stepX = received.stepX;
		            data.stepY = received.stepY;
		            data.unit = received.unit;
		            data.sizeX = received.sizeX;
		            data.sizeY = received.sizeY;
		            data.baseTime = received.baseTime;
		            data.runTime = received.runTime;
		            data.modifiedTime = received.modifiedTime;
		            data.creationTime = received.creationTime;
		            data.duration = received.duration;
		            data.times = new ArrayList<>(received.times);
		            data.minValue = received.minValue;
		            data.maxValue = received.maxValue;
		            GridBounds bounds = new GridBounds();
		            data.bounds = bounds;
		            GridBounds receivedBounds = received.bounds;
		            bounds.minLat = receivedBounds.minLat;
		            bounds.minLon = receivedBounds.minLon;
		            bounds.maxLat = receivedBounds.maxLat;
		            bounds.maxLon = receivedBounds.maxLon;
		            data.scale = received.scale;
		            data.offset = received.offset;
		            // grid origin and steps as WindCloudOverlay reads them (longitude + windDirection * row, minLat + windSpeed * column)
		            data.latitude = received.latitude;
		            data.longitude = received.longitude;
		            data.windSpeed = received.windSpeed;
		            data.windDirection = received.windDirection;
		            // allocate the value grids on first use
		            if (data.valuesU == null) {
		                // Grids hold sizeX * sizeY cells, e.g. 20 by 30 gives 600. The next-value
		                // grids start filled with 9.9999E24F, and only types 10 and 11 get V
		                // grids. Allocation happens only while valuesU is null, so later
		                // broadcasts reuse the existing grids.
		                int count = data.sizeX * data.sizeY;
		                data.valuesU = new float[count];
		                data.nextValuesU = new float[count];
		                Arrays.fill(data.nextValuesU, 9.9999E24F);
		                if (data.dataType == 10 || data.dataType == 11) {
		                    int countV = data.sizeX * data.sizeY;
		                    data.valuesV = new float[countV];
		                    data.nextValuesV = new float[countV];
		                    Arrays.fill(data.nextValuesV, 9.9999E24F);
		                }
		            }
		            if (manager.currentData!=null)  {
		                // A grid with zero rows or columns is reported with a toast, and no time
		                // stamps are rebuilt.
		                if (manager.currentData.sizeX != 0 && manager.currentData.sizeY != 0) {
		                    if (manager.timeLabels !=null) {
		                        manager.timeLabels.clear(); 
		                    } else {
		                        manager.timeLabels = new ArrayList<>();
		                    }
		                    manager.timeStamps.clear();
		                    // Time stamps come from the times list when it has entries. Otherwise
		                    // they step from modifiedTime to creationTime by duration, e.g. 0 to
		                    // 7200000 with 3600000 gives 0, 3600000 and 7200000. Equal times give
		                    // one stamp. duration must be positive for the stepping loop to end.
		                    if (manager.currentData.times.size() > 0) {
		                        for (Date d : (ArrayList<Date>) manager.currentData.times) {
		                            long ts = d.getTime();
		                            manager.timeStamps.add(ts);
		                            manager.timeLabels.add(manager.timeFormat.format(d));
		                        }
		                    } else if (manager.currentData.modifiedTime != manager.currentData.creationTime) {
		                        for (long ts = manager.currentData.modifiedTime; ts <= manager.currentData.creationTime; ts += manager.currentData.duration) {
		                            manager.timeStamps.add(ts);
		                            manager.timeLabels.add(manager.timeFormat.format(new Date(ts)));
		                        }
		                    } else {
		                        long ts = manager.currentData.modifiedTime;
		                        manager.timeStamps.add(ts);
		                        manager.timeLabels.add(manager.timeFormat.format(new Date(ts)));
		                    }
		                    if (manager.cloudActive) {
			                    manager.lastTime = manager.currentData.baseTime;
		                    }
		                    AFTrack.refreshMapView();
		                    // The map is refreshed for every type, but only types 10, 11, 12 and
		                    // 15 go on to notify the step listener.
		                    switch(manager.currentData.dataType){case 10: case 11: case  12: case 15:break; default: return;}
		                    if (manager.stepListener != null)  {
		                        // The action suffix tells the listener whether the cloud overlay
		                        // is active.
		                        if (manager.cloudActive) {
		                            manager.stepListener.sendSensorValue(manager.lastTime, intentName+".update.step");
		                        } else {
		                            manager.stepListener.sendSensorValue(manager.lastTime, intentName+".update");
		                        }
		                    }
		                } else {
		                    Toast.makeText(manager.context, "Invalide Grib data", Toast.LENGTH_LONG).show();
		                }
		            }
		        }
		    } else {
		        intentName = "de.sampledev.aftrack.overlay.grib.data.update";
		        // Update broadcasts need a dataType; a missing dataTime counts as 0. Values come
		        // either inline as dataArray or from the file named in dataFile.
		        if (intent.getAction().equals(intentName) && intent.hasExtra("dataType")) {
		            int type = intent.getIntExtra("dataType", -1);
		            long time = intent.getLongExtra("dataTime", 0);
		            if (intent.hasExtra("dataArray")) {
		                float[] dataArray = intent.getFloatArrayExtra("dataArray");
		                manager.onGribData(type, time, dataArray);
		            } else if (intent.hasExtra("dataFile")) {
		                String fileName = intent.getStringExtra("dataFile");
		                int arraySize = intent.getIntExtra("dataArraySize", 0);
		                if (arraySize > 0) {
		                    try {
		                        FileChannel channel = new RandomAccessFile(fileName, "r").getChannel();
		                        try {
		                            // Each float takes 4 bytes, so a 400-byte file holds at most
		                            // 100 values; a larger arraySize skips the file. The buffer
		                            // uses the ByteBuffer default big-endian order, and the
		                            // finally block closes the channel when the read is skipped.
		                            if (arraySize <= channel.size() / 4) {
		                                float[] dataArray = new float[arraySize];
		                                ByteBuffer buffer = ByteBuffer.allocate(4 * arraySize);
		                                buffer.clear();
		                                channel.read(buffer);
		                                buffer.rewind();
		                                buffer.asFloatBuffer().get(dataArray);
		                                channel.close();
		                                manager.onGribData(type, time, dataArray);
		                            }
		                        } finally {
		                            if (channel.isOpen()) {
		                                channel.close();
		                            }
		                        }
		                    } catch (IOException e) {
		                        System.err.println(e.getMessage());
		                    }
		                }
		            }
		        }
		    }
			// This return keeps the default branch from falling through into case 0.
			return;
		case 0:
            String cloudString = intent.getStringExtra("Cloud_Data");
			// Empty replies and replies containing "404:" or "Exception:" are ignored, and in that
			// case no refresh timer is started.
			if (cloudString.length() != 0 && !cloudString.contains("404:") && !cloudString.contains("Exception:")) {
				try {
					JSONArray array = new JSONArray(cloudString);
					for (int i = 0; i < array.length(); i++) {
						TrackPoint2 position = new TrackPoint2();
						JSONObject json = array.getJSONObject(i);
						// The id comes from u_id or else id; the name comes from username or else
						// name, falling back to the id.
						position.notes = json.has("u_id") ? json.optString("u_id", "none") : json.optString("id", "none");
						position.name = json.has("username") ? json.optString("username", position.notes) : json.optString("name", position.notes);
						// entries without a position are skipped
						if (!json.has("lat")) {
							continue;
						}
						// the cloud cache keeps the latitude in longitude and the longitude in latitude
						// (WindCloudOverlay and WindDataManager.updateCloud read them so)
						position.longitude = json.getDouble("lat");
						position.latitude = json.getDouble("lon");
						new GeoPoint(position.longitude, position.latitude);
						// The time field is in seconds and is stored in milliseconds, e.g. 1700
						// becomes 1700000.
						position.timestamp = json.getLong("time") * 1000L;
						// twd, tws, cog and sog go into distance, speed, accuracy and heading,
						// each 0 when absent.
						position.distance = json.optDouble("twd", 0.0);
						position.speed = json.optDouble("tws", 0.0);
						position.accuracy = json.optDouble("cog", 0.0);
						position.heading = json.optDouble("sog", 0.0);
						// Color.parseColor throws on a malformed string, so such entries fall back
						// to the default color.
						try {
							position.pointIndex = Color.parseColor(json.optString("color", "#880000ff"));
						} catch (Exception e) {
							position.pointIndex = Color.parseColor("#880000ff");
						}
						WindDataManager.updateCloud(position);
					}
				} catch (JSONException e) {
					// A parse error logs the whole reply; positions handed over before the failing
					// entry stay in the cloud.
					Log2.info("WindDataManager", "Cloud Result: ".concat(cloudString));
					e.printStackTrace();
				}
				// The timer is created only once: its PeriodicTask first runs after 5 seconds and
				// then every 60 seconds.
				if (manager.refreshTimer == null) {
					manager.refreshTimer=new Timer();
					manager.refreshTimer.schedule(new PeriodicTask(2, this), 5000, 60000);
				}
			}
		}
	}
}
