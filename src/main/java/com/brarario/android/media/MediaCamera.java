/*
 * Wraps the legacy android.hardware.Camera API as a process-wide singleton that streams NV21
 * preview frames to a single listener. Creating the instance probes the first back and first front
 * camera, records each one's focus mode, torch support, orientation and preview sizes in a static
 * two-slot array (0 back, 1 front), and starts a handler thread. Every open, stop, restart, flash
 * change and frame delivery runs as a task on that thread, so they run in the order posted, and
 * mCamera, mCameraInfo and mListener are written only there. startCamera picks the current slot,
 * chooses the preview size, configures the camera and queues one reusable frame buffer that each
 * frame task hands back after the listener call. Switching side, resizing and camera errors all
 * restart through startCamera, while stopCamera blocks its caller for up to one second during
 * teardown.
 */
package com.brarario.android.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own preview and error callback, so frames and failures from the open camera come
 * back to this instance.
 */
public class MediaCamera implements Camera.PreviewCallback, Camera.ErrorCallback {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // class MediaCamera : singleton

    private static MediaCamera gCamera = null;
    /**
     * The first call builds the instance, which probes the cameras and starts the handler thread.
     */
    public static MediaCamera getInstance() {
        if (gCamera == null)
            gCamera = new MediaCamera();
        return gCamera;
    }

