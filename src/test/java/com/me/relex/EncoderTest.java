/*
 * Tests for how MediaSDKEvent stages encode parameters, how AVMediaConfig accepts a physics-calc
 * value, and how VideoEncoderCore picks its bitrate, gates pushed frames, feeds the short-video
 * recorder and splits NAL units. setUp clears the static size and bitrate overrides and registers
 * a shadow AVC encoder. That encoder copies each input buffer to its output and stores the last
 * MediaFormat it was configured with in a field, so each test can read the bitrate and width right
 * after building an encoder. The encode helper fills an input buffer by hand and drains the
 * encoder, so the number of frames pushed or recorded can be traced buffer by buffer.
 */
package com.me.relex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.brarario.android.engine.ShadowMediaNative;
import com.brarario.android.media.MediaSdk;
import com.brarario.android.media.MediaSdkTest;
import com.me.relex.camerafilter.video.VideoEncoderCore;
import com.me.relex.camerafilter.widget.CameraSurfaceView;
import com.me.relex.config.AVMediaConfig;
import com.me.relex.config.MediaSDKEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/** Encode parameters (A14) and VideoEncoderCore (A17). */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    /**
     * Last format the shadow encoder was configured with; every configure call overwrites it.
     */
    private MediaFormat configured;

    @Before
    public void setUp() {
        MediaSdkTest.setUpDevice();
        // These overrides are static and would carry over between tests, so each test starts with
        // all three at zero.
        VideoEncoderCore._overlapWidth = VideoEncoderCore._overlapHeight = VideoEncoderCore._overlapBitrate = 0;
        // 1 << 16 = 65536, the capacities the shadow codec is given.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                // Output equals input, so a queued 5-byte buffer drains as 5 bytes.
                out.put(in);
            }
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                configured = format;
            }
        }));
        MediaSdk.init(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void eventStagesAndMergesEncodeParameters() {
        MediaSDKEvent event = MediaSDKEvent.GetInstance();
        MediaSDKEvent.EncodeParam param = event.GetEncodeParam();
        // A fresh event starts with both flags set and a maximum bitrate of 820.
        assertTrue(param.paramChange && param.reset);
        assertEquals(820, param.maxBitrate);
        event.SetParamFlag();
        event.SetResetFlag();
        event.ResetEncodeParam(2500, 20);
        event.ResetEncodeParam(1200, 61);
        event.ResetCodec(9, 0);
        // After this sequence, which includes a frame rate of 61 and a codec value of 9, neither
        // flag is set.
        assertFalse(event.GetEncodeParam().paramChange || event.GetEncodeParam().reset);
        // A 1200/20 request is accepted; setting codec H then leaves both flags raised with those
        // exact values.
        assertTrue(event.ResetEncodeParam(1200, 20));
        event.ResetCodec(AVMediaConfig.VideoEncode_H, 0);
        param = event.GetEncodeParam();
        assertEquals(1200, param.maxBitrate);
        assertEquals(20, param.frameRate);
        assertEquals(AVMediaConfig.VideoEncode_H, param.encode);
        assertTrue(param.paramChange && param.reset);
    }

    @Test
    public void configAcceptsOnlyKnownPhysicsCalc() {
        AVMediaConfig config = AVMediaConfig.GetInstance();
        // Only values inside the known range are accepted; the End marker and -1 are refused and
        // leave CPU in place.
        assertTrue(config.SetEncode_PhysicsCalc(AVMediaConfig.Encode_PhysicsCalc_CPU));
        assertFalse(config.SetEncode_PhysicsCalc(AVMediaConfig.Encode_PhysicsCalc_End));
        assertFalse(config.SetEncode_PhysicsCalc(-1));
        assertEquals(AVMediaConfig.Encode_PhysicsCalc_CPU, config.GetEncode_PhysicsCalc());
    }

    @Test
    public void stagedParametersReachTheGpuEncoder() {
        MediaSDKEvent.GetInstance().ResetEncodeParam(1200, 20);
        CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication(), 0, 0);
        view.setRecording(true);
        // Starting a recording applies the staged 1200/20: the bitrate override becomes 1200 and
        // the format gets 1200 * 1024 = 1228800.
        assertEquals(1200, VideoEncoderCore._overlapBitrate);
        assertEquals(1200 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(20, (int) ReflectionHelpers.getField(view, "mFrameRate"));
        MediaSDKEvent.EncodeParam param = MediaSDKEvent.GetInstance().GetEncodeParam();
        // Applying the staged values clears both flags.
        assertFalse(param.paramChange || param.reset);
        // staged during the push: the next frame that the GL thread draws restarts the encoder
        Object first = ReflectionHelpers.getField(view, "mEncoder");
        MediaSDKEvent.GetInstance().ResetEncodeParam(1500, 25);
        // The GL callbacks are called directly here with null arguments; drawing one frame picks
        // up the newly staged values and builds a new encoder.
        view.onResume();
        view.onSurfaceCreated(null, null);
        view.onDrawFrame(null);
        assertNotSame(first, ReflectionHelpers.getField(view, "mEncoder"));
        // 1500 * 1024 = 1536000 after the restart, with a frame rate of 25.
        assertEquals(1500 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(25, (int) ReflectionHelpers.getField(view, "mFrameRate"));
        // The reference taken earlier shows the flags cleared again once the restart has consumed
        // them.
        assertFalse(param.paramChange || param.reset);
        assertTrue(view.getRecording());
        view.setRecording(false);
        // Stopping recording drops the encoder reference.
        assertNull(ReflectionHelpers.getField(view, "mEncoder"));
    }

    @Test
    public void bitrateFollowsSizeUnlessOverridden() throws Exception {
        new VideoEncoderCore(480, 640, 0, null);
        // Portrait 480x640 gets 820 kbps and portrait 720x1280 gets 1500, while landscape 1280x720
        // stays at 820.
        assertEquals(820 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        new VideoEncoderCore(720, 1280, 0, null);
        assertEquals(1500 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        new VideoEncoderCore(1280, 720, 0, null);
        assertEquals(820 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        VideoEncoderCore._overlapBitrate = 1000;
        VideoEncoderCore._overlapWidth = 360;
        new VideoEncoderCore(720, 1280, 0, null);
        // Nonzero overrides replace the computed values: for 720x1280 the bitrate becomes 1000 *
        // 1024 and the width 360.
        assertEquals(1000 * 1024, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(360, configured.getInteger(MediaFormat.KEY_WIDTH));
        // the host gives no input surface
        assertFalse(MediaSdk.encodeSurfaceSupported);
        assertFalse(VideoEncoderCore.testEncodeSurfaceSupported());
    }

    /** Queues what the input surface would have drawn, then drains. */
    private static void encode(VideoEncoderCore core, int flags) {
        // Reads the private codec by reflection, writes a four-byte start code plus one byte into
        // an input buffer and queues it with a 1.5 s timestamp and the given flags, then drains
        // without signalling end of stream.
        MediaCodec codec = ReflectionHelpers.getField(core, "mEncoder");
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(new byte[] {0, 0, 0, 1, 5});
        codec.queueInputBuffer(index, 0, 5, 1500000, flags);
        core.drainEncoder(false);
    }

    private static VideoEncoderCore startedEncoder() throws Exception {
        VideoEncoderCore core = new VideoEncoderCore(480, 640, 0, null);
        ((MediaCodec) ReflectionHelpers.getField(core, "mEncoder")).start();
        return core;
    }

    @Test
    public void pushWaitsForTwoKeyFramesAfterFormatChange() throws Exception {
        MediaSdk.open(MediaSdk.OpenTypePush, "rtmp://u", "", 1, 0);
        VideoEncoderCore core = startedEncoder();
        encode(core, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The codec-config buffer is pushed at once, bringing the count to 1.
        assertEquals(1, ShadowMediaNative.framesPushed);
        encode(core, 0);
        encode(core, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // A plain frame and the first key frame are both dropped, so the count stays at 1.
        assertEquals(1, ShadowMediaNative.framesPushed);
        encode(core, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        encode(core, 0);
        // The second key frame and the plain frame after it both go out, bringing the count to 3.
        assertEquals(3, ShadowMediaNative.framesPushed);
        encode(core, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        core.drainEncoder(true);
        encode(core, 0);
        // End of stream, a final drain and one more frame raise the count by one, to 4.
        assertEquals(4, ShadowMediaNative.framesPushed);
        core.release();
    }

    @Test
    public void snapAndPushextFramesGoToTheRecorder() throws Exception {
        MediaSdk.open(MediaSdk.OpenTypeSnap, "", "", 0, 0);
        File video = File.createTempFile("snap", ".h264");
        // Records 480x640 at 820 into a temporary file.
        MediaSdk.startRecordShortVideo(video.getPath(), 480, 640, 820);
        VideoEncoderCore core = startedEncoder();
        encode(core, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(core, 0);
        MediaSdk.stopRecordShortVideo();
        // Both buffers go to the recorder and none to the push path; the file holds 2 * 5 = 10
        // bytes.
        assertEquals(2, ShadowMediaNative.recordedFrames);
        assertEquals(0, ShadowMediaNative.framesPushed);
        assertEquals(10, video.length());
    }

    @Test
    public void naluSplitsAtStartCodesAndWraps() throws Exception {
        VideoEncoderCore core = new VideoEncoderCore(480, 640, 0, null);
        // Returns null while no stream has been loaded.
        assertNull(core.getNalu());
        byte[] stream = {0, 0, 0, 1, 7, 8, 0, 0, 0, 1, 5, 0, 0, 0, 1, 9};
        byte[] hStream = new byte[64];
        System.arraycopy(stream, 0, hStream, 0, stream.length);
        // A 16-byte stream is injected into a 64-byte buffer with its valid length set, and the
        // backing reader is an empty file.
        ReflectionHelpers.setField(core, "hStream", hStream);
        ReflectionHelpers.setField(core, "total", stream.length);
        ReflectionHelpers.setField(core, "mReadH264File", new FileInputStream(File.createTempFile("nalu", ".h264")));
        // Units split at each 00 00 00 01 into 6, 5 and 5 bytes; the fourth call, with the file
        // empty, returns the first unit again.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 7, 8}, core.getNalu());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 5}, core.getNalu());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 9}, core.getNalu());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 7, 8}, core.getNalu());
        core.release();
    }
}
