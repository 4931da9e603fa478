/*
 * Keeps all its state in static fields, so at most one listener receives readings at a time.
 * getAccelerometer refreshes the shared SensorManager from AppDelegate's context on every call.
 * startListening stores the listener and registers one shared SensorEventListener at game rate,
 * and each reading is passed on as values 0, 1 and 2. stopListening clears the flag and
 * unregisters.
 */
package com.melnovex.HdOv3;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the accelerometer's changes to one AccelerometerListener while it listens.
 */
public class AccelerometerManager {
    private static SensorManager sensorManager;
    private static AccelerometerListener listener;
    private static boolean running = false;

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // The listener field is read on each event; startListening sets it before registering,
            // so it is in place when the first event arrives.
            listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private static Sensor getAccelerometer() {
        // Assigning the field here is what lets stopListening unregister later; isSupported also
        // sets it.
        sensorManager = (SensorManager) AppDelegate.getContext().getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static boolean isSupported() {
        return getAccelerometer() != null;
    }

    public static boolean isListening() {
        return running;
    }

    public static void startListening(AccelerometerListener accelerometerListener) {
        listener = accelerometerListener;
        Sensor sensor = getAccelerometer();
        // running is true only if a sensor exists and registration succeeded; with no sensor,
        // registerListener is not called at all.
        running = sensor != null
                && sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stopListening() {
        running = false;
        // Before any call to getAccelerometer the manager is null, so stopping first does nothing.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }
}
