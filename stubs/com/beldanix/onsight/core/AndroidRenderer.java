package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the app's renderer, which draws the camera frames and is not part of this project.
 * It keeps what the camera tells it, and its freeze snapshot is a plain solid frame at the camera
 * resolution that it was given.
 */
public class AndroidRenderer {
    private volatile boolean mCameraStarted;
    private volatile int mViewfinderOrientation;
    private volatile int mCameraWidth;
    private volatile int mCameraHeight;

    public void cameraStarted() {
        mCameraStarted = true;
    }

    public void cameraStopped() {
        mCameraStarted = false;
    }

    public boolean isCameraStarted() {
        return mCameraStarted;
    }

    public void setViewfinderOrientation(int degrees) {
        mViewfinderOrientation = degrees;
    }

    public int getViewfinderOrientation() {
        return mViewfinderOrientation;
    }

    public void setCameraResolution(int width, int height, boolean rotated) {
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public Bitmap takeFreezeSnapshot(int maxHeight, float zoom) {
        Bitmap frame = Bitmap.createBitmap(mCameraWidth, mCameraHeight, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }
}
