/*
 * Unit tests for IristickCamera run under Robolectric against this project's Headset and camera
 * classes. They cover opening, switching and closing cameras, the repeating preview request,
 * stills from the camera and from the freeze frame, their errors and sizes, waiting on progress,
 * and the characteristics dump. Callbacks that the headset posts to the camera's handler run only
 * when idle() drains the loopers, so asserts on their effects come after idle(). The JPEG the
 * camera would write into the ImageReader is fed in through deliver(). setUp gives each test a new
 * headset and camera, and tearDown disconnects the headset.
 */
package com.beldanix.onsight.iristick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Looper;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.camera.CameraDevice;
import com.iristick.smartglass.core.camera.CaptureRequest;
import com.iristick.smartglass.core.camera.CaptureSession;
import com.iristick.smartglass.support.app.IristickApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IristickCameraTest {
    /**
     * The AF mode that camera "0" lists last in Headset. Camera "1" lists only 0.
     */
    private static final int AF_MODE = 0x10000000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AndroidRenderer renderer = IristickCaptureManager.getAndroidRenderer();
    private Headset headset;
    private IristickCamera camera;

    @Before
    public void setUp() {
        headset = IristickApp.connectHeadset();
        // Gives the phone camera's orientation a non-zero value, so a test can tell the headset
        // viewfinder's 0 apart from the 90 restored on close.
        AndroidCaptureManager.setCameraPreviewOrientation(90);
        camera = new IristickCamera();
    }

    @After
    public void tearDown() {
        IristickApp.disconnectHeadset();
    }

    /** Runs every looper, the camera thread's among them, until it has nothing left to do. */
    private static void idle() {
        // Drains every looper, including the one behind the camera's handler, so posted opens,
        // session configurations and closes have run when this returns.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Sets a texture, opens and idles, so onOpened and onConfigured have run. It returns the
     * session of the device opened last, where the preview and the capture requests are recorded.
     */
    private CaptureSession open(String cameraId) {
        camera.setSurfaceTexture(new SurfaceTexture(0));
        assertTrue(camera.openCamera(cameraId));
        idle();
        return headset.getOpenedCamera().getSession();
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * A blank bitmap compressed to JPEG. Only its width and height matter to the tests.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Hands the reader's listener a camera JPEG, as Robolectric's ImageReader carries none. */
    private Image deliver(byte[] jpeg) {
        ImageReader reader = mock(ImageReader.class);
        Image image = mock(Image.class);
        Image.Plane plane = mock(Image.Plane.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg));
        camera.new IristickStillImageListener().onImageAvailable(reader);
        return image;
    }

    private static void assertImageSize(String path, int width, int height) {
        // decodeFile gives null for a file that was not written, so a missing still fails here
        // with a NullPointerException rather than a size mismatch.
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
    }

    @Test
    public void openStartsTheRendererAndCloseRestoresTheOrientation() {
        // Ids come in Headset's insertion order. Before any open, the current id is an empty
        // string.
        assertArrayEquals(new String[]{"0", "1"}, camera.getCameraIds());
        assertEquals("", camera.getCurentCameraId());
        camera.setSurfaceTexture(new SurfaceTexture(0));
        assertTrue(camera.openCamera());
        idle();
        assertTrue(renderer.isCameraStarted());
        // The viewfinder orientation is 0 while the headset camera runs, and the phone camera's 90
        // is expected back after close.
        assertEquals(0, renderer.getViewfinderOrientation());
        assertEquals("0", camera.getCurentCameraId());

        camera.closeCamera();
        idle();
        assertFalse(renderer.isCameraStarted());
        assertEquals(90, renderer.getViewfinderOrientation());
        assertEquals("", camera.getCurentCameraId());
    }

    @Test
    public void withoutHeadsetNothingOpensAndReopenTakesTheLastCamera() {
        // With no headset, openCamera returns false and getCameraIds returns null.
        IristickApp.disconnectHeadset();
        assertFalse(camera.openCamera());
        assertNull(camera.getCameraIds());
        assertEquals("", camera.getCurentCameraId());

        // Reconnecting gives a new Headset object, so the field is replaced for open() to read the
        // right one.
        headset = IristickApp.connectHeadset();
        open("1");
        camera.closeCamera();
        idle();
        // openCamera() without an id reopens camera "1", the one opened last, not camera "0".
        assertTrue(camera.openCamera());
        idle();
        assertEquals("1", camera.getCurentCameraId());
        assertTrue(renderer.isCameraStarted());
    }

    @Test
    public void switchByIdClosesTheOldCameraAndFallsBackToCameraZero() {
        open("0");
        CameraDevice first = headset.getOpenedCamera();
        assertTrue(camera.openCamera("1"));
        idle();
        CameraDevice second = headset.getOpenedCamera();
        assertEquals("1", second.getId());
        assertEquals("1", camera.getCurentCameraId());

        // Asking again for the open camera's id keeps the same device: no new open takes place.
        assertTrue(camera.openCamera("1"));
        idle();
        assertSame(second, headset.getOpenedCamera());

        // A late close of the replaced camera changes nothing.
        first.close();
        idle();
        assertTrue(renderer.isCameraStarted());
        assertEquals("1", camera.getCurentCameraId());

        // An unknown id still returns true. The camera logs "camera 7 not found" and opens camera
        // "0" instead.
        assertTrue(camera.openCamera("7"));
        idle();
        assertEquals("0", camera.getCurentCameraId());
        assertTrue(ShadowLog.getLogsForTag(IristickCamera.TAG).stream().anyMatch(log -> log.msg.contains("camera 7 not found")));

        // A failed open leaves nothing open, so the same id opens on a retry.
        camera.closeCamera();
        idle();
        // The next open reports onError(4) instead of onOpened. openCamera has only requested the
        // open, so it still returns true, and the error leaves the current id empty.
        headset.failNextOpen(4);
        assertTrue(camera.openCamera("1"));
        idle();
        CameraDevice failed = headset.getOpenedCamera();
        assertEquals("", camera.getCurentCameraId());
        // The same id is opened afresh on a new device, because the failed one does not count as
        // open.
        assertTrue(camera.openCamera("1"));
        idle();
        assertNotSame(failed, headset.getOpenedCamera());
        assertEquals("1", camera.getCurentCameraId());

    }

    @Test
    public void previewRepeatsOnThePreviewSurfaceWithTheCamerasAfMode() {
        assertTrue(camera.openCamera("0"));
        idle();
        // The texture is replaced while the camera is open, and the repeating request is still
        // expected to have a single target.
        camera.setSurfaceTexture(new SurfaceTexture(0));
        CaptureRequest preview = headset.getOpenedCamera().getSession().getRepeatingRequest();
        assertEquals(AF_MODE, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(1f, preview.get(CaptureRequest.SCALER_ZOOM), 0f);
        assertEquals(1, preview.getTargets().size());

        assertTrue(camera.openCamera("1"));
        idle();
        preview = headset.getOpenedCamera().getSession().getRepeatingRequest();
        // Camera "1" lists only AF mode 0, so its preview uses 0.
        assertEquals(0, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void cameraStillIsCroppedScaledAndSaved() {
        CaptureSession session = open("0");
        String file = path("still.jpg");
        assertTrue(camera.captureStillImage(file, 90));
        // State 1 (request sent) holds at once, before any callback runs.
        assertEquals(1, camera.getStillImageProgress(1));
        CaptureRequest still = session.getCaptures().get(0);
        assertEquals(1, (int) still.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The still goes to other targets than the preview, which the JPEG delivery below stands
        // in for.
        assertNotEquals(session.getRepeatingRequest().getTargets(), still.getTargets());
        // The shutter count is read after idle(), so it counts a sound played from a posted
        // callback too.
        idle();
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        Image image = deliver(jpeg(1920, 1080));
        assertEquals(0, camera.getStillImageProgress(1));
        // This matches StillImageContext.createBitmap with a 4:3 aspect, zoom 1 and a 720
        // maxHeight. 16:9 against 4:3 differs by more than 0.1, so the image is cropped to
        // min(1920, 1080*4/3) = 1440 by min(1080, 1920*3/4) = 1080, starting at x 240. Since 1080
        // is above 720, it is then scaled to (int)(4/3*720) = 960 by 720.
        assertImageSize(file, 960, 720);
        verify(image).close();
    }

    @Test
    public void stillErrors() {
        String file = path("still.jpg");
        // With no camera open, the capture fails with error 1 and state 1000.
        assertFalse(camera.captureStillImage(file, 90));
        assertEquals(1, camera.getStillImageError());
        assertEquals(1000, camera.getStillImageProgress(1));

        open("0");
        // A null filename gives error 3. A second capture while the first is still at state 1
        // gives error 3 as well.
        assertFalse(camera.captureStillImage(null, 90));
        assertEquals(3, camera.getStillImageError());
        assertTrue(camera.captureStillImage(file, 90));
        assertFalse(camera.captureStillImage(file, 90));
        assertEquals(3, camera.getStillImageError());

        // A failed capture sets error 1 and ends the pending still, so the capture after it can
        // start. The arguments are all null.
        camera.new IristickCaptureListener2().onCaptureFailed(null, null, null);
        assertEquals(1, camera.getStillImageError());
        assertEquals(1000, camera.getStillImageProgress(1));

        // The folder does not exist, so writing the file throws, the save returns false, and the
        // error is 2 with state 1000.
        assertTrue(camera.captureStillImage(path("missing/still.jpg"), 90));
        deliver(jpeg(1920, 1080));
        assertEquals(2, camera.getStillImageError());
        assertEquals(1000, camera.getStillImageProgress(1));

        camera.setFreeze(true);
        // A freeze still is saved before captureStillImage returns. The call still returns true,
        // but the error and state are already set to the save failure.
        assertTrue(camera.captureStillImage(path("missing/still.jpg"), 90));
        assertEquals(2, camera.getStillImageError());
        assertEquals(1000, camera.getStillImageProgress(1));
    }

    @Test
    public void freezeStillIsCroppedToTheAspectAndScaledToTheHeight() {
        open("0");
        String file = path("freeze.jpg");
        camera.setFreeze(true);
        camera.setStillImageAspectRatio(4f / 3f);
        camera.setStillImageResolution(480);
        assertTrue(camera.captureStillImage(file, 90));
        // State 0 right after the call: the freeze still needs no capture callback.
        assertEquals(0, camera.getStillImageProgress(1));
        // Whatever the snapshot size, cropping to 4:3 and limiting the height to 480 gives
        // (int)(4/3*480) = 640 by 480.
        assertImageSize(file, 640, 480);
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void stillResolutions() {
        // The height is truncated, 719.9 to 719. With no camera open, the width is 0 and there are
        // no sizes to list.
        camera.setStillImageResolution(719.9f);
        assertEquals(0, camera.getCurrentStillImageResolution().Width);
        assertEquals(719, camera.getCurrentStillImageResolution().Height);
        assertNull(camera.getStillImageResolution(0));

        open("0");
        // Index 1 is the second of camera "0"'s four sizes. Index 4 is past the end.
        AndroidCaptureManager.Resolution resolution = camera.getStillImageResolution(1);
        assertEquals(1920, resolution.Width);
        assertEquals(1080, resolution.Height);
        assertNull(camera.getStillImageResolution(4));
    }

    @Test
    public void progressReturnsWhenTheStateChanges() throws InterruptedException {
        // -1 matches no state, so it shows whether the poller returned at all.
        AtomicInteger state = new AtomicInteger(-1);
        Thread poller = new Thread(() -> state.set(camera.getStillImageProgress(60_000)));
        long start = System.nanoTime();
        poller.start();
        // Busy-waits until the poller sits in its timed wait, so the state change below happens
        // while it is waiting.
        while (poller.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        // A null filename fails at once and sets state 1000, which should wake the waiter.
        camera.captureStillImage(null, 90);
        poller.join(10_000);
        assertEquals(1000, state.get());
        // Returning well under the 60 second limit shows the wait ended on the state change, not
        // on the timeout.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    public void dumpCharacteristicsLogsTheCameraOrOneError() {
        IristickCamera.dumpCharacteristics("0");
        List<String> lines = ShadowLog.getLogsForTag(IristickCamera.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
        // Sizes are logged as WxH and AF modes on lines indented by four spaces. The zoom is
        // logged with its key name.
        assertTrue(lines.contains("1920x1080"));
        assertTrue(lines.contains("    " + AF_MODE));
        assertTrue(lines.contains("SCALER_MAX_ZOOM: 4.0"));

        ShadowLog.clear();
        IristickCamera.dumpCharacteristics("7");
        lines = ShadowLog.getLogsForTag(IristickCamera.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
        // Camera "7" has no characteristics, so the dump ends with this single error line.
        assertEquals(".dumpCharacteristics: Error getting camera characteristics", lines.get(lines.size() - 1));
    }
}
