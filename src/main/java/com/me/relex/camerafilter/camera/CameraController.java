package com.me.relex.camerafilter.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Owns the camera of the GPU path. The preview goes into the SurfaceTexture given to openCamera.
 */
public class CameraController {

    private static CameraController gController = null;

    public static CameraController getInstance() {
        if (gController == null)
            gController = new CameraController();
        return gController;
    }

    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private boolean mFront = false;
    private boolean mLight = false;

    private CameraController() {
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    /**
     * Opens the camera of the current facing, or the other one when this device lacks it. Returns
     * the preview size, or null when no camera could be opened.
     */
    public synchronized Camera.Size openCamera(SurfaceTexture surfaceTexture) {
        release();
        int id = findCamera(mFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) {
            mFront = !mFront;
            id = findCamera(mFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        try {
            mCamera = Camera.open(id);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewTexture(surfaceTexture);
            mSurfaceTexture = surfaceTexture;
            applyLight();
            mCamera.startPreview();
            return mCamera.getParameters().getPreviewSize();
        } catch (Exception e) {
            Log.e("liberty", "CameraController.openCamera failed: " + e);
            release();
            return null;
        }
    }

    public synchronized void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean hasFront() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public boolean getFront() {
        return mFront;
    }

    /**
     * Switches facing; an open camera is reopened at once on the same texture.
     */
    public synchronized boolean setFront(boolean front) {
        if (findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK) < 0)
            return false;
        if (mFront != front) {
            mFront = front;
            if (mCamera != null)
                openCamera(mSurfaceTexture);
        }
        return true;
    }

    public boolean getLight() {
        return mLight;
    }

    /**
     * The wish is kept for the next open when no camera is open or it has no torch.
     */
    public synchronized void setLight(boolean light) {
        mLight = light;
        if (mCamera != null)
            applyLight();
    }

    private void applyLight() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(mLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }
}
