// Stand-in for the chart SDK's NMSCompass (com.brinotor.android.nms.core), outside code that is not available:
// reports the device heading from the rotation vector sensor.
package com.brinotor.android.nms.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class NMSCompass implements SensorEventListener {

    public interface CompassInterface {
        /**
         * @param azimuth heading in radians, -pi to pi, as SensorManager.getOrientation gives it
         * @param angle the same heading in degrees, 0 to 360
         */
        void onAzimuthChanged(float azimuth, float angle);
    }

    private final SensorManager sensorManager;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private CompassInterface listener;

    public NMSCompass(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void registListener(CompassInterface listener) {
        this.listener = listener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregisterListener() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        float azimuth = orientation[0];
        float angle = (float) ((Math.toDegrees(azimuth) + 360.0) % 360.0);
        CompassInterface l = listener;
        if (l != null) {
            l.onAzimuthChanged(azimuth, angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
