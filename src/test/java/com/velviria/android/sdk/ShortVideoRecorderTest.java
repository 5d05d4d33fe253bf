/*
 * Tests the short-video recorder that MMCSDK creates: camera preview, recording to a temporary
 * file, playback with music, conversion to MP4, and the calls it refuses. Robolectric shadows
 * stand in for the cameras, microphone, audio track, media player and codecs. Private fields
 * reached by reflection let the tests push camera frames and inspect the recording file. Each test
 * starts from a new recorder in the Idle state, created in setUp and released in tearDown.
 */
package com.velviria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoRecorderTest {

    /**
     * Records every callback so tests can wait on and assert camera ids, stop events and
     * conversion progress.
     */
    static class Listener implements IShortVideoRecorder.IListener {
        final List<Integer> opened = new ArrayList<>();
        final List<Integer> stopped = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        public void onShortVideoRecorderCameraOpened(int cameraId) { opened.add(cameraId); }
        public void onShortVideoRecorderRecordingStopped(int recordedId) { stopped.add(recordedId); }
        public void onShortViewRecorderConvertToMp4Progress(float p) { progress.add(p); }
    }

    private Application app;
    private File tempFolder;
    private Listener listener;
    private IShortVideoRecorder recorder;

    /** Two cameras and a microphone that hears a steady tone. */
    static void setUpDevices() {
        // Registers camera ids 0 and 1, each with facing equal to its id. Android's back facing is
        // 0 and front is 1, so the front camera is id 1 and the back camera is id 0.
        for (int facing = 0; facing < 2; ++facing) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Every microphone read fills the buffer with alternating 0x10 and 0x01 bytes. Later tests
        // detect the mic in played audio by a leading 0x10.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The 5 ms pause paces the reads, so capture threads do not spin and audio
                    // builds up over the sleeps in the tests.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                for (int i = 0; i < sizeInBytes; ++i)
                    audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0x10 : 0x01);
                return sizeInBytes;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        setUpDevices();
        app = RuntimeEnvironment.getApplication();
        tempFolder = app.getCacheDir();
        listener = new Listener();
        // The SDK is initialised with the application before any recorder is created. Tests that
        // build a second recorder rely on this having run.
        MMCSDK.Initialize(app);
        recorder = new MMCSDK().CreateShortVideoRecorder("camera", tempFolder.getPath(), listener);
    }

    @After
    public void tearDown() {
        recorder.Release();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Makes at most 500 tries at 10 ms each, about five seconds. Each try idles the main
        // looper so that callbacks posted there, such as the camera-opened event, can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a timeout fails the test here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private void openCamera() throws Exception {
        recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        waitFor(() -> !listener.opened.isEmpty());
    }

    /** A frame from the open camera, as the device delivers it. */
    private void cameraFrame(byte value) {
        // Goes from the recorder's camera wrapper to its controller and then to the Android
        // Camera. The preview callback registered there is the one the shadow will invoke.
        Object sdcamera = ReflectionHelpers.getField(recorder, "_camera");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(sdcamera, "_cameraController"), "_camera");
        // 640 * 480 * 3 / 2 = 460,800 bytes is the size of one 4:2:0 frame of 640 by 480. Every
        // byte is set to the given value.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, value);
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
    }

    private Map<Integer, Object> layers() {
        Object view = recorder.GetPreviewView();
        // Copies the preview view's layer map, so the test reads a snapshot keyed by layer id.
        // Layer 1 appears with camera frames and layer 2 during playback.
        return new HashMap<>(ReflectionHelpers.<Map<Integer, Object>>getField(view, "_layers"));
    }

    /** Counts the records of the recording file by type. */
    static Map<Character, Integer> records(String file) throws Exception {
        Map<Character, Integer> counts = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (true) {
                char type;
                try {
                    // Only end-of-file at a type byte ends the loop normally. A record cut short
                    // throws out of the method and fails the test.
                    type = (char) in.readByte();
                } catch (EOFException end) {
                    return counts;
                }
                in.readLong();
                in.readInt();
                in.readInt();
                in.readInt();
                in.skipBytes(in.readInt());
                counts.merge(type, 1, Integer::sum);
            }
        }
    }

    private String recordingFile() {
        // The recorder keeps the path of its temporary recording in this field. ClearRecordedFile
        // must leave it unchanged during a recording.
        return ReflectionHelpers.getField(recorder, "_tempRecordingFile");
    }

    @Test
    public void previewAndRecord() throws Exception {
        assertEquals(IShortVideoRecorder.State.Idle, recorder.CurrentState());
        assertNotNull(recorder.GetPreviewView());
        openCamera();
        // The front camera reports id 1, matching the ids registered in setUpDevices.
        assertEquals(Integer.valueOf(1), listener.opened.get(0));
        assertEquals(IShortVideoRecorder.State.Previewing, recorder.CurrentState());
        // Sent before recording starts, this frame reaches the preview layer but is not one of the
        // recorded video records counted below.
        cameraFrame((byte) 1);
        assertTrue(layers().containsKey(1));

        recorder.StartRecording(false);
        assertEquals(IShortVideoRecorder.State.Recording, recorder.CurrentState());
        cameraFrame((byte) 2);
        cameraFrame((byte) 3);
        // Leaves time for the microphone to deliver audio, so the file holds at least one 'A'
        // record.
        Thread.sleep(100);
        recorder.StopRecording();
        assertEquals(IShortVideoRecorder.State.Previewing, recorder.CurrentState());
        assertEquals(Integer.valueOf(1), listener.stopped.get(0));
        assertTrue(recorder.IsRecordingFileReady());
        Map<Character, Integer> counts = records(recordingFile());
        // Exactly two video records, one for each frame sent while recording.
        assertEquals(Integer.valueOf(2), counts.get('V'));
        assertTrue(counts.get('A') > 0);
        // The recorded size is 480 by 640, the 640 by 480 camera frame with width and height
        // swapped.
        assertEquals(new android.graphics.Point(480, 640), recorder.GetRecordingVideoSize());
    }

    private void recordThreeFrames() throws Exception {
        openCamera();
        recorder.StartRecording(false);
        for (int i = 0; i < 3; ++i) {
            cameraFrame((byte) i);
            // The 20 ms gap between frames gives the mic time to capture audio alongside the three
            // frames.
            Thread.sleep(20);
        }
        recorder.StopRecording();
    }

    @Test
    public void playbackShowsRecordedFramesWithMicSound() throws Exception {
        recordThreeFrames();
        final List<Integer> played = new ArrayList<>();
        // Counts only track writes whose first byte is 0x10, the microphone pattern, so the music
        // player cannot satisfy the check.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { if (data.length > 1 && data[0] == 0x10) played.add(data.length); });
        File music = File.createTempFile("music", ".mp3");
        // Gives the shadow player a one-second duration for the empty temp file, so it can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The third argument sets the music player's volume, shown by the left volume of 0.5
        // asserted below. The fourth is the microphone volume.
        recorder.StartPlayback(music.getPath(), true, 0.5f, 1f);
        assertEquals(IShortVideoRecorder.State.Playback, recorder.CurrentState());
        // Playback must show layer 2 and play at least one buffer of recorded mic sound before the
        // volume checks.
        waitFor(() -> layers().containsKey(2) && !played.isEmpty());
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(recorder, "_musicPlayer"));
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        recorder.ConfigPlaybackVolumes(0.2f, 0.3f);
        assertEquals(0.2f, player.getLeftVolume(), 0f);
        // ConfigPlaybackVolumes sets the music player volume and stores the mic volume in the
        // recorder.
        assertEquals(0.3f, (float) ReflectionHelpers.getField(recorder, "_micPhoneVolume"), 0f);
        recorder.StopPlayback();
        assertEquals(IShortVideoRecorder.State.Idle, recorder.CurrentState());
        // Once playback has stopped, new volumes are not applied: the stored mic volume stays at
        // 0.3.
        recorder.ConfigPlaybackVolumes(1f, 1f);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(recorder, "_micPhoneVolume"), 0f);
    }

    @Test
    public void restartedPlaybackStopsTheFirstPlayer() throws Exception {
        recordThreeFrames();
        File music = File.createTempFile("music", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.StartPlayback(music.getPath(), false, 1f, 1f);
        ShadowMediaPlayer first = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(recorder, "_musicPlayer"));
        // Starting playback again replaces the player. The first must end up in the END state, not
        // left playing.
        recorder.StartPlayback(music.getPath(), false, 1f, 1f);
        ShadowMediaPlayer second = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(recorder, "_musicPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        recorder.StopPlayback();
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
    }

    @Test
    public void convertToMp4() throws Exception {
        // Both encoders copy their input unchanged. Video buffers are 1 << 20 (1 MiB) and audio
        // buffers 1 << 16 (64 KiB).
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        recordThreeFrames();
        File mp4 = new File(tempFolder, "out.mp4");
        recorder.ConvertToMp4Asyncly(mp4.getPath(), null, null, true, 1f, 1f);
        // Progress is reported through the listener. The test waits for the final value 1 and then
        // checks that the first report was 0.
        waitFor(() -> listener.progress.contains(1f));
        assertEquals(0f, listener.progress.get(0), 0f);
        // Because the encoders pass data through, the file must exceed 3 * 640 * 480 = 921,600
        // bytes, one byte per pixel for each of the three frames.
        assertTrue(mp4.length() > 3 * 640 * 480);
    }

    @Test
    public void convertMixesMusicAtItsVolume() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // The MP3 decoder passes input through, so the extractor's raw PCM reaches the mixer as
        // decoded samples.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        final List<Short> encoded = new ArrayList<>();
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            // Records the first little-endian sample of each non-empty input, giving one entry per
            // encoded audio chunk. Inputs shorter than one sample are not counted.
            if (in.remaining() >= 2)
                encoded.add(in.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort());
            out.put(in);
        }));
        // one second of stereo music at 22050 Hz, every sample 1000
        File music = File.createTempFile("music", ".mp3");
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/mpeg", 22050, 2);
        // 22050 frames * 2 channels * 2 bytes = 88,200 bytes, one second of 16-bit stereo. Each
        // sample is written as 1000.
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(22050 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining())
            pcm.putShort((short) 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, pcm.array());
        openCamera();
        // Recording muted leaves the music as the only audio source in the conversion.
        recorder.StartRecording(true);
        cameraFrame((byte) 1);
        recorder.StopRecording();
        File mp4 = new File(tempFolder, "music.mp4");
        // A music volume of 0.5 scales each sample of 1000 to 500, the value asserted for the
        // first chunk.
        recorder.ConvertToMp4Asyncly(mp4.getPath(), music.getPath(), null, true, 0.5f, 1f);
        waitFor(() -> listener.progress.contains(1f));
        // 44100 mono samples in chunks of 1024
        assertEquals(44, encoded.size());
        assertEquals(Short.valueOf((short) 500), encoded.get(0));
    }

    @Test
    public void recordMuted() throws Exception {
        openCamera();
        recorder.StartRecording(true);
        cameraFrame((byte) 2);
        Thread.sleep(50);
        recorder.StopRecording();
        Map<Character, Integer> counts = records(recordingFile());
        // One frame while recording gives one video record. Muted recording writes no audio
        // records at all.
        assertEquals(Integer.valueOf(1), counts.get('V'));
        assertNull(counts.get('A'));
    }

    @Test
    public void refusals() throws Exception {
        try {
            // With no camera open, recording is refused with error code -1.
            recorder.StartRecording(false);
            fail("not previewing");
        } catch (MMCException expected) {
            assertEquals(-1, expected.ErrCode());
        }
        try {
            // 5 is neither back (0) nor front (1), so opening is refused.
            recorder.OpenCamera(5, false);
            fail("facing");
        } catch (MMCException expected) {
        }
        recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        // Recording is refused until the camera-opened callback has arrived, even though
        // OpenCamera has been called.
        try {
            recorder.StartRecording(false);
            fail("camera still opening");
        } catch (MMCException expected) {
        }
        waitFor(() -> !listener.opened.isEmpty());
        try {
            recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_BACK, false);
            fail("facing changes only when closed");
        } catch (MMCException expected) {
        }
        recorder.StartRecording(true);
        String file = recordingFile();
        // Clearing during a recording has no effect: the recording keeps the same temporary file
        // path.
        recorder.ClearRecordedFile();
        assertEquals(file, recordingFile());
        try {
            recorder.StartPlayback(null, false, 1f, 1f);
            fail("recording");
        } catch (MMCException expected) {
        }
        recorder.StopRecording();
        // After recording stops, clearing removes the recording, so the file is no longer ready
        // and playback is refused.
        recorder.ClearRecordedFile();
        assertFalse(recorder.IsRecordingFileReady());
        try {
            recorder.StartPlayback(null, false, 1f, 1f);
            fail("nothing recorded");
        } catch (MMCException expected) {
        }
    }

    @Test
    public void openCameraLeavesRecordingAndPlaybackStoppable() throws Exception {
        openCamera();
        recorder.StartRecording(true);
        try {
            // OpenCamera is refused while recording, but the recording can still be stopped and
            // reports id 1 through the listener.
            recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
            fail("recording");
        } catch (MMCException expected) {
        }
        recorder.StopRecording();
        assertEquals(Integer.valueOf(1), listener.stopped.get(0));
        File music = File.createTempFile("music", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.StartPlayback(music.getPath(), false, 1f, 1f);
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(recorder, "_musicPlayer"));
        // Opening the camera during playback ends the music player and returns the recorder to
        // Previewing.
        recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(IShortVideoRecorder.State.Previewing, recorder.CurrentState());
    }

    @Test
    public void backCameraHasIdZero() throws Exception {
        recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        waitFor(() -> !listener.opened.isEmpty());
        // The back camera reports id 0.
        assertEquals(Integer.valueOf(0), listener.opened.get(0));
    }

    @Test
    public void callsOffTheInitialisingThreadAreRefused() throws Exception {
        // Calls from a thread other than the one that created the recorder are refused.
        // GetPreviewView returns null, OpenCamera throws, and the thread check reports false
        // there.
        Thread other = new Thread(() -> {
            assertNull(recorder.GetPreviewView());
            try {
                recorder.OpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
                fail();
            } catch (MMCException expected) {
            }
            assertFalse(MMCSDK.VerifyCallingThreadQuietly("test"));
        });
        other.start();
        other.join();
        // The refused call from the other thread leaves the recorder Idle, and the creating thread
        // still passes the check.
        assertEquals(IShortVideoRecorder.State.Idle, recorder.CurrentState());
        assertTrue(MMCSDK.VerifyCallingThreadQuietly("test"));
    }

    @Test
    public void initializeRefusesAnUnusableSetup() throws Exception {
        try {
            // A null listener is refused with code -1, and a folder that does not exist with code
            // -2.
            new MMCSDK().CreateShortVideoRecorder("camera", tempFolder.getPath(), null);
            fail();
        } catch (MMCException expected) {
            assertEquals(-1, expected.ErrCode());
        }
        try {
            new MMCSDK().CreateShortVideoRecorder("camera", "/no/such/folder", listener);
            fail();
        } catch (MMCException expected) {
            assertEquals(-2, expected.ErrCode());
        }
    }
}
