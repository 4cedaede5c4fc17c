/*
 * Drives a headset camera through the Iristick smartglass SDK, from opening it to live preview and
 * still-image capture. openCameraInternal looks up the camera id by index, reads its autofocus
 * modes and zoom and offset limits, and opens the device on a private handler thread. onOpened
 * then builds a capture session over the preview Surface and a JPEG ImageReader surface, and
 * onConfigured starts a repeating preview request. A still capture either sends a one-shot request
 * whose JPEG arrives in IristickStillImageListener, or, in freeze mode, crops, scales and saves a
 * renderer snapshot. Progress and error codes pass through a shared StillImageContext whose
 * monitor every writer and poller locks.
 */
package com.beldanix.onsight.iristick;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.camera.CameraCharacteristics;
import com.iristick.smartglass.core.camera.CameraDevice;
import com.iristick.smartglass.core.camera.CaptureFailure;
import com.iristick.smartglass.core.camera.CaptureListener2;
import com.iristick.smartglass.core.camera.CaptureRequest;
import com.iristick.smartglass.core.camera.CaptureResult;
import com.iristick.smartglass.core.camera.CaptureSession;
import com.iristick.smartglass.support.app.IristickApp;
import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.StillImageContext;
import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class IristickCamera {
    public static final String TAG = "IristickCamera";
    public static final boolean DBG = false;
    public static final boolean DUMP_CHARACTERISTICS = false;
    /**
     * mCameraIndex is -1 while no camera is open or opening; closeCamera copies it into
     * mLastCameraIndex so that openCamera() reopens the same camera, or index 0 before any close.
     */
    private final static int INVALID_CAMERA_INDEX = -1;
    private final static int DEFAULT_CAMERA_INDEX = 0;
    private final static int FRAME_WIDTH = 1280;
    private final static int FRAME_HEIGHT = 720;
    private int mCameraIndex = INVALID_CAMERA_INDEX;
    private int mLastCameraIndex = DEFAULT_CAMERA_INDEX;
    /**
     * Chosen in openCameraInternal and written into both preview and still requests; a nonzero
     * value also enables the autofocus trigger on still requests.
     */
    private int mAFMode;

    /**
     * Both handles are set and cleared only by the device and session listener callbacks, which
     * run asynchronously after open and create calls return.
     */
    private CameraDevice mIristickCameraDevice = null;
    private CaptureSession mIristickCaptureSession = null;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    /**
     * Filled in openCameraInternal from the camera characteristics, with defaults of 1 and (0,0)
     * when the camera does not report them.
     */
    private float mMaxZoom;
    /**
     * mZoom and mOffset are applied to every preview and still request; a null mOffset means no
     * offset key is set at all.
     */
    private float mZoom = 1f;
    private Point mMaxOffset;
    private Point mOffset = null;
    /**
     * Selects the freeze-frame path in captureStillImage instead of a hardware still request.
     */
    private boolean mFreeze = false;

    /**
     * Saved in onOpened and restored to the renderer in onClosed, so the viewfinder orientation
     * returns to its earlier value when the headset camera stops.
     */
    private int lastOrientation = 0;

    /**
     * The looper of this thread runs the device callbacks, the ImageReader listener and the
     * still-capture listener.
     */
    private HandlerThread mCameraThread = null;
    private Handler mCameraHandler = null;

    /**
     * Holds the filename, quality, size limits, state and last error of the current still capture;
     * its monitor is the lock for all of them.
     */
    private StillImageContext mStillImageContext = new StillImageContext();
    /**
     * Created once, on the first session, and reused by every later session.
     */
    private ImageReader         mImageReader = null;

    /**
     * The thread is started here so the handler is ready before any openCamera call passes it to
     * the SDK.
     */
    public IristickCamera() {
        mCameraThread = new HandlerThread("IristickCameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    /**
     * A new instance is passed with each still request; only the shutter sound on start and the
     * error path on failure do anything.
     */
    class IristickCaptureListener2 extends CaptureListener2 {
        @Override
        public void onCaptureStarted(CaptureSession captureSession, CaptureRequest captureRequest, long timestamp) {
            StillImageContext.playShutterSound();
        }

        @Override
        public void onCaptureCompleted(CaptureSession captureSession, CaptureRequest captureRequest, CaptureResult captureResult) {
         }

        @Override
        public void onCaptureFailed(CaptureSession captureSession, CaptureRequest captureRequest, CaptureFailure captureFailure) {
            // Error and state are written under the monitor so a poller in getStillImageProgress
            // sees both values together.
            synchronized(mStillImageContext) {
                mStillImageContext.lastError = 1;
                mStillImageContext.setState(1000);
            }
        }

        @Override
        public void onCaptureBufferLost(CaptureSession captureSession, CaptureRequest captureRequest, Surface target, long frameNumber) {
         }

        @Override
        public void onPostProcessCompleted(CaptureSession captureSession, CaptureRequest captureRequest, CaptureResult captureResult) {
         }

        @Override
        public void onCaptureSequenceCompleted(CaptureSession captureSession, int sequenceId, long lastFrameNumber) {
         }

        @Override
        public void onCaptureSequenceAborted(CaptureSession captureSession, int sequenceId) {
         }
    }

    /**
     * ImageReader listener to to deal capture a new image available.
     *
     * Note: This is called on the ImageReaders handler (i.e. Camera thread)
     */
    class IristickStillImageListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            synchronized (mStillImageContext) {
                // State 5 is set before the image is acquired, so it is reported even if no image
                // can be read.
                mStillImageContext.setState(5);
            }

            Image image = null;
            try {
                // acquireLatestImage returns the newest image and drops older ones; it throws
                // IllegalStateException when the reader's image limit is already acquired, and
                // returns null when nothing is queued.
                image = imageReader.acquireLatestImage();
            } catch (IllegalStateException e) {
                CLogger.Error(TAG, String.format("IristickStillImageListener.onImageAvailable: Exception calling acquireNextImage: %s", e.toString()));
            }
            // On no image the state stays at 5 and no error code is set.
            if (image == null) {
                return;
            }
 
            if (image.getPlanes().length > 0) {
                // A JPEG image carries its compressed bytes in the first plane; the remaining
                // bytes are copied out before the image is released.
                Image.Plane plane0 = image.getPlanes()[0];
                ByteBuffer imageBuffer0 = plane0.getBuffer();
                byte[] jpegBytes = new byte[imageBuffer0.remaining()];
                imageBuffer0.get(jpegBytes);
                synchronized (mStillImageContext) {
                    mStillImageContext.createBitmap(jpegBytes, null, 1.0f);
                }
                // Closing frees one of the reader's two image slots for the next capture.
                image.close();
            }
        }
    }




    private final CameraDevice.Listener mCameraListener = new CameraDevice.Listener() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mIristickCameraDevice = cameraDevice;
            // The index is derived from the opened device's id, so it matches the camera that
            // actually opened.
            mCameraIndex = findCameraIndex(mIristickCameraDevice.getId());
            // Does nothing until setSurfaceTexture has supplied a surface; in that case
            // setSurfaceTexture builds the session later.
            createCaptureSession();
            IristickCaptureManager.getAndroidRenderer().cameraStarted();
            // The previous preview orientation is saved and the viewfinder set to 0 while the
            // headset camera runs.
            lastOrientation = AndroidCaptureManager.getCameraPreviewOrientation();
            IristickCaptureManager.getAndroidRenderer().setViewfinderOrientation(0);
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            // The id check ignores a late close callback for a device that has already been
            // replaced. closeCamera does not clear mIristickCameraDevice, so after a switch the
            // old device's onClosed can arrive after the new onOpened.
            if(mIristickCameraDevice != null && mIristickCameraDevice.getId().equals(cameraDevice.getId())) {
                IristickCaptureManager.getAndroidRenderer().cameraStopped();
                IristickCaptureManager.getAndroidRenderer().setViewfinderOrientation(lastOrientation);
                mIristickCameraDevice = null;
                mIristickCaptureSession = null;
                mCameraIndex = INVALID_CAMERA_INDEX;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            CLogger.Error(TAG, String.format("onError error openning Iristick camera %d", error));
            // The failed device is closed and, unless it was already replaced, the index cleared,
            // so a later openCamera opens it again.
            if (findCameraIndex(cameraDevice.getId()) == mCameraIndex)
                mCameraIndex = INVALID_CAMERA_INDEX;
            cameraDevice.close();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {}
    };

    private final CaptureSession.Listener mCaptureSessionListener = new CaptureSession.Listener() {
        @Override
        public void onConfigured(CaptureSession captureSession) {
            // The session must be stored before setCapture, which refuses to run without it.
            mIristickCaptureSession = captureSession;
            setCapture();
        }

        @Override
        public void onConfigureFailed(CaptureSession captureSession, int errorCode) {
            CLogger.Error(TAG, String.format("onConfigureFailed failed to configure capture listener {%d}", errorCode));
        }

        @Override
        public void onActive(CaptureSession captureSession) {

        }

        @Override
        public void onClosed(CaptureSession captureSession) {
            // Clearing only the matching session keeps an old session's late close from wiping a
            // newer one that is already configured.
            if(mIristickCaptureSession == captureSession){
                mIristickCaptureSession = null;
            }
        }
        @Override
        public void onReady(CaptureSession captureSession) {}

        @Override
        public void onCaptureQueueEmpty(CaptureSession captureSession) {

        }
    };

    /**
     * Each call releases the previous Surface and wraps the new texture; if no device is open yet,
     * createCaptureSession returns early and onOpened builds the session later.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        if (mSurface != null)
            mSurface.release();
        mSurface = new Surface(mSurfaceTexture);
        createCaptureSession();
    }

    /**
     * Opens the Iristick camera
     * @return Returns 'true' if successful else 'false'
     */
    public boolean openCamera() {
        // While closed, mCameraIndex is negative and the last used index is reopened instead.
        return openCameraInternal(mCameraIndex < 0 ? mLastCameraIndex : mCameraIndex);
    }

    /**
     * Opens the Iristick camera
     * @param cameraId Camera id string
     * @return Returns 'true' if successful else 'false'
     */
    public boolean openCamera(String cameraId) {
        // An unknown id falls back to index 0; if the resolved index equals the current one, true
        // is returned without reopening, even if the open is still pending.
        int cameraIndex = findCameraIndex(cameraId);
        if (cameraIndex < 0) {
            CLogger.Warn(TAG, String.format("openCamera camera %s not found. Attempt to use default camera.", cameraId));
            cameraIndex = DEFAULT_CAMERA_INDEX;
        }

        // Example: with index 0 open and "B" at index 1, closeCamera stores 0 as the last index
        // and marks the camera closed, then index 1 is opened; the old device finishes closing
        // later in onClosed.
        if (mCameraIndex != cameraIndex) {
            if (mCameraIndex != INVALID_CAMERA_INDEX)
                closeCamera();
            return openCameraInternal(cameraIndex);
        }
        return true;
    }

    private Handler getCameraHandler() {
        return mCameraHandler;
    }
    /**
     * Opens the Iristick camera
     * @param cameraIndex Camera index 0 -> N
     * @return Returns 'true' if successful else 'false'
     */
    private boolean openCameraInternal(int cameraIndex) {

        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            CLogger.Error(TAG, "openCameraInternal Iristick headset not connected");
            return false;
        }

        // Asking for the camera that is already open succeeds without opening it again.
        if(cameraIndex == mCameraIndex && mIristickCameraDevice != null)
            return true;

        String[] cameraIds = iristickHeadset.getCameraIdList();

        // An index past the end of the headset's id list fails without changing any state.
        if(cameraIndex >= cameraIds.length) {
            CLogger.Error(TAG, String.format("openCameraInternal: camera %d not available", cameraIndex));
            return false;
        }
        String cameraId = cameraIds[cameraIndex];
        CameraCharacteristics cameraCharacteristics = iristickHeadset.getCameraCharacteristics(cameraId);

        // Use AF mode 0x10000000 when the camera offers it, otherwise 0
        mAFMode = 0;
        int afModes[] = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if(afModes != null) {
            for(int afMode : afModes){
                if(afMode == 268435456) {
                    mAFMode = afMode;
                }
            }
        }
        
        // The limits are stored before the open, so they describe this camera before its onOpened
        // arrives.
        mMaxZoom =cameraCharacteristics.get(CameraCharacteristics.SCALER_MAX_ZOOM,1f);
        mMaxOffset = cameraCharacteristics.get(CameraCharacteristics.SCALER_MAX_OFFSET);
        if(mMaxOffset == null){
            mMaxOffset = new Point(0,0);
        }
        // The index is set before the asynchronous open, so true only means the request was
        // issued; a later failure arrives in onError, which clears the index.
        mCameraIndex = cameraIndex;
        iristickHeadset.openCamera(cameraId, mCameraListener, getCameraHandler());
        return true;
    }


    /**
     * Linear search over the current id list; returns -1 when no headset is connected or the id is
     * not listed.
     */
    private int findCameraIndex(String cameraId) {
        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            return INVALID_CAMERA_INDEX;
        }

        String[] cameraIds = iristickHeadset.getCameraIdList();
        for (int i = 0; i < cameraIds.length; ++i) {
            if (cameraIds[i].equals(cameraId))
                return i;
        }
        return INVALID_CAMERA_INDEX;
    }

    /**
     * Retrieves the Iristick camera ids
     * @return Returns an the array of camera ids
     */
    public String[] getCameraIds() {
        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            CLogger.Error(TAG, "getCameraIds Iristick headset not connected");
            return null;
        }

        return iristickHeadset.getCameraIdList();
    }

    /**
     * Returns an empty string when no headset is connected or no camera index is set; otherwise
     * the id at mCameraIndex in the headset's current list.
     */
    public String getCurentCameraId() {
        Headset iristickHeadset = IristickApp.getHeadset();
        if(iristickHeadset == null || mCameraIndex < 0) {
            return "";
        }
        return iristickHeadset.getCameraIdList()[mCameraIndex];
    }


    /**
     * Closes the Iristick camera
     * @return Returns 'true' if successful else 'false'
     */
    public boolean closeCamera() {
        // Only the index is cleared here; mIristickCameraDevice stays set until onClosed confirms
        // the close. Returns true even when nothing was open.
        if(mIristickCameraDevice != null && mCameraIndex >= 0) {
            mLastCameraIndex = mCameraIndex;
            mCameraIndex = INVALID_CAMERA_INDEX;
            mIristickCameraDevice.close();
        }
        return true;
    }


    /**
     * Selects and optimal set of Iristick camera resolutions for the passed aspect ratio.
     * @param aspect Aspect ratio of resolutions match
     * @return a pair of Resoutons. The first is the preview resolution and the second the still image capture resolution
     */
    private Pair<Point, Point> chooseResolutions(String cameraId, float aspect) {
        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            CLogger.Error("chooseResolutions: Error Iristick headset not connected");
            return null;
        }

        CameraCharacteristics cameraCharacteristics = iristickHeadset.getCameraCharacteristics(cameraId);
        if (cameraCharacteristics == null) {
            CLogger.Error("chooseResolutions: Error getting camera characteristics");
            return null;
        }

        Point previewSize = null;
        Point stillImageSize = null;
        if (cameraCharacteristics != null) {
            CameraCharacteristics.StreamConfigurationMap streamConfigMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Point previewResolutions[] = streamConfigMap.getSizes();
            Point stillImageResolutions[] = streamConfigMap.getSizes();

            // Find all resolutions with close enough aspect ratios
            List<Point> aspectMatches = new LinkedList<>();
            for (Point resolution : previewResolutions) {
                float testAspect = ((float)resolution.x) / ((float)resolution.y);
                float delta = Math.abs(testAspect - aspect);
                if (delta <= 0.1) {
                    aspectMatches.add(resolution);
                }
            }
            Collections.sort(aspectMatches, new Comparator<Point>() {
                @Override
                public int compare(Point res1, Point res2) {
                    // Orders by pixel count as int products; 1920x1080 gives 2,073,600, and equal
                    // areas compare as 0.
                    if (res1.x * res1.y < res2.x * res2.y) {
                        return -1;
                    }

                    if (res1.x * res1.y > res2.x * res2.y) {
                        return 1;
                    }
                    return 0;
                }
            });
            // Sorting ascending and reversing puts the largest area first; sizes with equal area
            // come out in reverse of their sorted order.
            Collections.reverse(aspectMatches);

            previewSize = aspectMatches.size() > 0 ? aspectMatches.get(0) : null;
            for (Point aspectRes : aspectMatches) {
                // Look for the first still image res whose aspect is close enough to this preview res
                for (Point stillImageRes : stillImageResolutions) {

                    float previewAspectRatio = ((float)aspectRes.x) / ((float)aspectRes.y);
                    float stillImageAspectRatio = ((float) stillImageRes.x) / ((float) stillImageRes.y);
                    float deltaAspectRatio = Math.abs(previewAspectRatio - stillImageAspectRatio);
                    if (deltaAspectRatio <= 0.1) {
                        previewSize = aspectRes;
                        stillImageSize = stillImageRes;
                        break;
                    }
                }
                if (stillImageSize != null)
                    break;
            }
        }

        return new Pair<>(previewSize, stillImageSize);
    }



    /**
     * Runs only once a device, a surface texture, a Surface and a valid index all exist; it is
     * called from both onOpened and setSurfaceTexture so whichever arrives last builds the
     * session.
     */
    private void createCaptureSession() {
        if(mIristickCameraDevice == null || mSurfaceTexture == null || mSurface == null || mCameraIndex == INVALID_CAMERA_INDEX)
            return;

        // The target aspect is 1280/720 = 1.778; only the chosen still size is used, to size the
        // ImageReader.
        Pair<Point, Point> resList = chooseResolutions(mIristickCameraDevice.getId(), (float)FRAME_WIDTH/(float)FRAME_HEIGHT);

        // The preview buffer and renderer resolution stay at 1280x720, whatever preview size
        // chooseResolutions picked.
        mSurfaceTexture.setDefaultBufferSize(FRAME_WIDTH, FRAME_HEIGHT);
        IristickCaptureManager.getAndroidRenderer().setCameraResolution(FRAME_WIDTH, FRAME_HEIGHT, false);

        // The reader is sized on its first creation only, so later sessions reuse that still size
        // even after a camera switch.
        if (mImageReader == null) {
            mImageReader = ImageReader.newInstance(resList.second.x, resList.second.y, ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(new IristickStillImageListener(), getCameraHandler());
        }
        // Cleared so that nothing uses the previous session until onConfigured stores the new one.
        mIristickCaptureSession = null;
        List<Surface> surfaceList = new ArrayList<>();
        surfaceList.add(mSurface);
        // Both surfaces are registered with the session so still requests can target the reader
        // without reconfiguring.
        surfaceList.add(mImageReader.getSurface());
        mIristickCameraDevice.createCaptureSession(surfaceList, mCaptureSessionListener, null /* handler */);
    }

    /**
     * Starts the preview as a repeating request with no result listener; called from onConfigured
     * once the session exists.
     */
    private void setCapture() {
        if(mIristickCaptureSession == null || mSurface == null) {
            CLogger.Error(TAG, "setCapture: the capture session is not configured");
            return;
        }

        CaptureRequest captureRequest = createCaptureRequest(false);
        mIristickCaptureSession.setRepeatingRequest(captureRequest, null, null);
    }


    private CaptureRequest createCaptureRequest(boolean triggerAF) {

        // Template 1 targets only the preview surface; setCapture passes false, so the repeating
        // request never sets the autofocus trigger.
        CaptureRequest.Builder captureRequestBuilder = mIristickCameraDevice.createCaptureRequest(1);

        captureRequestBuilder.addTarget(mSurface);
        captureRequestBuilder.set(CaptureRequest.SCALER_ZOOM, mZoom);
        if(mOffset != null) {
            captureRequestBuilder.set(CaptureRequest.SCALER_OFFSET, mOffset);
        }

        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mAFMode);

        if (triggerAF && mAFMode != 0) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
        }
        return captureRequestBuilder.build();
    }

    public boolean captureStillImage(String filename, int jpegQuality) {
        synchronized (mStillImageContext) {
            // The context monitor is held for the whole setup, which serialises this with the
            // capture listeners and with pollers. A null filename or a capture already in progress
            // sets error 3; the state goes to 1000 only when no capture is running, so a running
            // one goes on. A missing session sets error 1, the same code as a failed capture.
            if (filename == null || mStillImageContext.inProgress()) {
                CLogger.Error("IristickCamera.captureStillImage: invalid parameters");
                mStillImageContext.lastError = 3;
                if (!mStillImageContext.inProgress())
                    mStillImageContext.setState(1000);
                return false;
            }

            if(mIristickCaptureSession == null) {
                mStillImageContext.lastError = 1;
                mStillImageContext.setState(1000);
                return false;
            }

            // The reset clears the previous capture before the new filename and quality are
            // stored.
            mStillImageContext.reset();
            mStillImageContext.filename = filename;
            mStillImageContext.jpegQuality = jpegQuality;
            if (mFreeze) {
                // The freeze path runs the whole snapshot, crop and save on the calling thread
                // while this monitor is held.
                captureFreezeFrame();
            } else {
                // The state passes through 2 to 1 before the request; later states come from the
                // listener callbacks on the camera thread.
                mStillImageContext.setState(2);
                mStillImageContext.setState(1);
                sendStillImageCaptureRequest();
            }
            // True only means a capture was started; the result is read back through
            // getStillImageProgress and getStillImageError.
            return true;
        }
    }

    /**
     * Copy the video freeze-frame to a JPEG writes it to the file system
     */
    void captureFreezeFrame() {
        // Runs with the context monitor held by captureStillImage, stepping the state through 4, 5
        // and 6 and ending at 0 on success or 1000 with error 2 when saving fails.
        mStillImageContext.setState(4);
        StillImageContext.playShutterSound();
        mStillImageContext.setState(5);

        Bitmap bitmap = IristickCaptureManager.getAndroidRenderer().takeFreezeSnapshot(mStillImageContext.maxHeight, mZoom);

        AndroidCaptureManager.Resolution bitmapResolution = new AndroidCaptureManager.Resolution(bitmap.getWidth(), bitmap.getHeight());
        // The target width is the output aspect times maxHeight, truncated; for example, 1.5 and
        // 720 give 1080x720.
        AndroidCaptureManager.Resolution targetResolution = new AndroidCaptureManager.Resolution(
                                                                 (int)(mStillImageContext.getAspect() * mStillImageContext.maxHeight),
                                                                 mStillImageContext.maxHeight);
        Bitmap croppedBmp = bitmap;

        // Example: a 1280x720 snapshot (1.778) against a 4:3 target (1.333) differs by 0.44, so it
        // is cropped to 4:3; differences under 0.1 are kept uncropped.
        if (Math.abs(bitmapResolution.aspectRatio() - targetResolution.aspectRatio()) >= 0.1f)
        {
            croppedBmp = StillImageContext.createCroppedBitmap(bitmap, targetResolution.aspectRatio(), 1.0f, null);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // Only bitmaps taller than maxHeight are scaled, down to the exact target size; shorter
        // ones are kept at their size.
        if (croppedBmp.getHeight() > mStillImageContext.maxHeight) {
            Bitmap destBmp = Bitmap.createScaledBitmap(croppedBmp, targetResolution.Width, targetResolution.Height, true);
            if (croppedBmp != null) {
                croppedBmp.recycle();
            }
            croppedBmp = destBmp;
        }

        mStillImageContext.setState(6);
        if(StillImageContext.saveBitmapToJpeg(croppedBmp, mStillImageContext.filename, mStillImageContext.jpegQuality)) {
            mStillImageContext.setState(0);
        } else {
            mStillImageContext.lastError = 2;
            mStillImageContext.setState(1000);
        }
    }



    private void sendStillImageCaptureRequest() {
        if (mIristickCaptureSession != null) {
            // Template 2 targets only the ImageReader surface, with the preview's zoom and offset
            // so the still shows the same framing.
            CaptureRequest.Builder requestBuilder = mIristickCameraDevice.createCaptureRequest(2);
            requestBuilder.addTarget(mImageReader.getSurface());
            requestBuilder.set(CaptureRequest.SCALER_ZOOM, mZoom);
            if(mOffset != null) {
                requestBuilder.set(CaptureRequest.SCALER_OFFSET, mOffset);
            }

            if (mAFMode != 0) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
            }

            // Callbacks for this request run on the camera thread, where the capture listener
            // updates the shared context.
            mIristickCaptureSession.capture(requestBuilder.build(), new IristickCaptureListener2(), getCameraHandler());
        }
    }

    /**
     * Retrieve the current progress for the still image capture process
     */
    public int getStillImageProgress(int msToWaitFor) {
        synchronized (mStillImageContext) {
            try {
                mStillImageContext.wait(msToWaitFor);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return mStillImageContext.getState();
        }
    }

    /**
     * Retrieve an error code for the last still image capture error reported
     */
    public int getStillImageError() {
        synchronized (mStillImageContext) {
            return mStillImageContext.lastError;
        }
    }

    /**
     * Only the height limit is known here, so the width is reported as 0.
     */
    public AndroidCaptureManager.Resolution getCurrentStillImageResolution() {
        synchronized (mStillImageContext) {
            return new AndroidCaptureManager.Resolution(0, mStillImageContext.maxHeight);
        }
    }

    /**
     * Retrieves one of the available still image capture resolutions
     *
     * @param index Specifies a zero-based index for the resolution. When the call returns with a null value, there are no more resolution available
     * @return an possibly-null AndroidCaptureManager.Resolution
     */
    public AndroidCaptureManager.Resolution getStillImageResolution(int index) {
        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            CLogger.Error("getStillImageResolution: Error Iristick headset not connected");
            return null;
        }

        if (mCameraIndex == INVALID_CAMERA_INDEX) {
            CLogger.Error("getStillImageResolution: Iristick camera not open");
            return null;
        }

        CameraCharacteristics cameraCharacteristics = iristickHeadset.getCameraCharacteristics(getCurentCameraId());
        if (cameraCharacteristics == null) {
            CLogger.Error("getStillImageResolution: Error getting camera characteristics");
            return null;
        }

        CameraCharacteristics.StreamConfigurationMap streamConfigMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Point resolutions[] = streamConfigMap.getSizes();
        if(index >=0 && index < resolutions.length) {
            return new AndroidCaptureManager.Resolution(resolutions[index].x, resolutions[index].y);
        }

        CLogger.Error("getStillImageResolution: No more resolutons");
        return null;
    }

    /**
     * Specifies the maximum image height to be used for subsequent still image capture requests
     * @param maxHeight maximum height in pixels
     */
    public void setStillImageResolution(float maxHeight) {
        synchronized (mStillImageContext) {
            // The float is truncated, so 719.9 becomes 719.
            mStillImageContext.maxHeight = (int) maxHeight;
        }
    }


    /**
     * Specifies the image aspect ratio to be used for subsequent still image capture requests
     * @param aspect output aspect ratio
     */
    public void setStillImageAspectRatio(float aspect) {
        synchronized (mStillImageContext) {
            mStillImageContext.setOutputAspect(aspect);
        }
    }

    public boolean getFreeze() {
        return mFreeze;
    }

    public void setFreeze(boolean enable) {
        mFreeze = enable;
    }

    /**
     * Logs the output sizes, characteristic keys, request keys, AE, AF and AWB modes and sensor
     * limits of one camera, and returns early when the headset or its characteristics are
     * unavailable.
     */
    public static void dumpCharacteristics(String cameraId) {
        Log.d(TAG, "");
        Log.d(TAG, "==========================================");
        Log.d(TAG, "*** Camera " + cameraId + " ***");

        Headset iristickHeadset = IristickApp.getHeadset();
        if (iristickHeadset == null) {
            Log.d(TAG, ".dumpCharacteristics: Error getting headset");
            return;
        }

        CameraCharacteristics cameraCharacteristics = iristickHeadset.getCameraCharacteristics(cameraId);
        if (cameraCharacteristics == null) {
            Log.d(TAG, ".dumpCharacteristics: Error getting camera characteristics");
            return;
        }

        CameraCharacteristics.StreamConfigurationMap streamConfigMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Log.d(TAG, "---- Output Sizes ----");
        for (Point size : streamConfigMap.getSizes()) {
            Log.d(TAG, String.format("%dx%d", size.x, size.y));
        }

        Log.d(TAG, "CameraCharacteristics GetKeys:");
        for( CameraCharacteristics.Key<?> key : cameraCharacteristics.getKeys()) {
            Log.d(TAG, "    " + key.getName());
        }

        Log.d(TAG, "CaptureRequestKeys:");
        for( CaptureRequest.Key<?> key : cameraCharacteristics.getAvailableCaptureRequestKeys()) {
            Log.d(TAG, "    " + key.getName() + ":");
        }

        Log.d(TAG, "CONTROL_AE_AVAILABLE_MODES:");
        for( int mode : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES))
            Log.d(TAG, "    " + mode);

        Log.d(TAG, "CONTROL_AF_AVAILABLE_MODES:");
        for( int mode : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))
            Log.d(TAG, "    " + mode);

        Log.d(TAG, "CONTROL_AWB_AVAILABLE_MODES:");
        for( int mode : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES))
            Log.d(TAG, "    " + mode);

        Log.d(TAG, "LENS_SHORTEST_FOCUS_DISTANCE: " + cameraCharacteristics.get(CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE));

        Log.d(TAG, "SCALER_MAX_OFFSET: " + cameraCharacteristics.get(CameraCharacteristics.SCALER_MAX_OFFSET));
        Log.d(TAG, "SCALER_MAX_ZOOM: " + cameraCharacteristics.get(CameraCharacteristics.SCALER_MAX_ZOOM));

        Log.d(TAG, "SENSOR_MAX_EXPOSURE_TIME: " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME));
        Log.d(TAG, "SENSOR_MAX_FRAME_DURATION: " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_FRAME_DURATION));
        Log.d(TAG, "SENSOR_MAX_GAIN: " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_GAIN));
        Log.d(TAG, "SENSOR_MIN_EXPOSURE_TIME: " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME));
    }
}
