package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaActionSound;

import com.beldanix.onsight.supportclasses.CLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The state of a still capture, and the monitor that pollers wait on: setState wakes them all.
 * States: 0 done or idle, 1 request sent, 2 request prepared, 4 freeze frame taken, 5 image
 * received, 6 saving, 1000 failed with lastError set.
 */
public class StillImageContext {
    private static final MediaActionSound sShutterSound = new MediaActionSound();

    public int lastError = 0;
    public String filename;
    public int jpegQuality;
    public int maxHeight = 720;
    private float mAspect = 4f / 3f;
    private int mState = 0;

    public synchronized void setState(int state) {
        mState = state;
        notifyAll();
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void reset() {
        lastError = 0;
        mState = 0;
    }

    public synchronized boolean inProgress() {
        return mState != 0 && mState != 1000;
    }

    public void setOutputAspect(float aspect) {
        mAspect = aspect;
    }

    public float getAspect() {
        return mAspect;
    }

    /**
     * Turns the camera's JPEG into the still: cropped to the output aspect (and to the zoom and
     * offset, when given), scaled down to maxHeight and saved. States 6 then 0, or error 2 and
     * 1000 when it can't be saved.
     */
    public synchronized void createBitmap(byte[] jpeg, Point offset, float zoom) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        float bitmapAspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        if (Math.abs(bitmapAspect - mAspect) >= 0.1f || zoom != 1f || offset != null) {
            bitmap = createCroppedBitmap(bitmap, mAspect, zoom, offset);
        }
        if (bitmap.getHeight() > maxHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (mAspect * maxHeight), maxHeight, true);
        }

        setState(6);
        if (saveBitmapToJpeg(bitmap, filename, jpegQuality)) {
            setState(0);
        } else {
            lastError = 2;
            setState(1000);
        }
    }

    /**
     * The largest centred part of the bitmap with the given aspect, made smaller by the zoom and
     * moved by the offset in pixels, kept inside the bitmap.
     */
    public static Bitmap createCroppedBitmap(Bitmap bitmap, float aspect, float zoom, Point offset) {
        int width = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight() * aspect) / zoom);
        int height = (int) (Math.min(bitmap.getHeight(), bitmap.getWidth() / aspect) / zoom);
        int x = (bitmap.getWidth() - width) / 2 + (offset != null ? offset.x : 0);
        int y = (bitmap.getHeight() - height) / 2 + (offset != null ? offset.y : 0);
        x = Math.max(0, Math.min(x, bitmap.getWidth() - width));
        y = Math.max(0, Math.min(y, bitmap.getHeight() - height));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    public static boolean saveBitmapToJpeg(Bitmap bitmap, String filename, int quality) {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            CLogger.Error(String.format("saveBitmapToJpeg: can't write %s: %s", filename, e));
            return false;
        }
    }

    public static void playShutterSound() {
        sShutterSound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
