/*
 * Drives MediaSdk end to end on Robolectric, with the native engine replaced by ShadowMediaNative,
 * whose static fields record whatever reached it. MediaCameraTest shares three helpers from here.
 * setUpDevice builds a back and a front camera and resets each singleton it names, idle drains the
 * camera handler and then the main looper, and cameraFrame feeds one preview frame. Every test
 * except callsBeforeInitAreRefused starts with MediaSdk.init. Broadcasts go through the
 * application, and the main looper is drained so receivers run before the assertions.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.FrameLayout;

import com.brarario.android.engine.ShadowMediaNative;
import com.me.relex.camerafilter.widget.CameraSurfaceView;
import com.me.relex.config.AVMediaConfig;
import com.me.relex.config.MediaSDKEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaSdkTest {

    private Application app;

    /** Two cameras, back (0) and front (1), as a phone has them; a fresh process's static state. */
    public static void setUpDevice() {
        // facing 0 is back and 1 is front; each value serves both as the CameraInfo facing and as
        // the camera id.
        for (int facing = 0; facing < 2; ++facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // gClosed set to true matches a closed session, which session() expects isCLose to report
        // right after init.
        MediaSdk.gContext = null;
        MediaSdk.gClosed = true;
        // Clearing these singletons makes the next getInstance build fresh ones, so state left by
        // one test does not carry into the next.
        ReflectionHelpers.setStaticField(MediaCamera.class, "gCamera", null);
        ReflectionHelpers.setStaticField(MediaConnectivityManager.class, "gManager", null);
        ReflectionHelpers.setStaticField(MediaVideoRecorder.class, "gRecorder", null);
        AVMediaConfig.DestoryInstance();
        MediaSDKEvent.DestoryInstance();
        // Resets what the engine shadow recorded, such as pushed frames and the open type.
        ShadowMediaNative.reset();
    }

    /** Runs what the camera thread and the main looper have queued. */
    public static void idle() {
        // Work queued on MediaCamera's handler runs first, then the main looper, so callbacks the
        // camera thread posts there also finish within this call.
        shadowOf(((android.os.Handler) ReflectionHelpers.getField(MediaCamera.getInstance(), "mHandler")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frame the open camera of MediaCamera delivers, as the device would. */
    public static void cameraFrame(byte[] frame) {
        Camera camera = ReflectionHelpers.getField(MediaCamera.getInstance(), "mCamera");
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
        idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so it is drained before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        setUpDevice();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void callsBeforeInitAreRefused() {
        // Both calls must throw before init, and open must not reach the engine, so openType stays
        // 0.
        try {
            MediaSdk.SupportPush();
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            MediaSdk.open(MediaSdk.OpenTypePush, "rtmp://u", "", 1, 0);
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(0, ShadowMediaNative.openType);
    }

    @Test
    public void initLoadsEngineOnce() {
        MediaSdk.init(app, true);
        // The home directory is the parent of the app's external files directory, and the
        // crash-dump directory is the same one.
        assertEquals(app.getExternalFilesDir(null).getParent(), ShadowMediaNative.homeDir);
        assertEquals(ShadowMediaNative.homeDir, ShadowMediaNative.breakpadDir);
        assertEquals(AVMediaConfig.Encode_PhysicsCalc_GPU, AVMediaConfig.GetInstance().GetEncode_PhysicsCalc());
        assertSame(MediaSDKEvent.GetInstance(), ShadowMediaNative.event);

        // Clearing the recorded home directory shows that a second init does not load the engine
        // again.
        ShadowMediaNative.homeDir = null;
        MediaSdk.init(app, false);
        assertNull(ShadowMediaNative.homeDir);
    }

    @Test
    public void initChoosesCpuWhereTheDeviceIsListed() {
        // A model on MediaSdk's list forces CPU encoding, and CheckPushEnv then reports 4, against
        // 1 once judgeUseGpu allows the GPU below.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "GT-I9502");
        MediaSdk.init(app, false);
        assertEquals(AVMediaConfig.Encode_PhysicsCalc_CPU, AVMediaConfig.GetInstance().GetEncode_PhysicsCalc());
        assertEquals(4, MediaSdk.CheckPushEnv());
        // With an unlisted model, a listed board or listed hardware still rules out the GPU; only
        // once both are ordinary is it allowed.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel");
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "YUSUN-X");
        assertFalse(MediaSdk.judgeUseGpu());
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "board");
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "mt6735m");
        assertFalse(MediaSdk.judgeUseGpu());
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "qcom");
        assertTrue(MediaSdk.judgeUseGpu());
        assertEquals(1, MediaSdk.CheckPushEnv());
    }

    @Test
    public void headsetRouteReachesEngineOnlyOnChange() {
        MediaSdk.init(app, false);
        // Sends a plug with state 1 twice, then one with no state, then state 0; the repeat and
        // the stateless one change nothing, so only two changes are recorded.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        broadcast(plug);
        broadcast(plug);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(2, ShadowMediaNative.audioRoutes.size());
        assertArrayEquals(new int[] {1, 2}, ShadowMediaNative.audioRoutes.get(0));
        assertArrayEquals(new int[] {2, 1}, ShadowMediaNative.audioRoutes.get(1));
    }

    @Test
    public void initKeepsOnlyTheApplicationContext() {
        final java.util.List<String> used = new java.util.ArrayList<>();
        // Records every system-service lookup and receiver registration made through it; init must
        // make neither through the given context.
        Context activity = new android.content.ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                used.add(name);
                return super.getSystemService(name);
            }

            @Override
            public Intent registerReceiver(android.content.BroadcastReceiver receiver, android.content.IntentFilter filter) {
                used.add("receiver");
                return super.registerReceiver(receiver, filter);
            }
        };
        MediaSdk.init(activity, false);
        assertTrue(used.isEmpty());
    }

    @Test
    public void connectivityChangeReachesEngine() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is active before init, so init starts from mobile and the first change recorded
        // is mobile to wifi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MediaSdk.init(app, false);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A repeated broadcast with an unchanged network is not forwarded; losing the network is,
        // as wifi to none.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(2, ShadowMediaNative.connectivityChanges.size());
        assertArrayEquals(new int[] {MediaConnectivityManager.NETWORK_MOBILE, MediaConnectivityManager.NETWORK_WIFI}, ShadowMediaNative.connectivityChanges.get(0));
        assertArrayEquals(new int[] {MediaConnectivityManager.NETWORK_WIFI, MediaConnectivityManager.NETWORK_NONE}, ShadowMediaNative.connectivityChanges.get(1));
    }

    @Test
    public void session() {
        MediaSdk.init(app, false);
        assertTrue(MediaSdk.isCLose());
        // Opening a playback session leaves the closed state and records its type; close later
        // brings the type back to 0.
        MediaSdk.open(MediaSdk.OpenTypePlayback, "http://u/v", "p", 7, 0);
        assertFalse(MediaSdk.isCLose());
        assertEquals(MediaSdk.OpenTypePlayback, MediaSdk.type());
        // The later URL and id replace the ones given to open in what the engine sees.
        MediaSdk.setOpenUrlAndVideoId("http://u/w", "q", 8);
        MediaSdk.setPlayback(800, 60, 0.5f);
        MediaSdk.seek(0.25f);
        MediaSdk.pause();
        MediaSdk.pushPause();
        assertEquals("http://u/w", ShadowMediaNative.openUrl);
        assertEquals(8, ShadowMediaNative.videoId);
        assertEquals(0.25f, ShadowMediaNative.position, 0f);
        assertTrue(ShadowMediaNative.paused && ShadowMediaNative.pushPaused);
        MediaSdk.resume();
        MediaSdk.pushResume();
        assertFalse(ShadowMediaNative.paused || ShadowMediaNative.pushPaused);
        MediaSdk.close("utc");
        assertTrue(MediaSdk.isCLose());
        assertEquals(0, MediaSdk.type());
    }

    @Test
    public void framesArePushedAndRawOnesShown() {
        MediaSdk.init(app, false);
        MediaSdk.open(MediaSdk.OpenTypePush, "rtmp://u", "", 3, 0);
        // Each of the two push paths reaches the engine once.
        MediaSdk.push(new byte[100], 100, 4, 4, 16, 0L);
        MediaSdk.push2(new byte[24], 24, 4, 4, 90, false, 16, 1L);
        assertEquals(2, ShadowMediaNative.framesPushed);
        MediaView view = new MediaView(app);
        // Id 3 matches the id given to open, and the snapshot is 4 pixels wide like the pushed
        // frames; id 4 has nothing to show.
        view.bind(3);
        Bitmap bitmap = view.snapshot();
        assertEquals(4, bitmap.getWidth());
        view.bind(4);
        assertNull(view.snapshot());
        // The only requirement on networkTest here is a positive result.
        assertTrue(MediaSdk.networkTest() > 0);
    }

    @Test
    public void sound() throws Exception {
        MediaSdk.init(app, false);
        MediaSdk.setMicMute(true);
        MediaSdk.setMute(true);
        assertTrue(MediaSdk.getMicMute() && MediaSdk.getMute());
        // Opening a missing file fails, while an existing temp file succeeds even though it is
        // empty.
        assertFalse(MediaSdk.openBackgroudMusic("/no/such.mp3"));
        File music = File.createTempFile("music", ".mp3");
        assertTrue(MediaSdk.openBackgroudMusic(music.getPath()));
        assertTrue(MediaSdk.pauseBackgroudMusic());
        assertTrue(MediaSdk.resumeBackgroudMusic());
        assertTrue(MediaSdk.cycleBackgroudMusic(true));
        MediaSdk.adjustBackgroudMusicVolume(0.5f);
        MediaSdk.adjustBackgroudMusicMicVolume(0.25f);
        assertEquals(0.5f, ShadowMediaNative.musicVolume, 0f);
        assertEquals(0.25f, ShadowMediaNative.musicMicVolume, 0f);
        assertTrue(MediaSdk.closeBackgroudMusic());
        // Once the music is closed, pausing has nothing to act on and fails.
        assertFalse(MediaSdk.pauseBackgroudMusic());
    }

    @Test
    public void cameraThroughEngine() {
        MediaSdk.init(app, false);
        MediaSdk.open(MediaSdk.OpenTypePushNew, "", "", 0, 0);
        assertTrue(MediaSdk.hasCameraFront());
        assertTrue(MediaSdk.setCameraFront(true));
        assertTrue(MediaSdk.getCameraFront());
        MediaSdk.setBeautify(true);
        assertTrue(MediaSdk.getBeautify());
        MediaSdk.setPushRecord(true);
        assertTrue(MediaSdk.getPushRecord());
        MediaSdk.setCameraEnabled(true);
        // Enabling the camera opens it through the camera handler, so idle runs before the checks;
        // front was chosen first, so camera 1 opens.
        idle();
        assertTrue(MediaSdk.getCameraEnabled());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 480 * 640 * 3 / 2 = 460800 bytes is one NV21 frame at the camera's size, and it is
        // pushed to the engine once.
        cameraFrame(new byte[480 * 640 * 3 / 2]);
        assertEquals(1, ShadowMediaNative.framesPushed);
        // Disabling closes the camera without any idle, as the null mCamera right after shows.
        MediaSdk.setCameraEnabled(false);
        assertFalse(MediaSdk.getCameraEnabled());
        assertNull(ReflectionHelpers.getField(MediaCamera.getInstance(), "mCamera"));
    }

    @Test
    public void picturesAndFiles() throws Exception {
        MediaSdk.init(app, false);
        File jpeg = File.createTempFile("rgba", ".jpg");
        // 8 * 4 * 4 = 128 bytes fits 8x4 pixels of 4 bytes each; the file must start with the two
        // bytes every JPEG file starts with.
        assertTrue(MediaSdk.writeRGBAToJpegFile(new byte[8 * 4 * 4], 128, 8, 4, true, 90, true, jpeg.getPath()));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // 10 bytes cannot hold 8x4 RGBA pixels, so the write fails.
        assertFalse(MediaSdk.writeRGBAToJpegFile(new byte[10], 10, 8, 4, false, 0, false, jpeg.getPath()));

        File picture = File.createTempFile("picture", ".jpg");
        // With no frame pushed yet there is nothing to capture; after one push2 a JPEG is written.
        assertFalse(MediaSdk.takeOnePicture(picture.getPath()));
        MediaSdk.push2(new byte[24], 24, 4, 4, 0, false, 16, 0L);
        assertTrue(MediaSdk.takeOnePicture(picture.getPath()));
        assertEquals((byte) 0xD8, Files.readAllBytes(picture.toPath())[1]);

        // Both file jobs go to the engine; the first is recorded under the name pictures, the
        // second with its output path in slot 2.
        MediaSdk.takePictureFromMp4File(3, "/a.mp4", "/pics");
        MediaSdk.mergeMultiMp4FileToSingleMp4File(new String[] {"/a.mp4", "/b.mp4"}, "/ab.mp4");
        assertEquals("pictures", ShadowMediaNative.fileRequests.get(0)[0]);
        assertEquals("/ab.mp4", ShadowMediaNative.fileRequests.get(1)[2]);
    }

    @Test
    public void shortVideoOnCpu() throws Exception {
        MediaSdk.init(app, false);
        File video = File.createTempFile("short", ".mp4");
        // A second start while recording is refused.
        assertTrue(MediaSdk.startRecordShortVideo(video.getPath(), 480, 640, 800));
        assertFalse(MediaSdk.startRecordShortVideo(video.getPath(), 480, 640, 800));
        FrameLayout parent = new FrameLayout(app);
        // On the CPU path, binding adds a MediaView to the parent once queued work runs.
        MediaSdk.videoRecorderBind(parent);
        idle();
        assertTrue(parent.getChildAt(0) instanceof MediaView);
        cameraFrame(new byte[480 * 640 * 3 / 2]);
        MediaSdk.videoRecorderOnGpuPush(new byte[10], 10, 480, 640, 16, 0L);
        MediaSdk.stopRecordShortVideo();
        // One camera frame and one GPU push are recorded, and the file length 460800 + 10 shows
        // both buffers' bytes were written.
        assertEquals(2, ShadowMediaNative.recordedFrames);
        assertEquals(480 * 640 * 3 / 2 + 10, video.length());
        // Unbinding removes the view and closes the camera.
        MediaSdk.videoRecorderUnbind(parent);
        assertEquals(0, parent.getChildCount());
        assertNull(ReflectionHelpers.getField(MediaCamera.getInstance(), "mCamera"));
    }

    @Test
    public void shortVideoOnGpuForSnap() {
        MediaSdk.init(app, false);
        MediaSdk.open(MediaSdk.OpenTypeSnap, "", "", 0, 0);
        // In a snap session with the GPU on, binding adds a CameraSurfaceView that records until
        // it is unbound.
        assertTrue(MediaSdk.snapSetUseGpu(true));
        FrameLayout parent = new FrameLayout(app);
        MediaSdk.videoRecorderBind(parent);
        CameraSurfaceView view = (CameraSurfaceView) parent.getChildAt(0);
        assertTrue(view.getRecording());
        MediaSdk.videoRecorderUnbind(parent);
        assertFalse(view.getRecording());
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void snap() {
        MediaSdk.init(app, false);
        assertTrue(MediaSdk.snapSetEnabled(true) && MediaSdk.snapGetEnabled());
        assertTrue(MediaSdk.snapSetLight(true) && MediaSdk.snapGetLight());
        assertTrue(MediaSdk.snapSetFront(true) && MediaSdk.snapGetFront());
        assertTrue(MediaSdk.snapHasFront());
        assertTrue(MediaSdk.snapSetBeautify(true) && MediaSdk.snapGetBeautify());
        assertTrue(MediaSdk.snapSetMicMute(true) && MediaSdk.snapGetMicMute());
        // Finishing fails while no snapping has been recorded.
        assertFalse(MediaSdk.snapFinishSnapping("/snap.mp4", 0));
        // Two start/stop rounds make two snapping pieces; removing the last leaves one, finishing
        // then succeeds, and afterwards remove has nothing left and fails.
        MediaSdk.snapSetSnapping(true);
        assertTrue(MediaSdk.snapGetSnapping());
        MediaSdk.snapSetSnapping(false);
        MediaSdk.snapSetSnapping(true);
        MediaSdk.snapSetSnapping(false);
        assertEquals(2, MediaSdk.snapGetSnappingInfos().length);
        assertTrue(MediaSdk.snapRemoveLastSnapping());
        assertEquals(1, MediaSdk.snapGetSnappingInfos().length);
        assertTrue(MediaSdk.snapFinishSnapping("/snap.mp4", 0));
        assertFalse(MediaSdk.snapRemoveLastSnapping());
    }

    @Test
    public void pushext() {
        MediaSdk.init(app, false);
        assertTrue(MediaSdk.pushextSetUseGpu(true) && MediaSdk.pushextGetUseGpu());
        assertTrue(MediaSdk.pushextSetEnabled(true) && MediaSdk.pushextGetEnabled());
        assertTrue(MediaSdk.pushextSetFront(true) && MediaSdk.pushextGetFront());
        assertTrue(MediaSdk.pushextHasFront());
        assertTrue(MediaSdk.pushextSetBeautify(true) && MediaSdk.pushextGetBeautify());
        assertTrue(MediaSdk.pushextSetMicMute(true) && MediaSdk.pushextGetMicMute());
        // Pushing takes a URL and a video id, and the id reaches the engine.
        assertTrue(MediaSdk.pushextSetPushing(true, "rtmp://x", 5) && MediaSdk.pushextGetPushing());
        assertEquals(5, ShadowMediaNative.pushextVideoId);
        assertTrue(MediaSdk.pushextSetPushingPause(true) && MediaSdk.pushextGetPushingPause());
    }

    @Test
    public void pushextRefusesGpuAndPushingWhereUnsupported() {
        MediaSdk.init(app, false);
        // At SDK level 17 the GPU is unsupported, so turning it on fails while turning it off
        // succeeds; at 13 push is unsupported too, and the URL never reaches the engine.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        assertFalse(MediaSdk.SupportGPU());
        assertFalse(MediaSdk.pushextSetUseGpu(true));
        assertFalse(MediaSdk.pushextGetUseGpu());
        assertTrue(MediaSdk.pushextSetUseGpu(false));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        assertFalse(MediaSdk.SupportPush());
        assertFalse(MediaSdk.pushextSetPushing(false, "rtmp://x", 5));
        assertNull(ShadowMediaNative.pushextUrl);
    }

    @Test
    public void waterMarks() {
        MediaSdk.init(app, false);
        // Three marks are added and the last one removed, leaving two; clear then removes the
        // rest.
        MediaSdk.addWaterMarkImage(new byte[16], 2, 2, 0, 0);
        MediaSdk.addWaterMarkAnimationFixPos(new byte[][] {new byte[16]}, 2, 2, 1, 1);
        MediaSdk.addWaterMarkAnimation(new byte[][] {new byte[16]}, new int[] {2}, new int[] {2}, new int[] {0}, new int[] {0});
        MediaSdk.removeLastWaterMark();
        assertEquals(2, ShadowMediaNative.waterMarks.size());
        MediaSdk.clearWaterMark();
        assertEquals(0, ShadowMediaNative.waterMarks.size());
    }

    @Test
    public void environment() {
        MediaSdk.init(app, false);
        assertTrue(MediaSdk.SupportPush());
        assertTrue(MediaSdk.SupportGPU());
        // On this default device checkUseCPU is expected to return 0.
        assertEquals(0, MediaSdk.checkUseCPU());
        long tick = MediaSdk.tickCount();
        // getTickCount must not run behind a tickCount value read earlier.
        assertTrue(MediaSdk.getTickCount() >= tick);
        MediaSdk.resetCodec(1, 0);
        assertArrayEquals(new int[] {1, 0}, ShadowMediaNative.codecReset);
        MediaSdk.cloudConfigPropsUpdate(10, 2, "trace");
        // The three props reach the engine joined by slashes.
        assertEquals("10/2/trace", ShadowMediaNative.props);
        ShadowMediaNative.cloudConfig.put(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE, "1200");
        // A value present in the cloud config is parsed as an int; a missing name returns the
        // given default, 16.
        assertEquals(1200, MediaSdk.cloudConfigInt(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE, 820));
        assertEquals(16, MediaSdk.cloudConfigInt(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_FRAMERATE, 16));
        assertEquals("1200", MediaSdk.cloudConfigStr(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE, ""));
        assertEquals("none", MediaSdk.cloudConfigStr("other", "none"));
        try {
            // The test passes only if crashMe throws an IllegalStateException.
            MediaSdk.crashMe();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
