/*
 * Tests MediaCamera against Robolectric's shadow camera, on the two-camera device and fresh static
 * state that MediaSdkTest.setUpDevice builds. Work that MediaCamera queues on its handler runs
 * only when MediaSdkTest.idle drains it, so each test idles after a start, size change or front
 * switch before it inspects the opened Camera. The tests read that Camera from the private mCamera
 * field, feed preview frames through MediaSdkTest.cameraFrame, and check what the listener
 * recorded.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** MediaCamera on Robolectric's cameras (A15). */
@RunWith(RobolectricTestRunner.class)
public class MediaCameraTest {

    /**
     * Each entry holds format, data length, width, height, fps, orientation and front as 0 or 1;
     * the timestamp is dropped.
     */
    private final List<int[]> frames = new ArrayList<>();
    private final MediaCamera.MediaCameraListener listener = (format, data, width, height, fps, timestamp, orientation, front) ->
            frames.add(new int[] {format, data.length, width, height, fps, orientation, front ? 1 : 0});
    private MediaCamera camera;

    @Before
    public void setUp() {
        MediaSdkTest.setUpDevice();
        // Called before getInstance; setUpDevice has cleared the singleton field, so the instance
        // fetched next is a new one.
        MediaCamera.setPreferedSize(480, 640);
        camera = MediaCamera.getInstance();
    }

    private Camera device() {
        // Null when no camera is open, which is how the tests check that stop released it.
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    @Test
    public void startNegotiatesSizeAndDeliversFrames() {
        assertTrue(camera.hasFront());
        assertEquals(480, camera.getCameraWidth());
        assertEquals(640, camera.getCameraHeight());
        camera.startCamera(listener);
        MediaSdkTest.idle();
        // The preview size is landscape, 640x480, while the camera reports a portrait 480x640
        // above.
        Camera.Size size = device().getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // One NV21 callback buffer is 640 * 480 * 3 / 2 = 460800 bytes: a full Y plane plus a
        // half-size VU plane.
        assertEquals(640 * 480 * 3 / 2, ((ShadowCamera) Shadow.extract(device())).getAddedCallbackBuffers().get(0).length);
        MediaSdkTest.cameraFrame(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, frames.size());
        int[] frame = frames.get(0);
        assertEquals(ImageFormat.NV21, frame[0]);
        assertEquals(640, frame[2]);
        assertEquals(15, frame[4]);
        // 90 is the orientation that setUpDevice gives both cameras.
        assertEquals(90, frame[5]);
        assertEquals(0, frame[6]);

        camera.stopCamera();
        assertNull(device());
    }

    @Test
    public void sizeChangeAndOutputResolution() {
        camera.startCamera(listener);
        MediaSdkTest.idle();
        // On a running camera the new size takes effect once the queued work runs: 240x320 gives a
        // 320-wide preview.
        camera.setCameraSize(240, 320);
        MediaSdkTest.idle();
        assertEquals(320, device().getParameters().getPreviewSize().width);
        // The output resolution set here shows up after the next start, as a preview 640 wide.
        camera.setCameraOutputResolution(640, 480);
        camera.startCamera(listener);
        MediaSdkTest.idle();
        assertEquals(640, device().getParameters().getPreviewSize().width);
        camera.stopCamera();
    }

    @Test
    public void frontSwitchRestartsTheRunningCamera() {
        camera.startCamera(listener);
        MediaSdkTest.idle();
        assertTrue(camera.switchFront());
        MediaSdkTest.idle();
        assertTrue(camera.getFront());
        // Camera id 1 is the front camera in setUpDevice.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        MediaSdkTest.cameraFrame(new byte[640 * 480 * 3 / 2]);
        // The front flag of the frame delivered after the switch is 1.
        assertEquals(1, frames.get(0)[6]);
        camera.stopCamera();
    }

    @Test
    public void frontRefusedWithoutFrontCamera() {
        // Replaces the two cameras with a single back camera, and clears the singleton so that
        // getInstance builds an instance seeing only that one.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ReflectionHelpers.setStaticField(MediaCamera.class, "gCamera", null);
        camera = MediaCamera.getInstance();
        assertFalse(camera.hasFront());
        // Asking for the front camera fails, while asking for the back camera, the only one,
        // succeeds.
        assertFalse(camera.setFront(true));
        assertTrue(camera.setFront(false));
    }

    @Test
    public void lightWishIsKeptAndErrorRestarts() {
        // The light can be turned on before the camera starts, and getLight reports it back.
        assertTrue(camera.setLight(true));
        assertTrue(camera.getLight());
        camera.startCamera(listener);
        MediaSdkTest.idle();
        Camera first = device();
        // A server-died error on the open camera is expected to release that camera and open a new
        // one.
        camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, first);
        MediaSdkTest.idle();
        assertNotSame(first, device());
        assertTrue(((ShadowCamera) Shadow.extract(first)).isReleased());
        camera.stopCamera();
        // After stop, the same error must not reopen a camera.
        camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, first);
        MediaSdkTest.idle();
        assertNull(device());
    }
}
