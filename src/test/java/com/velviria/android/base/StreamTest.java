/*
 * Tests for stream plumbing: push and pull connections between providers and consumers with their
 * return codes, the rule that connections are made only on the thread registered with
 * StreamDeviceCaller, RunnableHandler's send and post, and the StreamUtils and CameraUtils
 * helpers. The nested classes expose the protected dispatch and pull calls so tests can move data
 * directly. setUp registers the main looper before each test, and every connect or disconnect on
 * that thread succeeds or fails only by port type and existing links. Calls from another thread
 * return -2 or have no effect. The later tests trace buffer sizes, plane layouts, orientations and
 * preview choices with concrete numbers.
 */
package com.velviria.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.velviria.android.video.SDCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Stream connections, calling thread, RunnableHandler (B1); StreamUtils and CameraUtils (B2). */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    static StreamDeviceBase.StreamPortDescription desc(StreamBase.InterfaceType type) {
        // All ports share the Buffer data type and Copy transfer and differ only in interface
        // type, so a connection succeeds or fails on interface type and existing links.
        return new StreamDeviceBase.StreamPortDescription(type, StreamBase.DataType.Buffer, StreamBase.DataTransferWay.Copy);
    }

    public static class PushConsumer extends StreamPushConsumer {
        public final List<StreamData> received = new ArrayList<>();
        public PushConsumer() {
            super(desc(StreamBase.InterfaceType.PushConsumer));
        }
        @Override
        protected synchronized void onPushDataFromProvider(StreamPushProvider provider, long stmId, StreamData stmdata) {
            // Keeps a clone of each delivery; synchronized so concurrent deliveries are recorded
            // one at a time.
            received.add(stmdata.Clone());
        }
    }

    static class PushProvider extends StreamPushProvider {
        PushProvider() {
            super(desc(StreamBase.InterfaceType.PushProvider));
        }
        void Push(StreamData data) {
            // Dispatches on stream id 0 to every connected consumer.
            DispatchDataToConnectedConsumers(0, data);
        }
    }

    /** Gives as many bytes of 7 as asked for. */
    public static class PullProvider extends StreamPullProvider {
        public PullProvider() {
            super(desc(StreamBase.InterfaceType.PullProvider));
        }
        @Override
        protected int onPullDataFromConsumer(StreamPullConsumer consumer, long stmId, StreamData stmData) {
            // Fills only the window from offset to offset + length and reports that length as the
            // count served.
            java.util.Arrays.fill(stmData.buffer, stmData.bufferOffset, stmData.bufferOffset + stmData.bufferLength, (byte) 7);
            return stmData.bufferLength;
        }
    }

    static class PullConsumer extends StreamPullConsumer {
        PullConsumer() {
            super(desc(StreamBase.InterfaceType.PullConsumer));
        }
        int Pull(StreamData data) {
            // Returns the provider's count, or -1 once the consumer is no longer connected.
            return PullDataFromProvider(0, data);
        }
    }

    @Before
    public void setUp() {
        // Registers the main looper's thread as the one allowed to change connections.
        StreamDeviceCaller.Initialize(Looper.getMainLooper());
    }

    @Test
    public void pushProviderFeedsEveryConnectedConsumer() {
        PushProvider provider = new PushProvider();
        PushConsumer first = new PushConsumer();
        PushConsumer second = new PushConsumer();
        assertEquals(0, provider.ConnectConsumer(first, null));
        // Connecting the same consumer twice still returns 0 and does not double its deliveries:
        // after two pushes with a disconnect in between, first holds one item and second holds
        // two.
        assertEquals(0, provider.ConnectConsumer(first, null));
        assertEquals(0, provider.ConnectConsumer(second, null));
        // A consumer already linked to one provider is refused by another.
        assertEquals(-1, new PushProvider().ConnectConsumer(first, null));
        // A push provider refuses a pull consumer.
        assertEquals(-1, provider.ConnectConsumer(new PullConsumer(), null));
        provider.Push(new StreamData());
        provider.DisconnectConsumer(first);
        provider.Push(new StreamData());
        assertEquals(1, first.received.size());
        assertEquals(2, second.received.size());
        // Data handed in from a provider the consumer has left is ignored.
        first.HandlePushData(provider, 0, new StreamData());
        assertEquals(1, first.received.size());
    }

    @Test
    public void pullProviderServesOneConsumer() {
        PullProvider provider = new PullProvider();
        PullConsumer consumer = new PullConsumer();
        assertEquals(0, provider.ConnectConsumer(consumer, null));
        // A pull provider serves one consumer; a second one is refused.
        assertEquals(-1, provider.ConnectConsumer(new PullConsumer(), null));
        StreamData data = new StreamData();
        data.buffer = new byte[8];
        data.bufferOffset = 2;
        data.bufferLength = 4;
        // Offset 2 and length 4 fill indices 2 through 5, so index 5 is 7 and index 6 keeps 0.
        assertEquals(4, consumer.Pull(data));
        assertEquals(7, data.buffer[5]);
        assertEquals(0, data.buffer[6]);
        StreamPullProvider.IPullData pull = provider.GetPullInterface(consumer);
        provider.DisconnectConsumer(consumer);
        // After the disconnect, the pull call and the interface fetched before it both return -1,
        // and looking up the interface gives null.
        assertEquals(-1, consumer.Pull(data));
        assertEquals(-1, pull.PullData(consumer, 0, data));
        assertNull(provider.GetPullInterface(consumer));
    }

    @Test
    public void connectionsOnlyOnTheCallingThread() throws Exception {
        PushProvider provider = new PushProvider();
        PushConsumer consumer = new PushConsumer();
        provider.ConnectConsumer(consumer, null);
        AtomicInteger result = new AtomicInteger();
        Thread other = new Thread(() -> {
            result.set(new PullProvider().ConnectConsumer(new PullConsumer(), null));
            provider.DisconnectConsumer(consumer);
        });
        other.start();
        other.join();
        // Connecting from an unregistered thread returns -2, and the disconnect made there has no
        // effect, so the consumer still gets the push.
        assertEquals(-2, result.get());
        provider.Push(new StreamData());
        assertEquals(1, consumer.received.size());
    }

    @Test
    public void runnableHandlerPostsAndSends() throws Exception {
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        RunnableHandler handler = new RunnableHandler(thread.getLooper());
        List<String> ran = new ArrayList<>();
        handler.SendRunnable(() -> {
            // a send from the handler's own thread runs at once
            handler.SendRunnable(() -> ran.add("inner " + (Thread.currentThread() == thread)));
            ran.add("outer");
        });
        // The list is complete as soon as the outer send returns, so the send waits for its
        // runnable; the nested send ran inline on the handler thread.
        assertEquals("[inner true, outer]", ran.toString());
        handler.PostRunnable(() -> ran.add("posted"));
        // A posted runnable only queues; idling that thread's looper runs it.
        shadowOf(thread.getLooper()).idle();
        assertEquals(3, ran.size());
        thread.quit();

        // StreamDeviceCaller runs calls from other threads on the calling thread
        List<Thread> threads = new ArrayList<>();
        Thread other = new Thread(() -> StreamDeviceCaller.Call(() -> threads.add(Thread.currentThread())));
        other.start();
        // The main looper is idled repeatedly while the other thread lives, so the call it queued
        // there can run; join(10) polls in between.
        while (other.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            other.join(10);
        }
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void streamUtilsRules() {
        // For YV12 at 100x10 the arithmetic gives a luma stride of 112 and a chroma stride of 64:
        // 112*10 + 2*64*5 = 1760. NV21 gives 1560, more than the plain 100*10*3/2 = 1500. RGB_565
        // is 640*480*2 = 614400, and JPEG is unsupported (-1).
        assertEquals(1760, StreamUtils.BufferSizeFromImageFormat(100, 10, ImageFormat.YV12));
        assertEquals(1560, StreamUtils.BufferSizeFromImageFormat(100, 10, ImageFormat.NV21));
        assertEquals(614400, StreamUtils.BufferSizeFromImageFormat(640, 480, ImageFormat.RGB_565));
        assertEquals(-1, StreamUtils.BufferSizeFromImageFormat(640, 480, ImageFormat.JPEG));
        assertTrue(StreamUtils.CheckSizeIsLegalForImageFormat(360, 640, ImageFormat.NV21));
        // 360x640 passes for NV21 but not for YV12, and NV21 refuses 640x481, whose height is odd.
        assertEquals(false, StreamUtils.CheckSizeIsLegalForImageFormat(360, 640, ImageFormat.YV12));
        assertEquals(false, StreamUtils.CheckSizeIsLegalForImageFormat(640, 481, ImageFormat.NV21));
        // RGBA refuses a width of 641, and I420 refuses 640x480.
        assertEquals(false, StreamUtils.CheckSizeIsLegalForStreamDataFormat(641, 480, StreamData.PictureDescription.Format.RGBA));
        assertEquals(false, StreamUtils.CheckSizeIsLegalForStreamDataFormat(640, 480, StreamData.PictureDescription.Format.I420));
        assertEquals(StreamUtils.PictureRatio.ratio16to9, StreamUtils.CalculatePictureRatio(1920, 1080));
        assertEquals(StreamUtils.PictureRatio.ratio3to4, StreamUtils.CalculatePictureRatio(480, 640));
        assertEquals(StreamUtils.PictureRatio.ratio9to16, StreamUtils.CalculatePictureRatio(1080, 1920));
        // A square size matches none of the listed ratios.
        assertEquals(StreamUtils.PictureRatio.ratioNone, StreamUtils.CalculatePictureRatio(100, 100));

        // YV12 is repacked into the NV21 layout: luminance, then V and U interleaved
        StreamData.PictureDescription yv12 = new StreamData.PictureDescription();
        // At 16x2 the luma plane is 32 bytes, and the V and U planes take 16 bytes each with a
        // stride of 16, so V starts at 32 and U at 48.
        yv12.width = 16;
        yv12.height = 2;
        yv12.fmt = StreamData.PictureDescription.Format.YV12;
        byte[] frame = new byte[StreamUtils.BufferSizeFromImageFormat(16, 2, ImageFormat.YV12)];
        frame[32] = 5;  // first V
        frame[48] = 6;  // first U
        byte[][] planes = StreamUtils.SplitNV21Planes(frame, yv12);
        // Plane 0 is the 32-byte luma; plane 1 begins with V then U.
        assertEquals(32, planes[0].length);
        assertEquals(5, planes[1][0]);
        assertEquals(6, planes[1][1]);
    }

    @Test
    public void cameraUtilsRules() {
        // No camera info has been registered yet, so no front camera is found.
        assertEquals(-1, CameraUtils.FindCameraIdByFacingType(Camera.CameraInfo.CAMERA_FACING_FRONT));
        for (int facing = 0; facing < 2; ++facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Registers a back camera at id 0 with orientation 90 and a front camera at id 1 with
            // orientation 270.
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        assertEquals(1, CameraUtils.FindCameraIdByFacingType(Camera.CameraInfo.CAMERA_FACING_FRONT));
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // The expected values equal (270 + 90) mod 360 = 0 for the front camera at rotation 90,
        // and (90 - 270 + 360) mod 360 = 180 for the back camera at rotation 270.
        assertEquals(0, CameraUtils.CalculateCameraOrientation(display, Camera.CameraInfo.CAMERA_FACING_FRONT));
        shadowOf(display).setRotation(Surface.ROTATION_270);
        assertEquals(180, CameraUtils.CalculateCameraOrientation(display, Camera.CameraInfo.CAMERA_FACING_BACK));
        // Texture output is reported as supported in this environment.
        assertTrue(CameraUtils.isCameraSupportTextureOutput);

        // preview sizes here: 320x240 and 640x480
        Camera.Parameters parameters = Camera.open(0).getParameters();
        SDCamera.Configuration conf = new SDCamera.Configuration();
        conf.width = 640;
        conf.height = 360;
        conf.format = 12345;
        // The 640x360 request becomes the supported 640x480, and the unknown format 12345 is
        // replaced with NV21.
        CameraUtils.DefaultCameraPreconfiguration(parameters, conf);
        assertEquals(640, conf.width);
        assertEquals(480, conf.height);
        assertEquals(ImageFormat.NV21, conf.format);
        conf.width = 1280;
        conf.height = 720;
        CameraUtils.DefaultCameraPreconfiguration(parameters, conf);
        // 1280x720 matches neither preview size, and the width is set to 0.
        assertEquals(0, conf.width);
    }
}