    /**
     * Builds a one-line log form of a probed record; a missing slot prints as {null}.
     */
    private static String dumpCameraInfo(MediaCameraInfo cameraInfo) {
        if (cameraInfo == null)
            return "{null}";
        StringBuilder sb = new StringBuilder();
        sb.append('{').append("mCameraId=").append(cameraInfo.mCameraId).append(",");
        sb.append("mCameraFormat=").append(cameraInfo.mFormat).append(",");
        sb.append("mCameraOrientation=").append(cameraInfo.mOrientation).append(",");
        sb.append("mSupportedSizes.length=").append((cameraInfo.mSupportedSizes == null) ? 0 : cameraInfo.mSupportedSizes.size()).append(",");
        sb.append("mWidth=").append(cameraInfo.mWidth).append(",");
        sb.append("mHeight=").append(cameraInfo.mHeight).append(",");
        sb.append("mFps=").append(cameraInfo.mFps).append(",");
        sb.append("mFaceFront=").append(cameraInfo.mFaceFront).append(",");
        sb.append("mFocusMode=").append(cameraInfo.mFocusMode).append(",");
        sb.append("mLightSupported=").append(cameraInfo.mLightSupported);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Record built once per probed camera: mWidthSet/mHeightSet hold the requested size in sensor
     * orientation, while mWidth/mHeight hold the preview size actually requested at start.
     */
    private static class MediaCameraInfo {
        int mCameraId;
        int mFormat;
        int mOrientation;
        List<Camera.Size> mSupportedSizes;
        int mWidth;
        int mHeight;
        int mWidthSet;
        int mHeightSet;
        int mFps;
        boolean mFaceFront;
        String mFocusMode;
        boolean mLightSupported;
    }

    public static interface MediaCameraListener {
        /**
         * data is the single callback buffer, which is queued back to the camera right after this
         * call returns, so a listener that keeps frame bytes must copy them before returning.
         */
        void onCameraData(final int format, final byte[] data, final int width, final int height, final int fps, final long timestamp, final int orientation, final boolean front);
    }

    /**
     * Read only by the constructor and by the size log, so changing them after the instance exists
     * affects nothing but log text.
     */
    private static int gPreferedWidth = 480;
    private static int gPreferedHeight = 640;
    /**
     * Affects the initial requested size only if called before the first getInstance; afterwards
     * use the instance method setCameraSize.
     */
    public static void setPreferedSize(int preferedWidth, int preferedHeight) {
        gPreferedWidth = preferedWidth;
        gPreferedHeight = preferedHeight;
    }

    /**
     * Picks the preview size: sizes whose aspect ratio is within 0.05 of the request come first,
     * ordered by how close their width is to the requested width; the rest follow by ratio
     * distance. Example with request 640x480 (ratio 1.333) and candidates 1280x720, 800x600,
     * 640x480, 320x240: the order becomes 640x480, 800x600, 320x240, 1280x720, so 640x480 is used.
     */
    private static void calculateCameraSize(final MediaCameraInfo cameraInfo) {
        final float torlerance = 0.05f;
        final int width = cameraInfo.mWidthSet;
        final float ratio = ((float) cameraInfo.mWidthSet) / cameraInfo.mHeightSet;
        // Sorts the probed list itself, so its order persists in the record; Collections.sort is
        // stable, so equally ranked sizes keep their previous order.
        Collections.sort(cameraInfo.mSupportedSizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size o1, Camera.Size o2) {
                float d1 = Math.abs((float) o1.width / o1.height - ratio);
                float d2 = Math.abs((float) o2.width / o2.height - ratio);
                if (d1 < torlerance && d2 < torlerance) {
                    // ratio is in torlerance, so compare width
                    int dw1 = Math.abs(o1.width - width);
                    int dw2 = Math.abs(o2.width - width);
                    if (dw1 < dw2)
                        return -1;
                    else if (dw1 > dw2)
                        return 1;
                    else
                        return 0;
                } else {
                    // one of ratios or both ratios is not in torlerance, so compare ratio
                    if (d1 < torlerance)
                        return -1;
                    // Reached when at least one ratio is outside tolerance, so a size within
                    // tolerance always ranks ahead of one outside it.
                    if (d2 < torlerance)
                        return 1;
                    if (d1 < d2)
                        return -1;
                    if (d1 > d2)
                        return 1;
                    return 0;
                }
            }
        });
        // With no supported sizes listed, the requested size is used unchanged.
        if (cameraInfo.mSupportedSizes.size() > 0) {
            Camera.Size size = cameraInfo.mSupportedSizes.get(0);
            cameraInfo.mWidth = size.width;
            cameraInfo.mHeight = size.height;
        } else {
            cameraInfo.mWidth = cameraInfo.mWidthSet;
            cameraInfo.mHeight = cameraInfo.mHeightSet;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cameraInfo.mSupportedSizes.size(); ++i) {
            Camera.Size size = cameraInfo.mSupportedSizes.get(i);
            if (sb.length() > 0)
                sb.append(',');
            sb.append(size.width).append('x').append(size.height);
        }
        Log.i("liberty", "MediaCamera.calculateCameraSize used:" + cameraInfo.mWidth + "x" + cameraInfo.mHeight + ", prefered:" + gPreferedWidth + "x" + gPreferedHeight + ", candidates:{" + sb.toString() + "}");
    }

    /**
     * For sensors mounted at 90 or 270 degrees the request is swapped into sensor orientation,
     * e.g. preferred 480x640 becomes mWidthSet 640, mHeightSet 480.
     */
    private static void setCameraSize(MediaCameraInfo cameraInfo, int preferedWidth, int preferedHeight) {
        if (cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270) {
            cameraInfo.mWidthSet = preferedHeight;
            cameraInfo.mHeightSet = preferedWidth;
        } else {
            cameraInfo.mWidthSet = preferedWidth;
            cameraInfo.mHeightSet = preferedHeight;
        }
    }

    /**
     * Computes the byte size of one preview frame for the callback buffer from the preview size
     * and format set on parameters.
     */
    private static int getFrameLength(Camera.Parameters parameters) {
        Camera.Size size = parameters.getPreviewSize();
        int format = parameters.getPreviewFormat();
        if (format == ImageFormat.YV12) {
            // YV12 pads the Y stride and the half-width chroma stride to multiples of 16; two
            // chroma planes of half height together take uvStride*height. Example 176x144: yStride
            // 176, uvStride 96, total 25344 + 13824 = 39168 bytes.
            int yStride = (size.width + 0xf) & ~0xf;
            int uvStride = ((yStride / 2) + 0xf) & ~0xf;
            int ySize = yStride * size.height;
            int uvSize = uvStride * size.height;
            return ySize + uvSize;
        }
        // Packed formats use bits per pixel; NV21 at 12 bits gives 640*480*12/8 = 460800 bytes.
        return size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
    }

    private static boolean getLightSupported(Camera.Parameters parameters) {
        List<String> lightModes = parameters.getSupportedFlashModes();
        if (lightModes == null || lightModes.size() == 0)
            return false;
        // Both torch and off are required, because the flash is only ever switched between these
        // two modes.
        if (lightModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && lightModes.contains(Camera.Parameters.FLASH_MODE_OFF))
            return true;
        return false;
    }

    private static String getFocusMode(Camera.Parameters parameters) {
        String focusMode = null;
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Prefers continuous-picture, then auto; returns null when neither is offered, and
        // startCamera then leaves focus unchanged.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        return focusMode;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // class MediaCamera : lifecycle & state

    private MediaCamera() {
        mCamera = null;
        mCameraFront = false;
        mCameraLight = false;
        mOutputWidth = 0;
        mOutputHeight = 0;

        // Slot 0 holds the back camera and slot 1 the front; a slot stays null if that side is
        // absent or its probe open failed.
        mCameraInfos = new MediaCameraInfo[2];
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Stops once both slots are filled; later cameras facing a side already probed are
        // skipped.
        for (int i = 0; i < numberOfCameras && (mCameraInfos[0] == null || mCameraInfos[1] == null); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && mCameraInfos[0] == null) || (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mCameraInfos[1] == null)) {
                // Each candidate is opened only to read its parameters and is released in finally
                // whether or not probing succeeds.
                Camera camera = null;
                try {
                    // open camera and init info
                    camera = Camera.open(i);
                    Camera.Parameters parameters = camera.getParameters();
                    String focusMode = getFocusMode(parameters);
                    boolean lightSupported = getLightSupported(parameters);
                    // init camera info
                    MediaCameraInfo mediaCameraInfo = new MediaCameraInfo();
                    mediaCameraInfo.mCameraId = i;
                    // Format and frame rate are fixed here for every camera; nothing else in the
                    // class changes them.
                    mediaCameraInfo.mFormat = ImageFormat.NV21;
                    mediaCameraInfo.mOrientation = cameraInfo.orientation;
                    mediaCameraInfo.mSupportedSizes = parameters.getSupportedPreviewSizes();
                    mediaCameraInfo.mWidth = 0;
                    mediaCameraInfo.mHeight = 0;
                    mediaCameraInfo.mFps = 15;
                    mediaCameraInfo.mFaceFront = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    mediaCameraInfo.mFocusMode = focusMode;
                    mediaCameraInfo.mLightSupported = lightSupported;
                    // The preferred size is captured at probe time, already swapped for the sensor
                    // orientation.
                    setCameraSize(mediaCameraInfo, gPreferedWidth, gPreferedHeight);
                    mCameraInfos[(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? 0 : 1] = mediaCameraInfo;
                } catch (Throwable t) {
                    Log.e("liberty", "MediaCamera init test open camera failed: " + t.getMessage());
                    t.printStackTrace();
                } finally {
                    if (camera != null)
                        camera.release();
                    camera = null;
                }
                // if camera failed, then switch
                if (mCameraFront && mCameraInfos[1] == null && mCameraInfos[0] != null)
                    mCameraFront = false;
                // After each probe, front becomes current if only a front camera has been found so
                // far; finding a back camera later does not switch back, so the default side can
                // depend on camera id order.
                if (!mCameraFront && mCameraInfos[0] == null && mCameraInfos[1] != null)
                    mCameraFront = true;
            }
        }
        Log.i("liberty", "MediaCamera init CameraInfo[0,back]: " + dumpCameraInfo(mCameraInfos[0]) + ", CameraInfo[1,front]: " + dumpCameraInfo(mCameraInfos[1]));

        mCameraInfo = null;
        mListener = null;

        // All camera work is serialised on this thread's looper through mHandler.
        mHandlerThread = new HandlerThread("MediaCamera::HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // The preview needs a target surface; frames reach the listener through the buffer
        // callback, not through this texture.
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Both values must be above zero to take effect; at the next startCamera they replace the
     * chosen size and go to setPreviewSize unchecked against the supported list.
     */
    public void setCameraOutputResolution(int w,int h){
        mOutputWidth=w;
        mOutputHeight=h;
    }
    private Camera mCamera;
    private int mOutputWidth,mOutputHeight;
    private MediaCameraInfo mCameraInfo;
    private SurfaceTexture mSurfaceTexture;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private MediaCameraListener mListener;
    /**
     * Static, so the probed records are shared through the class and filled by the constructor.
     */
    private static MediaCameraInfo mCameraInfos[];

    /**
     * Posts a full restart: any running camera is released, then the current side is reopened with
     * listener; callers return before the camera is open.
     */
    public void startCamera(final MediaCameraListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                // prepare for stop camera
                mCameraInfo = null;
                mListener = null;
                // Releasing first lets restarts, side switches and resizes all reuse this one
                // path.
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
                // open camera and start preview
                try {
                    mListener = listener;
                    // If the current slot was never filled, the next line throws a
                    // NullPointerException, which the catch below handles, leaving the camera
                    // closed.
                    mCameraInfo = mCameraInfos[mCameraFront ? 1 : 0];
                    calculateCameraSize(mCameraInfo);
                    mCamera = Camera.open(mCameraInfo.mCameraId);
                    mCamera.setErrorCallback(MediaCamera.this);
                    // Display rotation is fixed at 90; listener frames are unrotated, so
                    // mOrientation is passed with each frame for the listener to apply.
                    mCamera.setDisplayOrientation(90);
                    mCamera.setPreviewTexture(mSurfaceTexture);
                    mCamera.setPreviewCallbackWithBuffer(MediaCamera.this);
                    Camera.Parameters parameters = mCamera.getParameters();
                    {
                    	// An output size from setCameraOutputResolution overrides the size
                    	// calculateCameraSize picked, and the listener is told this size.
                    	if(mOutputWidth>0&&mOutputHeight>0){
                   	 	mCameraInfo.mWidth = mOutputWidth;
                    	mCameraInfo.mHeight = mOutputHeight;
                    		 	}
                    }
                    Log.i("liberty","camera width:"+mOutputWidth+"height:"+mOutputHeight);
                    parameters.setPreviewSize(mCameraInfo.mWidth, mCameraInfo.mHeight);
                    parameters.setPreviewFormat(mCameraInfo.mFormat);
                    parameters.setPreviewFrameRate(mCameraInfo.mFps);
                    if (mCameraInfo.mLightSupported) {
                        if (mCameraLight)
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        else
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    if (mCameraInfo.mFocusMode != null) {
                        parameters.setFocusMode(mCameraInfo.mFocusMode);
                    }
                    mCamera.setParameters(parameters);
                    // Only one buffer is queued, so the camera has a buffer only once the frame
                    // task has returned it; frames that arrive while it is out are dropped.
                    int length = getFrameLength(parameters);
                    mCamera.addCallbackBuffer(new byte[length]);
                    mCamera.startPreview();
                    Log.i("liberty", "MediaCamera.startCamera ok.");
                }
                catch (Exception e) {
                    // Any failure while opening or configuring leaves no listener, no record and
                    // no camera, the same state as after stopCamera.
                    mListener = null;
                    mCameraInfo = null;
                    if (mCamera != null) {
                        try {
                            mCamera.setPreviewCallback(null);
                            mCamera.stopPreview();
                            mCamera.release();
                        } catch (Exception ee) {
                        	ee.printStackTrace();
                        }
                        mCamera = null;
                    }
                    Log.e("liberty", "MediaCamera: startCamera exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lock used both for the wait in stopCamera and for the stop task's notifyAll.
     */
    private Object _stopCameraFence = new Object();

    public void stopCamera() {
        // The caller holds the lock while posting, and the task must take the same lock, so its
        // notifyAll cannot run until the caller is inside wait and the notification cannot be
        // missed.
        synchronized (_stopCameraFence) {
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (_stopCameraFence) {
                        try {
                            mListener = null;
                            mCameraInfo = null;
                            if (mCamera != null) {
                                mCamera.setErrorCallback(null);
                                mCamera.setPreviewCallback(null);
                                mCamera.stopPreview();
                                mCamera.release();
                                mCamera = null;
                            }
                            Log.i("liberty", "MediaCamera.stopCamera ok.");
                        } finally {
                            _stopCameraFence.notifyAll();
                        }
                    }
                }
            });
            try {
                // Bounded to one second, so the caller returns even if the handler thread is busy;
                // the stop may then still complete later.
                _stopCameraFence.wait(1000);
            } catch (Exception e) {
            }
        }
    }

    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The frame is handled in a posted task, so it runs after any start or stop already
        // queued, and the null checks then drop frames from a camera that has since been stopped.
        mHandler.post(new Runnable() {
            public void run() {
                if (mCamera != null && mCameraInfo != null) {
                    if (mListener != null) {
                        mListener.onCameraData(mCameraInfo.mFormat, data, mCameraInfo.mWidth, mCameraInfo.mHeight, mCameraInfo.mFps, MediaNative.getTickCount(), mCameraInfo.mOrientation, mCameraInfo.mFaceFront);
                    }
                    // Returning the buffer is what lets the camera deliver the next frame.
                    mCamera.addCallbackBuffer(data);
                }
            }
        });
    }

    // switch
    private boolean mCameraFront = false;

    /**
     * Returns true when already on that side, false when that side was not probed; otherwise
     * records the choice, which the next start uses.
     */
    public boolean setFront(final boolean front) {
        if (mCameraFront == front)
            return true;
        if ((!front && mCameraInfos[0] == null) || (front && mCameraInfos[1] == null)) {
            Log.e("liberty", "MediaCamera.setFront(" + front + "): failed, mCameraInfos[0]=" + mCameraInfos[0] +", mCameraInfos[1]=" + mCameraInfos[1]);
            return false;
        }

        mCameraFront = front;
        // switch camera immediately while current camera is running.
        mHandler.post(new Runnable() {
            public void run() {
                // Only a running camera is restarted; startCamera posts again, so the reopen runs
                // after this task, keeping the current listener.
                if (mCamera != null) {
                    startCamera(mListener);
                }
            }
        });
        return true;
    }

    public boolean hasFront() {
        if (mCameraInfos[1] != null)
            return true;
        return false;
    }

    public boolean getFront() {
        return mCameraFront;
    }

    /**
     * Fails, returning false, on a device with only one probed side.
     */
    public boolean switchFront() {
        return setFront(!mCameraFront);
    }

    // resolution

    public void setCameraSize(int preferedWidth, int preferedHeight) {
        // Updates the request in both slots, swapping per sensor orientation, but the size is only
        // applied when a camera is next started.
        if (mCameraInfos[0] != null)
            setCameraSize(mCameraInfos[0], preferedWidth, preferedHeight);
        if (mCameraInfos[1] != null)
            setCameraSize(mCameraInfos[1], preferedWidth, preferedHeight);
        // Restarts a running camera so the new size applies at once; the check reads mCamera from
        // the calling thread.
        if (mCamera != null) {
            startCamera(mListener);
        }
    }

    /**
     * Undoes the orientation swap, so this returns the requested width as passed in, not the
     * chosen preview width: request 480x640 on a 90-degree sensor stores 640x480 and returns 480
     * here.
     */
    public int getCameraWidth() {
        MediaCameraInfo cameraInfo = mCameraInfos[mCameraFront ? 1 : 0];
        if (cameraInfo == null)
            return 0;
        if (cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270)
            return cameraInfo.mHeightSet;
        else
            return cameraInfo.mWidthSet;
    }

    /**
     * Same as getCameraWidth for the height: the requested height in the caller's orientation, or
     * 0 when the current slot is empty.
     */
    public int getCameraHeight() {
        MediaCameraInfo cameraInfo = mCameraInfos[mCameraFront ? 1 : 0];
        if (cameraInfo == null)
            return 0;
        if (cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270)
            return cameraInfo.mWidthSet;
        else
            return cameraInfo.mHeightSet;
    }

    // light

    private boolean mCameraLight = false;

    public boolean getLight() {
        return mCameraLight;
    }

    public boolean setLight(final boolean light) {
        // The wish is stored even when it cannot be applied now, so the next startCamera uses it.
        // It is applied on the handler thread, after the starts and stops already queued there.
        // The method always reports true.
        mCameraLight = light;
        mHandler.post(new Runnable() {
            public void run() {
                if (mCamera == null || mCameraInfo == null || mCameraInfo.mLightSupported == false) {
                    Log.e("liberty", "MediaCamera.setCameraLight(" + light + ") failed: " + ((mCamera == null) ? "mCamera==null" : ((mCameraInfo == null) ? "mCameraInfo==null" : "mCameraInfo.mLightSupported==false")));
                    return;
                }
                // Reading the live camera's parameters keeps the size, format and focus set by
                // startCamera, so only the flash mode changes.
                Camera.Parameters parameters = mCamera.getParameters();
                if (light) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                }
            }
        });
        return true;
    }

    @Override
    public void onError(int error, Camera camera) {
        Log.e("liberty", "MediaCamera.onError code=" + error);
        // try to restart camera
        if (mCamera != null) {
            // Restarts with the current listener; after stopCamera mCamera is null, so errors then
            // cause no restart.
            startCamera(mListener);
            Log.i("liberty", "MediaCamera.onError restart camera");
        }
    }
}
