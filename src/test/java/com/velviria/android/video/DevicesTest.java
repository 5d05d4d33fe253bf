/*
 * Tests the camera and audio stream devices and the factory that builds devices by name. Each
 * device is created through StreamDeviceFactory with a listener that records only event ids. The
 * tests enable and disable devices, query them through ControlDevice commands, and connect test
 * consumers or providers to their numbered ports. Asynchronous results are awaited by idling the
 * main looper.
 */
package com.velviria.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Looper;

import com.velviria.android.audio.SDAudio;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamDeviceBase;
import com.velviria.android.base.StreamDeviceCaller;
import com.velviria.android.base.StreamDeviceFactory;
import com.velviria.android.base.StreamPullConsumer;
import com.velviria.android.base.StreamPushProvider;
import com.velviria.android.base.StreamTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** SDCamera (B3), SDAudio (B4) and the device factory (B5). */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private final List<Integer> events = new ArrayList<>();
    /**
     * Keeps the event ids in order of arrival. Tests check them with contains, so duplicates and
     * order do not matter.
     */
    private final StreamDeviceBase.IStreamDeviceEventListener listener = (device, evtId, ext) -> events.add(evtId);

    @Before
    public void setUp() {
        // Hands the device caller the main looper, the one waitFor idles. Only camera id 0 is
        // registered, facing back, so a front camera has no device to open.
        StreamDeviceCaller.Initialize(Looper.getMainLooper());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds a 640 by 480 NV21 camera with buffer output enabled, so port 1 delivers frame
     * buffers. The fps value is left to the caller so a test can pass 0.
     */
    private SDCamera camera(int facing, int fps) {
        SDCamera.CreationParam param = new SDCamera.CreationParam();
        param.enableBufferOutput = true;
        param.configuration = new SDCamera.Configuration();
        param.configuration.width = 640;
        param.configuration.height = 480;
        param.configuration.fps = fps;
        param.configuration.format = ImageFormat.NV21;
        param.configuration.facing = facing;
        return (SDCamera) StreamDeviceFactory.CreateDevice("sdcamera", param, listener);
    }

    /**
     * Fills a status parameter through the GetCurrentStatus command and returns the status it
     * holds.
     */
    private static SDCamera.Status status(SDCamera camera) {
        SDCamera.CameraStatusParameter status = new SDCamera.CameraStatusParameter();
        camera.ControlDevice(SDCamera.CtrlCmd_GetCurrentStatus, status);
        return status.status;
    }

    @Test
    public void cameraOpensAndDeliversFrames() throws Exception {
        SDCamera camera = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 15);
        // Port 1 carries NV21 buffers and port 2 carries textures. Both are push providers, and
        // ConnectConsumer returns 0 on success.
        assertEquals(2, camera.QueryPortDescription().length);
        StreamTest.PushConsumer buffers = new StreamTest.PushConsumer();
        StreamTest.PushConsumer textures = new StreamTest.PushConsumer();
        assertEquals(0, ((StreamPushProvider) camera.GetStreamPort(1).GetStream()).ConnectConsumer(buffers, null));
        assertEquals(0, ((StreamPushProvider) camera.GetStreamPort(2).GetStream()).ConnectConsumer(textures, null));
        assertEquals(StreamBase.DataType.Texture, camera.QueryPortDescriptionByPortId(2).dataType);

        assertEquals(0, camera.EnableDevice(true, null));
        // EnableDevice returns 0 at once while the camera is still Opening. The Opened event,
        // preceded by PreConfigureCamera, arrives later on the main looper.
        assertEquals(SDCamera.Status.Opening, status(camera));
        waitFor(() -> events.contains(SDCamera.ListenerEvt_Opened));
        assertTrue(events.contains(SDCamera.ListenerEvt_PreConfigureCamera));
        assertEquals(SDCamera.Status.Opened, status(camera));
        SDCamera.Configuration alive = new SDCamera.Configuration();
        assertEquals(0, camera.ControlDevice(SDCamera.CtrlCmd_GetAliveConfiguration, alive));
        assertEquals(640, alive.width);
        // Reconfiguration is refused with -1 while the camera is open, but is accepted once it is
        // closed.
        assertEquals(-1, camera.ControlDevice(SDCamera.CtrlCmd_Reconfiguration, alive));
        SDCamera.CameraEGLContextInfo egl = new SDCamera.CameraEGLContextInfo();
        camera.ControlDevice(SDCamera.CtrlCmd_GetOpenGLContext, egl);
        assertNotNull(egl.cameraTextureContext);

        Object controller = ReflectionHelpers.getField(camera, "_cameraController");
        Camera device = ReflectionHelpers.getField(controller, "_camera");
        ((ShadowCamera) Shadow.extract(device)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        StreamData frame = buffers.received.get(0);
        assertEquals(StreamData.PictureDescription.Format.NV21, ((StreamData.PictureDescription) frame.description).fmt);
        // the texture thread tells of each camera texture frame
        SDCameraTextureController textureController = ReflectionHelpers.getField(camera, "_textureController");
        assertNotNull(textureController.GetSurfaceTexture());
        // Calling the texture callback directly pushes one texture frame. It carries the external
        // OES target, the camera's EGL context and the controller's texture id.
        camera.onFrameTextureAvailable(textureController);
        StreamData texture = textures.received.get(0);
        assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.textureTarget);
        assertSame(egl.cameraTextureContext, texture.textureContext);
        assertEquals(textureController.GetTextureId(), texture.textureId);

        // Disabling is immediate: the status is Closed, the alive configuration is no longer
        // available, and the Android camera is released.
        assertEquals(0, camera.EnableDevice(false, null));
        assertEquals(SDCamera.Status.Closed, status(camera));
        assertEquals(-1, camera.ControlDevice(SDCamera.CtrlCmd_GetAliveConfiguration, alive));
        assertEquals(0, camera.ControlDevice(SDCamera.CtrlCmd_Reconfiguration, alive));
        assertTrue(((ShadowCamera) Shadow.extract(device)).isReleased());
        // Reset also clears the texture thread field.
        camera.Reset();
        assertNull(ReflectionHelpers.getField(camera, "_textureThread"));
    }

    @Test
    public void cameraRefusesBadConfigurationAndReportsOpenFailure() throws Exception {
        // An fps of 0 is refused synchronously with -1.
        assertEquals(-1, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 0).EnableDevice(true, null));
        SDCamera front = camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 15);
        // The missing front camera is not detected at enable time, which returns 0. The failure
        // arrives later as an Error event, leaving the device disabled and Closed.
        assertEquals(0, front.EnableDevice(true, null));
        waitFor(() -> events.contains(SDCamera.ListenerEvt_Error));
        assertFalse(front.IsDeviceEnabled());
        assertEquals(SDCamera.Status.Closed, status(front));
        front.Reset();
    }

    @Test
    public void runningCameraErrorDisablesTheDevice() throws Exception {
        SDCamera camera = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 15);
        assertEquals(0, camera.EnableDevice(true, null));
        waitFor(() -> events.contains(SDCamera.ListenerEvt_Opened));
        Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "_cameraController"), "_camera");
        // Takes the error callback the device registered on the Android camera and fires a
        // server-died error by hand.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(device, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, device);
        waitFor(() -> events.contains(SDCamera.ListenerEvt_Error));
        assertFalse(camera.IsDeviceEnabled());
        assertEquals(SDCamera.Status.Closed, status(camera));
        camera.Reset();
    }

    /**
     * Uses 44,100 Hz for every config. Tests vary the stream id and channel count to probe which
     * requests are accepted.
     */
    private static SDAudio.AudioConfig config(long streamid, int channels) {
        SDAudio.AudioConfig config = new SDAudio.AudioConfig();
        config.streamid = streamid;
        config.sampleRate = 44100;
        config.channelNum = channels;
        return config;
    }

    @Test
    public void audioCapturesAndPlays() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Every capture read returns only bytes of value 3, so the first byte received on
                // port 1 must be 3.
                java.util.Arrays.fill(audioData, offset, offset + size, (byte) 3);
                return size;
            }
        });
        SDAudio.CreationParam param = new SDAudio.CreationParam();
        param.purpose = SDAudio.CreationParam.Purpose.VoiceCall;
        SDAudio audio = (SDAudio) StreamDeviceFactory.CreateDevice("sdaudio", param, listener);
        assertEquals(0, audio.EnableDevice(true, null));

        StreamTest.PushConsumer mic = new StreamTest.PushConsumer();
        ((StreamPushProvider) audio.GetStreamPort(1).GetStream()).ConnectConsumer(mic, null);
        // Three channels are refused. A mono request is accepted once, and a second enable of
        // input is refused while input is on.
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_EnableInput, config(0, 3)));
        assertEquals(0, audio.ControlDevice(SDAudio.CtrlCmd_EnableInput, config(9, 1)));
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_EnableInput, config(0, 1)));
        SDAudio.AudioConfig input = new SDAudio.AudioConfig();
        assertEquals(0, audio.ControlDevice(SDAudio.CtrlCmd_GetInputConfig, input));
        // The input reports stream id 0 even though it was enabled with 9, so the stream id is not
        // taken from the request.
        assertEquals(0, input.streamid);
        assertTrue(input.bufferSize > 0);
        waitFor(() -> {
            synchronized (mic) {
                return !mic.received.isEmpty();
            }
        });
        synchronized (mic) {
            assertEquals(3, mic.received.get(0).buffer[0]);
            assertEquals(44100, ((StreamData.PCMDescription) mic.received.get(0).description).sampleRate);
        }

        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes of track writes whose first byte is 7, to show that output reached the
        // audio track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length > 0 && data[0] == 7)
                played.addAndGet(data.length);
        });
        new StreamTest.PullProvider().ConnectConsumer((StreamPullConsumer) audio.GetStreamPort(2).GetStream(), null);
        // Output for stream id 5 is accepted once. Enabling the same id again is refused.
        assertEquals(0, audio.ControlDevice(SDAudio.CtrlCmd_EnableOutput, config(5, 2)));
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_EnableOutput, config(5, 2)));
        SDAudio.AudioConfig output = config(5, 0);
        // The query is matched by stream id 5 and fills in the channel count of 2. Id 6 was never
        // enabled and is refused.
        assertEquals(0, audio.ControlDevice(SDAudio.CtrlCmd_GetOutputConfig, output));
        assertEquals(2, output.channelNum);
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_GetOutputConfig, config(6, 0)));
        waitFor(() -> played.get() > 0);

        int[] denied = new int[1];
        // ControlDevice from a thread other than the test's returns -2.
        Thread other = new Thread(() -> denied[0] = audio.ControlDevice(SDAudio.CtrlCmd_DisableInput, null));
        other.start();
        other.join();
        assertEquals(-2, denied[0]);

        // Reset disables the device, after which both input and output config queries return -1.
        audio.Reset();
        assertFalse(audio.IsDeviceEnabled());
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_GetInputConfig, input));
        assertEquals(-1, audio.ControlDevice(SDAudio.CtrlCmd_GetOutputConfig, output));
    }

    @Test
    public void factoryMakesTheThreeDevices() {
        // The layer renderer needs only default creation parameters and can be enabled at once.
        StreamDeviceBase renderer = StreamDeviceFactory.CreateDevice("sdlayerrenderer", new SDLayerRenderer.CreationParam(), listener);
        assertEquals(SDLayerRenderer.DeviceName, renderer.DeviceName());
        assertEquals(0, renderer.EnableDevice(true, null));
        assertTrue(renderer.IsDeviceEnabled());
        assertTrue(camera(0, 15) instanceof SDCamera);
        SDAudio.CreationParam param = new SDAudio.CreationParam();
        param.purpose = SDAudio.CreationParam.Purpose.Music;
        assertEquals(SDAudio.DeviceName, StreamDeviceFactory.CreateDevice("sdaudio", param, listener).DeviceName());
        // An unknown device name gives null, not an exception.
        assertNull(StreamDeviceFactory.CreateDevice("sdother", null, listener));
    }
}
