package com.iristick.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import java.util.List;

/**
 * Stand-in for a headset camera of the SDK: it makes requests and sessions, and reports its close
 * on the handler it was opened with.
 */
public class CameraDevice {
    private final String mId;
    private final Listener mListener;
    private final Handler mHandler;
    private volatile CaptureSession mSession;

    public interface Listener {
        void onOpened(CameraDevice cameraDevice);

        void onClosed(CameraDevice cameraDevice);

        void onError(CameraDevice cameraDevice, int error);

        void onDisconnected(CameraDevice cameraDevice);
    }

    public CameraDevice(String id, Listener listener, Handler handler) {
        mId = id;
        mListener = listener;
        mHandler = handler;
    }

    public String getId() {
        return mId;
    }

    public CaptureRequest.Builder createCaptureRequest(int template) {
        return new CaptureRequest.Builder();
    }

    /** Reports onConfigured on the handler, or at once when no handler is given. */
    public void createCaptureSession(List<Surface> outputs, CaptureSession.Listener listener, Handler handler) {
        CaptureSession session = new CaptureSession(outputs);
        mSession = session;
        if (handler == null) {
            listener.onConfigured(session);
        } else {
            handler.post(() -> listener.onConfigured(session));
        }
    }

    /** The session made last, whose requests a test reads. */
    public CaptureSession getSession() {
        return mSession;
    }

    public void close() {
        mHandler.post(() -> mListener.onClosed(this));
    }
}
