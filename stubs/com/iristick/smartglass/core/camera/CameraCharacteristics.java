/*
 * Values are kept per key object in the order they were set, and getAvailableCaptureRequestKeys
 * gives the same four request keys for every camera here.
 */
package com.iristick.smartglass.core.camera;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the headset SDK's camera characteristics: the values that the stand-in headset
 * sets, by key.
 */
public class CameraCharacteristics {
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key<>("SCALER_STREAM_CONFIGURATION_MAP");
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES = new Key<>("CONTROL_AE_AVAILABLE_MODES");
    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES = new Key<>("CONTROL_AF_AVAILABLE_MODES");
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES = new Key<>("CONTROL_AWB_AVAILABLE_MODES");
    public static final Key<Float> LENS_SHORTEST_FOCUS_DISTANCE = new Key<>("LENS_SHORTEST_FOCUS_DISTANCE");
    public static final Key<Float> SCALER_MAX_ZOOM = new Key<>("SCALER_MAX_ZOOM");
    public static final Key<Point> SCALER_MAX_OFFSET = new Key<>("SCALER_MAX_OFFSET");
    public static final Key<Long> SENSOR_MAX_EXPOSURE_TIME = new Key<>("SENSOR_MAX_EXPOSURE_TIME");
    public static final Key<Long> SENSOR_MAX_FRAME_DURATION = new Key<>("SENSOR_MAX_FRAME_DURATION");
    public static final Key<Float> SENSOR_MAX_GAIN = new Key<>("SENSOR_MAX_GAIN");
    public static final Key<Long> SENSOR_MIN_EXPOSURE_TIME = new Key<>("SENSOR_MIN_EXPOSURE_TIME");

    private final Map<Key<?>, Object> mValues = new LinkedHashMap<>();

    public static class Key<T> {
        private final String mName;

        Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public static class StreamConfigurationMap {
        private final Point[] mSizes;

        public StreamConfigurationMap(Point... sizes) {
            mSizes = sizes;
        }

        public Point[] getSizes() {
            return mSizes.clone();
        }
    }

    /** Sets a value; a null value leaves the key out. */
    public <T> void set(Key<T> key, T value) {
        if (value != null) {
            mValues.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }

    public <T> T get(Key<T> key, T defaultValue) {
        T value = get(key);
        return value != null ? value : defaultValue;
    }

    public List<Key<?>> getKeys() {
        return new ArrayList<>(mValues.keySet());
    }

    public List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return Arrays.asList(CaptureRequest.SCALER_ZOOM, CaptureRequest.SCALER_OFFSET,
                CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_TRIGGER);
    }
}
