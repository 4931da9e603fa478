package com.melnovex.HdOv3;

/**
 * Receives each accelerometer change from AccelerometerManager.
 */
public interface AccelerometerListener {
    /**
     * The values are the sensor's values[0], values[1] and values[2], in that order and unchanged.
     */
    void onAccelerationChanged(float x, float y, float z);
}
