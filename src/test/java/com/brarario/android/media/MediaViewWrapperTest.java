/*
 * Robolectric tests that drive MediaViewWrapper through its two capture paths and check the
 * results in MediaSdk's static state and in the ShadowMediaNative counters. The helper sets the
 * physics-calc config before it builds each wrapper, and that value decides whether the wrapper's
 * first child is a CameraSurfaceView (GPU) or a MediaView (CPU). Each path test then runs the
 * lifecycle in order: onResume acquires the camera, the camera controls are exercised, open starts
 * output, close ends it, and onPause, onDestroy or a direct close releases the camera.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import com.brarario.android.engine.ShadowMediaNative;
import com.me.relex.camerafilter.widget.CameraSurfaceView;
import com.me.relex.config.AVMediaConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** MediaViewWrapper on its GPU and CPU paths (A16). */
@RunWith(RobolectricTestRunner.class)
public class MediaViewWrapperTest {

    /**
     * Host activity; setUp builds a fresh one for each test, and wrappers are attached to it as
     * content.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The device state is prepared before the activity and the SDK are created, so
        // MediaSdk.init runs against it.
        MediaSdkTest.setUpDevice();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaSdk.init(activity, false);
    }

    /**
     * The config is written before the constructor runs because the wrapper picks its child view
     * at construction; changing it afterwards would not switch an existing wrapper.
     */
    private MediaViewWrapper wrapper(int physicsCalc) {
        AVMediaConfig.GetInstance().SetEncode_PhysicsCalc(physicsCalc);
        MediaViewWrapper wrapper = new MediaViewWrapper(activity);
        activity.setContentView(wrapper);
        return wrapper;
    }

    private static Camera gpuCamera() {
        // Reads the private mCamera of the controller singleton by reflection; null means the GPU
        // path holds no camera.
        return ReflectionHelpers.getField(com.me.relex.camerafilter.camera.CameraController.getInstance(), "mCamera");
    }

    @Test
    public void pathChoice() {
        assertTrue(wrapper(AVMediaConfig.Encode_PhysicsCalc_GPU).getChildAt(0) instanceof CameraSurfaceView);
        assertTrue(wrapper(AVMediaConfig.Encode_PhysicsCalc_CPU).getChildAt(0) instanceof MediaView);
        // Building wrappers without calling open leaves the SDK type at 4 and push recording off.
        assertEquals(4, MediaSdk.type());
        assertFalse(MediaSdk.getPushRecord());
        // With the native shadow's useCPU set to 2, a GPU request still produces a MediaView.
        ShadowMediaNative.useCPU = 2;
        assertTrue(wrapper(AVMediaConfig.Encode_PhysicsCalc_GPU).getChildAt(0) instanceof MediaView);
    }

    @Test
    public void gpuPath() {
        MediaViewWrapper wrapper = wrapper(AVMediaConfig.Encode_PhysicsCalc_GPU);
        CameraSurfaceView view = (CameraSurfaceView) wrapper.getChildAt(0);
        // Resuming opens the GPU camera, which the non-null check on the next line confirms.
        wrapper.onResume();
        assertNotNull(gpuCamera());
        assertTrue(wrapper.hasCameraFront());
        assertTrue(wrapper.setCameraFront(true));
        assertTrue(wrapper.getCameraFront());
        // Switching to the front camera reopens it with id 1.
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        wrapper.setCameraLight(true);
        assertTrue(wrapper.getCameraLight());
        wrapper.setBeautyFilter(true);
        assertTrue(wrapper.getBeautyFilter());

        // Opening an rtmp URL with video id 9 sets the SDK type to 1 and passes the id to native.
        wrapper.open("rtmp://u", "", 9);
        assertEquals(1, MediaSdk.type());
        assertEquals(9, ShadowMediaNative.videoId);
        wrapper.setRecording(true);
        assertTrue(wrapper.getRecording());
        wrapper.pushPause();
        assertTrue(ShadowMediaNative.pushPaused);
        wrapper.pushResume();
        wrapper.setMicMute(true);
        assertTrue(MediaSdk.getMicMute());
        // no GL thread draws here, so no frame is read back
        assertNull(wrapper.snapshot());

        // With a 3:4 ratio and an exact 300x600 spec, the width is kept and the height becomes 300
        // * 4 / 3 = 400.
        wrapper.setAspectRatio(3, 4);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());

