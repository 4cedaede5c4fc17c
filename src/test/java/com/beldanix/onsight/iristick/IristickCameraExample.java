/*
 * Drives IristickCamera through one whole session and prints what it reports instead of asserting
 * anything. The steps are: open, list the camera ids and still sizes, switch cameras, take a still
 * from the freeze frame and one from the camera, dump the characteristics, and close. No looper is
 * idled here. Each step whose result arrives through the camera's callbacks is followed by a poll
 * through waitFor, so those callbacks have time to run before the next print.
 */
package com.beldanix.onsight.iristick;

import android.graphics.SurfaceTexture;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.support.app.IristickApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The start of IristickCamera: what the app's capture code does with it, against the stand-in
 * headset and renderer. Run: mvn -q test -Dtest=IristickCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class IristickCameraExample {
    /**
     * The renderer object the camera reports to. waitForPreview and the final close wait on its
     * started flag.
     */
    private final AndroidRenderer renderer = IristickCaptureManager.getAndroidRenderer();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, so about 5 seconds. On timeout it returns without
        // any error, and the prints that follow show whatever state was reached.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Waits for the camera opened last to have its session and the renderer to have started. */
    private void waitForPreview(Headset headset) throws InterruptedException {
        // getOpenedCamera is the device opened last, so after a switch this waits for the new
        // camera's session rather than the old one's.
        waitFor(() -> headset.getOpenedCamera().getSession() != null && renderer.isCameraStarted());
    }

    @Test
    public void run() throws InterruptedException {
        // Sends Android log output, the camera's own log lines among them, to the console next to
        // the prints.
        ShadowLog.stream = System.out;
        Headset headset = IristickApp.connectHeadset();
        IristickCamera camera = new IristickCamera();
        // The camera gets a surface texture before openCamera, as every open in the tests also
        // does.
        camera.setSurfaceTexture(new SurfaceTexture(0));
        System.out.println("openCamera: " + camera.openCamera());
        waitForPreview(headset);

        System.out.println("camera ids: " + Arrays.toString(camera.getCameraIds()));
        System.out.println("current camera: " + camera.getCurentCameraId());
        AndroidCaptureManager.Resolution resolution;
        // Stops at the first index that returns null. For camera 0, whose headset lists four
        // sizes, the tests expect indices 0 to 3 and null at 4.
        for (int i = 0; (resolution = camera.getStillImageResolution(i)) != null; i++) {
            System.out.println("still resolution " + i + ": " + resolution.Width + "x" + resolution.Height);
        }

        // Switches to camera 1 and then back to camera 0, printing the current id after each
        // preview has started.
        for (String cameraId : new String[]{"1", "0"}) {
            System.out.println("openCamera(" + cameraId + "): " + camera.openCamera(cameraId));
            waitForPreview(headset);
            System.out.println("current camera: " + camera.getCurentCameraId());
        }

        // The still height becomes 480 and the aspect 4:3, so the freeze still is expected as
        // 640x480, as in the freeze test.
        camera.setStillImageResolution(480);
        camera.setStillImageAspectRatio(4f / 3f);
        File folder = new File("target/example");
        folder.mkdirs();
        File freezeFile = new File(folder, "freeze.jpg");
        camera.setFreeze(true);
        System.out.println("freeze still: " + camera.captureStillImage(freezeFile.getPath(), 90));
        int state;
        // Polls with a 100 ms limit per call until the state is 0 (saved) or 1000 (failed).
        do {
            state = camera.getStillImageProgress(100);
            System.out.println("state: " + state);
        } while (state != 0 && state != 1000);
        System.out.println("error: " + camera.getStillImageError() + ", " + freezeFile + ": " + freezeFile.length() + " bytes");

        camera.setFreeze(false);
        System.out.println("camera still: " + camera.captureStillImage(new File(folder, "camera.jpg").getPath(), 90));
        // One bounded poll only. Without a JPEG reaching the reader's listener, the camera still
        // never finishes.
        System.out.println("state: " + camera.getStillImageProgress(100) + " (the stand-in writes no frame into the reader)");

        IristickCamera.dumpCharacteristics("0");
        camera.closeCamera();
        // Waits for the renderer's started flag to drop, which comes once the close has gone
        // through the camera's callbacks.
        waitFor(() -> !renderer.isCameraStarted());
        System.out.println("closed, current camera: \"" + camera.getCurentCameraId() + "\"");
    }
}
