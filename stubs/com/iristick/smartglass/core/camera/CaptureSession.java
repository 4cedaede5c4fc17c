package com.iristick.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a capture session of the SDK. It keeps the repeating request and the one-shot
 * requests, and reports a capture's start and completion on the handler given; it writes no
 * frame to the target surfaces.
 */
public class CaptureSession {
    private final List<Surface> mOutputs;
    private final List<CaptureRequest> mCaptures = new ArrayList<>();
    private volatile CaptureRequest mRepeatingRequest;

    public interface Listener {
        void onConfigured(CaptureSession captureSession);

        void onConfigureFailed(CaptureSession captureSession, int errorCode);

        void onActive(CaptureSession captureSession);

        void onClosed(CaptureSession captureSession);

        void onReady(CaptureSession captureSession);

        void onCaptureQueueEmpty(CaptureSession captureSession);
    }

    CaptureSession(List<Surface> outputs) {
        mOutputs = new ArrayList<>(outputs);
    }

    /**
     * The listener and handler are ignored in this stub, so a repeating request never reports a
     * capture, unlike the SDK, which calls the listener for each capture the request repeats.
     */
    public void setRepeatingRequest(CaptureRequest request, CaptureListener2 listener, Handler handler) {
        checkTargets(request);
        mRepeatingRequest = request;
    }

    public void capture(CaptureRequest request, CaptureListener2 listener, Handler handler) {
        checkTargets(request);
        synchronized (mCaptures) {
            mCaptures.add(request);
        }
        handler.post(() -> {
            listener.onCaptureStarted(this, request, System.nanoTime());
            listener.onCaptureCompleted(this, request, new CaptureResult());
        });
    }

    private void checkTargets(CaptureRequest request) {
        if (!mOutputs.containsAll(request.getTargets())) {
            throw new IllegalArgumentException("a request targets a surface outside the session");
        }
    }

    public CaptureRequest getRepeatingRequest() {
        return mRepeatingRequest;
    }

    public List<CaptureRequest> getCaptures() {
        synchronized (mCaptures) {
            return new ArrayList<>(mCaptures);
        }
    }
}