        wrapper.close("utc");
        assertTrue(MediaSdk.isCLose());
        // Pausing after close releases the GPU camera.
        wrapper.onPause();
        assertNull(gpuCamera());
        wrapper.onResume();
        // Destroy after a resume releases the camera again and also stops the view's recording.
        wrapper.onDestroy();
        assertNull(gpuCamera());
        assertFalse(view.getRecording());
        wrapper.onResume();
        // Whatever the resume after destroy did, assertCameraClose leaves no camera held.
        MediaViewWrapper.assertCameraClose();
        assertNull(gpuCamera());
    }

    @Test
    public void cpuPath() {
        MediaViewWrapper wrapper = wrapper(AVMediaConfig.Encode_PhysicsCalc_CPU);
        wrapper.onResume();
        // The CPU path enables the camera through looper work, so the looper is idled before the
        // check.
        MediaSdkTest.idle();
        assertTrue(MediaSdk.getCameraEnabled());
        assertTrue(wrapper.hasCameraFront());
        assertTrue(wrapper.setCameraFront(true));
        assertTrue(wrapper.getCameraFront());
        wrapper.setCameraLight(true);
        assertTrue(wrapper.getCameraLight());
        wrapper.setBeautyFilter(true);
        assertTrue(wrapper.getBeautyFilter());
        MediaListener listener = new MediaListener() { };
        wrapper.setListener(listener);
        // The listener is handed through to the native layer unchanged.
        assertSame(listener, ShadowMediaNative.listener);

        assertNull(wrapper.snapshot());
        MediaSdkTest.idle();
        // 480 * 640 * 3 / 2 = 460800 bytes, a full luma plane plus half as much chroma; this
        // all-zero frame arrives before open.
        MediaSdkTest.cameraFrame(new byte[480 * 640 * 3 / 2]);
        wrapper.open("rtmp://u", "", 5);
        assertTrue(wrapper.getRecording());
        assertEquals("rtmp://u", ShadowMediaNative.openUrl);
        // the preview (video id 0) shows the camera's newest frame, a white one
        byte[] white = new byte[480 * 640 * 3 / 2];
        // The luma plane is width * height bytes; filling it with 0xff and the chroma with the
        // neutral 0x80 gives pure white, read back as opaque 0xffffffff.
        int pixels = MediaCamera.getInstance().getCameraWidth() * MediaCamera.getInstance().getCameraHeight();
        java.util.Arrays.fill(white, 0, pixels, (byte) 0xff);
        java.util.Arrays.fill(white, pixels, white.length, (byte) 0x80);
        MediaSdkTest.cameraFrame(white);
        assertEquals(0xffffffff, wrapper.snapshot().getPixel(0, 0));
        // the preferred size follows the number of cores
        assertEquals(MediaCamera.getInstance().getCameraHeight(), wrapper.snapshot().getWidth());
        // By this point the native shadow has counted exactly one pushed frame.
        assertEquals(1, ShadowMediaNative.framesPushed);
        wrapper.setRecording(false);
        assertFalse(wrapper.getRecording());

        wrapper.close("utc");
        assertTrue(MediaSdk.isCLose());
        wrapper.onPause();
        // Pausing turns the CPU camera off.
        assertFalse(MediaSdk.getCameraEnabled());
        wrapper.onResume();
        // After another resume, CameraClose also turns it off.
        wrapper.CameraClose();
        assertFalse(MediaSdk.getCameraEnabled());
    }
}
