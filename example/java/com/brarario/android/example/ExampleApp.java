/*
 * Drives the library end to end inside a Robolectric test. It first fakes a device with two
 * cameras and an H.264 encoder, then runs a push session through MediaViewWrapper, then records a
 * short video through an IShortVideoRecorder. The push part makes its init, open, recording, close
 * and view lifecycle calls in a fixed order. The recorder part waits for the camera-opened
 * callback before it starts recording, and it feeds preview frames by reaching the recorder's
 * Camera through reflection.
 */
package com.brarario.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import com.brarario.android.media.MediaSdk;
import com.brarario.android.media.MediaViewWrapper;
import com.velviria.android.sdk.IShortVideoRecorder;
import com.velviria.android.sdk.MMCSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The library used as an app would use it, on Robolectric as its host: a push through a
 * MediaViewWrapper, then a short video recorded through MMCSDK. Each step prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Every checked value goes to standard output with the same prefix; nothing is asserted, so
     * the test fails only when something throws.
     */
    private static void step(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // the device: a back and a front camera, and an H.264 encoder
        for (int facing = 0; facing < 2; ++facing) {
            // Camera ids equal facings here: id 0 gets CAMERA_FACING_BACK (0) and id 1 gets
            // CAMERA_FACING_FRONT (1).
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Input and output buffers are both 1 << 20 = 1,048,576 bytes, and the codec copies each
        // input buffer unchanged into its output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // push
        MediaSdk.init(activity, false);
        step("MediaSdk.init, GPU supported", MediaSdk.SupportGPU());
        MediaViewWrapper wrapper = new MediaViewWrapper(activity);
        activity.setContentView(wrapper);
        wrapper.onResume();
        wrapper.open("rtmp://localhost/live/example", "", 1);
        step("MediaViewWrapper.open, sdk open type", MediaSdk.type());
        wrapper.setRecording(true);
        step("MediaViewWrapper.getRecording", wrapper.getRecording());
        wrapper.close("");
        step("MediaViewWrapper.close, sdk closed", MediaSdk.isCLose());
        wrapper.onPause();
        wrapper.onDestroy();

        // short video
        MMCSDK.Initialize(activity);
        File temp = activity.getCacheDir();
        // A one-element array, so the anonymous listener can set the flag while the local itself
        // stays final.
        final boolean[] opened = {false};
        IShortVideoRecorder recorder = new MMCSDK().CreateShortVideoRecorder("camera", temp.getPath(), new IShortVideoRecorder.IListener() {
            public void onShortVideoRecorderCameraOpened(int cameraId) {
                step("listener: camera opened", cameraId);
                opened[0] = true;
            }
            public void onShortVideoRecorderRecordingStopped(int recordedId) {
                step("listener: recording stopped", recordedId);
            }
            public void onShortViewRecorderConvertToMp4Progress(float progress) {
            }
        });
        step("CreateShortVideoRecorder, state", recorder.CurrentState());
        activity.setContentView(recorder.GetPreviewView());
        recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        // Polls at most 100 times with 10 ms sleeps, about one second in all, idling the main
        // looper each time so callbacks posted there can run and set the flag.
        for (int i = 0; i < 100 && !opened[0]; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        step("OpenCamera, state", recorder.CurrentState());
        recorder.StartRecording(true);
        step("StartRecording, state", recorder.CurrentState());
        // the camera delivers frames
        Object sdcamera = ReflectionHelpers.getField(recorder, "_camera");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(sdcamera, "_cameraController"), "_camera");
        // Three frames of 640 * 480 * 3 / 2 = 460,800 bytes each, the size of one 640x480 picture
        // at 12 bits per pixel as in NV21.
        for (int i = 0; i < 3; ++i)
            ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        recorder.StopRecording();
        step("StopRecording, state", recorder.CurrentState());
        step("IsRecordingFileReady", recorder.IsRecordingFileReady());
        recorder.Release();
        step("Release, state", recorder.CurrentState());
    }
}
