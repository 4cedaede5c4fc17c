package com.iristick.smartglass.core;

import android.graphics.Point;
import android.os.Handler;

import com.iristick.smartglass.core.camera.CameraCharacteristics;
import com.iristick.smartglass.core.camera.CameraDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the headset SDK's Headset, a device that can't be had here. It has two cameras:
 * "0" with AF mode 0x10000000, a maximum zoom and a maximum offset, "1" without them. An open is
 * reported on the handler given, as opened or, after failNextOpen, as an error.
 */
public class Headset {
    private final Map<String, CameraCharacteristics> mCameras = new LinkedHashMap<>();
    private volatile CameraDevice mOpenedCamera;
    private volatile int mOpenError;

    public Headset() {
        mCameras.put("0", camera(new int[]{0, 1, 0x10000000}, 4f, new Point(320, 180),
                new Point(2592, 1944), new Point(1920, 1080), new Point(1280, 720), new Point(640, 480)));
        mCameras.put("1", camera(new int[]{0}, null, null, new Point(1280, 720), new Point(640, 480)));
    }

    private static CameraCharacteristics camera(int[] afModes, Float maxZoom, Point maxOffset, Point... sizes) {
        CameraCharacteristics characteristics = new CameraCharacteristics();
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new CameraCharacteristics.StreamConfigurationMap(sizes));
        characteristics.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        characteristics.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        characteristics.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        characteristics.set(CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE, 10f);
        characteristics.set(CameraCharacteristics.SCALER_MAX_ZOOM, maxZoom);
        characteristics.set(CameraCharacteristics.SCALER_MAX_OFFSET, maxOffset);
        characteristics.set(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME, 100_000_000L);
        characteristics.set(CameraCharacteristics.SENSOR_MAX_FRAME_DURATION, 66_666_666L);
        characteristics.set(CameraCharacteristics.SENSOR_MAX_GAIN, 16f);
        characteristics.set(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME, 10_000L);
        return characteristics;
    }

    public String[] getCameraIdList() {
        return mCameras.keySet().toArray(new String[0]);
    }

    public CameraCharacteristics getCameraCharacteristics(String cameraId) {
        return mCameras.get(cameraId);
    }

    public void openCamera(String cameraId, CameraDevice.Listener listener, Handler handler) {
        CameraDevice camera = new CameraDevice(cameraId, listener, handler);
        mOpenedCamera = camera;
        int error = mOpenError;
        mOpenError = 0;
        handler.post(() -> {
            if (error != 0) {
                listener.onError(camera, error);
            } else {
                listener.onOpened(camera);
            }
        });
    }

    /** A test's own call: the next open reports onError with this error instead of onOpened. */
    public void failNextOpen(int error) {
        mOpenError = error;
    }

    /** The camera opened last, whose session a test reads. */
    public CameraDevice getOpenedCamera() {
        return mOpenedCamera;
    }
}
