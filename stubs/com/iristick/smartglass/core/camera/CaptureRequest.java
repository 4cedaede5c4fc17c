/*
 * build copies the builder's values and targets, and getTargets returns a new list, so later
 * changes to either leave a built request unchanged.
 */
package com.iristick.smartglass.core.camera;

import android.graphics.Point;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a capture request of the SDK: its settings by key and its target surfaces.
 */
public class CaptureRequest {
    public static final Key<Float> SCALER_ZOOM = new Key<>("SCALER_ZOOM");
    public static final Key<Point> SCALER_OFFSET = new Key<>("SCALER_OFFSET");
    public static final Key<Integer> CONTROL_AF_MODE = new Key<>("CONTROL_AF_MODE");
    public static final Key<Integer> CONTROL_AF_TRIGGER = new Key<>("CONTROL_AF_TRIGGER");

    private final Map<Key<?>, Object> mValues;
    private final List<Surface> mTargets;

    /** A request key: named like a characteristics key, of its own type. */
    public static class Key<T> extends CameraCharacteristics.Key<T> {
        Key(String name) {
            super(name);
        }
    }

    public static class Builder {
        private final Map<Key<?>, Object> mValues = new HashMap<>();
        private final List<Surface> mTargets = new ArrayList<>();

        public void addTarget(Surface surface) {
            mTargets.add(surface);
        }

        public <T> void set(Key<T> key, T value) {
            mValues.put(key, value);
        }

        public CaptureRequest build() {
            return new CaptureRequest(this);
        }
    }

    private CaptureRequest(Builder builder) {
        mValues = new HashMap<>(builder.mValues);
        mTargets = new ArrayList<>(builder.mTargets);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }

    public List<Surface> getTargets() {
        return new ArrayList<>(mTargets);
    }
}
