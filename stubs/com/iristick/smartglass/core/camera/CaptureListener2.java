/*
 * Only declares the capture callbacks, with no behaviour of its own.
 */
package com.iristick.smartglass.core.camera;

import android.view.Surface;

/**
 * Stand-in for the SDK's capture listener, which a capture reports to.
 */
public abstract class CaptureListener2 {
    public abstract void onCaptureStarted(CaptureSession captureSession, CaptureRequest captureRequest, long timestamp);

    public abstract void onCaptureCompleted(CaptureSession captureSession, CaptureRequest captureRequest, CaptureResult captureResult);

    public abstract void onCaptureFailed(CaptureSession captureSession, CaptureRequest captureRequest, CaptureFailure captureFailure);

    public abstract void onCaptureBufferLost(CaptureSession captureSession, CaptureRequest captureRequest, Surface target, long frameNumber);

    public abstract void onPostProcessCompleted(CaptureSession captureSession, CaptureRequest captureRequest, CaptureResult captureResult);

    public abstract void onCaptureSequenceCompleted(CaptureSession captureSession, int sequenceId, long lastFrameNumber);

    public abstract void onCaptureSequenceAborted(CaptureSession captureSession, int sequenceId);
}
