package com.beldanix.onsight.core;

/**
 * The part of the phone camera's capture manager that the headset camera uses: the resolution
 * type and the phone camera's preview orientation, which the phone camera code sets.
 */
public class AndroidCaptureManager {
    private static int sCameraPreviewOrientation = 0;

    public static class Resolution {
        public int Width;
        public int Height;

        public Resolution(int width, int height) {
            Width = width;
            Height = height;
        }

        public float aspectRatio() {
            return (float) Width / (float) Height;
        }
    }

    /**
     * The phone camera's preview orientation in degrees.
     */
    public static int getCameraPreviewOrientation() {
        return sCameraPreviewOrientation;
    }

    public static void setCameraPreviewOrientation(int degrees) {
        sCameraPreviewOrientation = degrees;
    }
}
