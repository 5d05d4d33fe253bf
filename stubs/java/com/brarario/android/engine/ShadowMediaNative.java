package com.brarario.android.engine;

import android.graphics.Bitmap;
import android.view.Surface;

import com.brarario.android.media.MediaCamera;
import com.brarario.android.media.MediaListener;
import com.brarario.android.media.MediaNative;
import com.me.relex.ui.MediaEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native media engine (libraries "mediacommon" and "hifun") behind MediaNative,
 * which is not part of this project. It is a Robolectric shadow of MediaNative, registered in
 * robolectric.properties. It keeps state from its inputs and answers from that state: flags set
 * are flags read, the open type lasts until close, frames are counted and the last raw (NV21)
 * frame of each video id is kept, the camera's under the open's preview video id, and under the
 * push video id too while push record is on. Where the engine drives Java, it does so through the
 * project's public API: camera on/off and front go to MediaCamera, whose frames come back in here.
 */
@Implements(MediaNative.class)
public class ShadowMediaNative
{
    /** What CheckUseCPU answers; 2 forces the CPU path. A test may set it. */
    public static int useCPU;
    /** The engine's cloud config; a test may fill it. */
    public static final Map<String, String> cloudConfig = new HashMap<>();

    public static String homeDir;
    public static String breakpadDir;
    public static MediaEvent event;
    public static MediaListener listener;
    public static final List<int[]> audioRoutes = new ArrayList<>();
    public static final List<int[]> connectivityChanges = new ArrayList<>();
    public static int[] codecReset;
    public static String props;
    public static int openType;
    public static String openUrl;
    public static String openParam;
    public static int videoId;
    public static int previewVideoId;
    public static int vbitrate;
    public static int duration;
    public static float position;
    public static boolean paused;
    public static boolean pushPaused;
    public static int framesPushed;
    public static long bytesPushed;
    public static final Map<Integer, Surface> surfaces = new HashMap<>();
    public static String musicFile;
    public static boolean musicPaused;
    public static float musicVolume = 1f;
    public static float musicMicVolume = 1f;
    public static int recordedFrames;
    public static String pushextUrl;
    public static int pushextVideoId;
    public static final List<Long> snappings = new ArrayList<>();
    public static String snapFile;
    public static final List<Object> waterMarks = new ArrayList<>();
    public static final List<Object[]> fileRequests = new ArrayList<>();

    private static final Map<String, Boolean> flags = new HashMap<>();
    private static final Map<Integer, Object[]> lastFrames = new HashMap<>();
    private static long openTick;
    private static long snapStart = -1;
    private static OutputStream recording;

    private static final MediaCamera.MediaCameraListener cameraListener = new MediaCamera.MediaCameraListener()
    {
        @Override
        public void onCameraData(int format, byte[] data, int width, int height, int fps, long timestamp, int orientation, boolean front)
        {
            showPreview(data, width, height);
            if (flag("pushRecord"))
            {
                lastFrames.put(videoId, lastFrames.get(previewVideoId));
                framesPushed++;
                bytesPushed += data.length;
            }
        }
    };

    /** Back to a fresh engine; tests call it before each case. */
    public static void reset()
    {
        useCPU = 0;
        cloudConfig.clear();
        homeDir = breakpadDir = props = openUrl = openParam = musicFile = pushextUrl = snapFile = null;
        event = null;
        listener = null;
        audioRoutes.clear();
        connectivityChanges.clear();
        codecReset = null;
        openType = videoId = previewVideoId = vbitrate = duration = framesPushed = recordedFrames = pushextVideoId = 0;
        position = 0;
        paused = pushPaused = musicPaused = false;
        bytesPushed = 0;
        surfaces.clear();
        musicVolume = musicMicVolume = 1f;
        snappings.clear();
        waterMarks.clear();
        fileRequests.clear();
        flags.clear();
        lastFrames.clear();
        snapStart = -1;
        recording = null;
    }

    /** The local camera is shown on the open's preview video id. */
    private static void showPreview(byte[] data, int width, int height)
    {
        lastFrames.put(previewVideoId, new Object[] {data.clone(), width, height});
    }

    private static boolean flag(String name)
    {
        Boolean value = flags.get(name);
        return value != null && value;
    }

    private static boolean setFlag(String name, boolean value)
    {
        flags.put(name, value);
        return true;
    }

    /** NV21 to ARGB pixels. */
    private static int[] argbOf(byte[] nv21, int width, int height)
    {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                int lum = nv21[y * width + x] & 0xff;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = Math.max(0, Math.min(255, (int) (lum + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (lum - 0.344f * u - 0.714f * v)));
                int b = Math.max(0, Math.min(255, (int) (lum + 1.772f * u)));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static boolean writeJpeg(Bitmap bitmap, String fileName)
    {
        try (FileOutputStream out = new FileOutputStream(fileName))
        {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Implementation protected static void initBreakpad(String dir) { breakpadDir = dir; }
    @Implementation protected static void init(String dir) { homeDir = dir; }
    @Implementation protected static void setEvent(MediaEvent e) { event = e; }
    @Implementation protected static void setListener(MediaListener l) { listener = l; }
    @Implementation protected static void audioRouteChanged(int from, int to) { audioRoutes.add(new int[] {from, to}); }
    @Implementation protected static void connectivityChanged(int from, int to) { connectivityChanges.add(new int[] {from, to}); }
    @Implementation protected static void resetCodec(int flag, int omxFailed) { codecReset = new int[] {flag, omxFailed}; }
    @Implementation protected static void PropsUpdate(int appid, int appVersionId, String appTraceId) { props = appid + "/" + appVersionId + "/" + appTraceId; }

    @Implementation
    protected static String cloudConfigStr(String name, String defaultValue)
    {
        return cloudConfig.containsKey(name) ? cloudConfig.get(name) : defaultValue;
    }

    @Implementation
    protected static int cloudConfigInt(String name, int defaultValue)
    {
        return cloudConfig.containsKey(name) ? Integer.parseInt(cloudConfig.get(name)) : defaultValue;
    }

    @Implementation protected static int CheckUseCPU() { return useCPU; }

    /** KB per second pushed since the open. */
    @Implementation
    protected static float networkTest()
    {
        long elapsed = Math.max(1, getTickCount() - openTick);
        return bytesPushed / 1024f * 1000f / elapsed;
    }

    @Implementation protected static void crashMe() { throw new IllegalStateException("media crash test"); }
    @Implementation protected static long tickCount() { return System.nanoTime() / 1000000L; }
    @Implementation protected static long getTickCount() { return System.nanoTime() / 1000000L; }

    // session

    @Implementation
    protected static void setPlayback(int bitrate, int dur, float pos)
    {
        vbitrate = bitrate;
        duration = dur;
        position = pos;
    }

    @Implementation
    protected static void open(int type, String url, String param, int id, int previewId)
    {
        openType = type;
        openUrl = url;
        openParam = param;
        videoId = id;
        previewVideoId = previewId;
        openTick = getTickCount();
        framesPushed = 0;
        bytesPushed = 0;
    }

    @Implementation
    protected static void setOpenUrlAndVideoId(String url, String param, int id)
    {
        openUrl = url;
        openParam = param;
        videoId = id;
    }

    @Implementation
    protected static void close(String utcMarker)
    {
        openType = 0;
        paused = pushPaused = false;
    }

    @Implementation protected static int type() { return openType; }
    @Implementation protected static void pushPause() { pushPaused = true; }
    @Implementation protected static void pushResume() { pushPaused = false; }
    @Implementation protected static void seek(float pos) { position = pos; }
    @Implementation protected static void pause() { paused = true; }
    @Implementation protected static void resume() { paused = false; }

    // frames

    @Implementation
    protected static void push(byte[] buf, int len, int w, int h, int fps, long dts)
    {
        framesPushed++;
        bytesPushed += len;
    }

    @Implementation
    protected static void push2(byte[] pixels, int pixelsBytes, int width, int height, int orientation, boolean mirror, int fps, long tick)
    {
        lastFrames.put(videoId, new Object[] {pixels.clone(), width, height});
        framesPushed++;
        bytesPushed += pixelsBytes;
    }

    @Implementation protected static void setVideoSurface(int id, Surface surface) { surfaces.put(id, surface); }

    @Implementation
    protected static Bitmap snapshot(int id)
    {
        Object[] frame = lastFrames.get(id);
        if (frame == null)
            return null;
        int width = (Integer) frame[1];
        int height = (Integer) frame[2];
        return Bitmap.createBitmap(argbOf((byte[]) frame[0], width, height), width, height, Bitmap.Config.ARGB_8888);
    }

    // sound

    @Implementation protected static void setMicMute(boolean mute) { setFlag("micMute", mute); }
    @Implementation protected static boolean getMicMute() { return flag("micMute"); }
    @Implementation protected static void setMute(boolean mute) { setFlag("mute", mute); }
    @Implementation protected static boolean getMute() { return flag("mute"); }

    @Implementation
    protected static boolean openBackgroudMusic(String fileName)
    {
        if (fileName == null || !new File(fileName).isFile())
            return false;
        musicFile = fileName;
        musicPaused = false;
        return true;
    }

    @Implementation
    protected static boolean closeBackgroudMusic()
    {
        boolean open = musicFile != null;
        musicFile = null;
        return open;
    }

    @Implementation
    protected static boolean pauseBackgroudMusic()
    {
        musicPaused = musicFile != null;
        return musicPaused;
    }

    @Implementation
    protected static boolean resumeBackgroudMusic()
    {
        musicPaused = false;
        return musicFile != null;
    }

    @Implementation protected static boolean cycleBackgroudMusic(boolean cycle) { return setFlag("musicCycle", cycle) && musicFile != null; }
    @Implementation protected static void adjustBackgroudMusicVolume(float magnification) { musicVolume = magnification; }
    @Implementation protected static void adjustBackgroudMusicMicVolume(float magnification) { musicMicVolume = magnification; }

    // camera, through MediaCamera

    @Implementation protected static boolean cameraSetCameraFront(boolean front) { return MediaCamera.getInstance().setFront(front); }
    @Implementation protected static boolean cameraGetCameraFront() { return MediaCamera.getInstance().getFront(); }
    @Implementation protected static boolean cameraHasCameraFront() { return MediaCamera.getInstance().hasFront(); }
    @Implementation protected static void cameraSetBeautify(boolean beautify) { setFlag("beautify", beautify); }
    @Implementation protected static boolean cameraGetBeautify() { return flag("beautify"); }

    @Implementation
    protected static void setCameraEnabled(boolean opened)
    {
        setFlag("cameraEnabled", opened);
        if (opened)
            MediaCamera.getInstance().startCamera(cameraListener);
        else
            MediaCamera.getInstance().stopCamera();
    }

    @Implementation protected static boolean getCameraEnabled() { return flag("cameraEnabled"); }
    @Implementation protected static void setPushRecord(boolean record) { setFlag("pushRecord", record); }
    @Implementation protected static boolean getPushRecord() { return flag("pushRecord"); }

    // pictures and files

    @Implementation
    protected static boolean writeRGBAToJpegFile(byte[] rgba, int len, int width, int height, boolean mirror, int orientation, boolean rgbReverse, String fileName)
    {
        if (rgba == null || len < width * height * 4)
            return false;
        int turn = (orientation % 360 + 360) % 360;
        boolean sideways = turn == 90 || turn == 270;
        int outWidth = sideways ? height : width;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                int i = (y * width + x) * 4;
                int r = rgba[rgbReverse ? i + 2 : i] & 0xff;
                int b = rgba[rgbReverse ? i : i + 2] & 0xff;
                int mx = mirror ? width - 1 - x : x;
                // turned clockwise
                int tx = turn == 90 ? height - 1 - y : turn == 180 ? width - 1 - mx : turn == 270 ? y : mx;
                int ty = turn == 90 ? mx : turn == 180 ? height - 1 - y : turn == 270 ? width - 1 - mx : y;
                argb[ty * outWidth + tx] = ((rgba[i + 3] & 0xff) << 24) | (r << 16) | ((rgba[i + 1] & 0xff) << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, outWidth, sideways ? width : height, Bitmap.Config.ARGB_8888);
        return writeJpeg(bitmap, fileName);
    }

    @Implementation
    protected static boolean takeOnePicture(String fileName)
    {
        Bitmap bitmap = snapshot(videoId);
        return bitmap != null && writeJpeg(bitmap, fileName);
    }

    @Implementation protected static void takePictureFromMp4File(int num, String mp4File, String savePath) { fileRequests.add(new Object[] {"pictures", num, mp4File, savePath}); }
    @Implementation protected static void mergeMultiMp4FileToSingleMp4File(String[] mp4Files, String merged) { fileRequests.add(new Object[] {"merge", mp4Files, merged}); }

    // video recorder

    private static void record(byte[] data, int len)
    {
        if (recording == null)
            return;
        try
        {
            recording.write(data, 0, len);
            recordedFrames++;
        }
        catch (IOException e)
        {
            recording = null;
        }
    }

    @Implementation protected static void videoRecorderOnGpuPush(byte[] buf, int len, int w, int h, int fps, long dts) { record(buf, len); }
    @Implementation
    protected static void videoRecorderOnCpuPush(byte[] pixels, int bytes, int w, int h, int fps, long tick, int orientation, boolean mirror)
    {
        showPreview(pixels, w, h);
        record(pixels, bytes);
    }

    @Implementation
    protected static boolean startRecordShortVideo(String fileName, int width, int height, int bitrate)
    {
        if (recording != null)
            return false;
        try
        {
            recording = new FileOutputStream(fileName);
            recordedFrames = 0;
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Implementation
    protected static void stopRecordShortVideo()
    {
        try
        {
            if (recording != null)
                recording.close();
        }
        catch (IOException e)
        {
        }
        recording = null;
    }

    // snap

    @Implementation protected static boolean snapSetUseGpu(boolean enabled) { return setFlag("snapUseGpu", enabled); }
    @Implementation protected static boolean snapGetUseGpu() { return flag("snapUseGpu"); }
    @Implementation protected static boolean snapSetEnabled(boolean opened) { return setFlag("snapEnabled", opened); }
    @Implementation protected static boolean snapGetEnabled() { return flag("snapEnabled"); }
    @Implementation protected static boolean snapSetLight(boolean open) { return setFlag("snapLight", open); }
    @Implementation protected static boolean snapGetLight() { return flag("snapLight"); }
    @Implementation protected static boolean snapSetFront(boolean front) { return setFlag("snapFront", front); }
    @Implementation protected static boolean snapGetFront() { return flag("snapFront"); }
    @Implementation protected static boolean snapHasFront() { return MediaCamera.getInstance().hasFront(); }
    @Implementation protected static boolean snapSetBeautify(boolean open) { return setFlag("snapBeautify", open); }
    @Implementation protected static boolean snapGetBeautify() { return flag("snapBeautify"); }
    @Implementation protected static boolean snapSetMicMute(boolean mute) { return setFlag("snapMicMute", mute); }
    @Implementation protected static boolean snapGetMicMute() { return flag("snapMicMute"); }

    /** Each snapping runs from true to false and is kept as its length in ms. */
    @Implementation
    protected static boolean snapSetSnapping(boolean snapping)
    {
        if (snapping && snapStart < 0)
            snapStart = getTickCount();
        else if (!snapping && snapStart >= 0)
        {
            snappings.add(getTickCount() - snapStart);
            snapStart = -1;
        }
        return true;
    }

    @Implementation protected static boolean snapGetSnapping() { return snapStart >= 0; }

    @Implementation
    protected static boolean snapFinishSnapping(String fileName, int orientation)
    {
        if (snappings.isEmpty())
            return false;
        snapFile = fileName;
        snappings.clear();
        return true;
    }

    @Implementation
    protected static boolean snapRemoveLastSnapping()
    {
        if (snappings.isEmpty())
            return false;
        snappings.remove(snappings.size() - 1);
        return true;
    }

    @Implementation
    protected static int[] snapGetSnappingInfos()
    {
        int[] infos = new int[snappings.size()];
        for (int i = 0; i < infos.length; ++i)
            infos[i] = snappings.get(i).intValue();
        return infos;
    }

    // pushext

    @Implementation protected static boolean pushextSetUseGpu(boolean enabled) { return setFlag("pushextUseGpu", enabled); }
    @Implementation protected static boolean pushextGetUseGpu() { return flag("pushextUseGpu"); }
    @Implementation protected static boolean pushextSetEnabled(boolean opened) { return setFlag("pushextEnabled", opened); }
    @Implementation protected static boolean pushextGetEnabled() { return flag("pushextEnabled"); }
    @Implementation protected static boolean pushextSetFront(boolean front) { return setFlag("pushextFront", front); }
    @Implementation protected static boolean pushextGetFront() { return flag("pushextFront"); }
    @Implementation protected static boolean pushextHasFront() { return MediaCamera.getInstance().hasFront(); }
    @Implementation protected static boolean pushextSetBeautify(boolean beautify) { return setFlag("pushextBeautify", beautify); }
    @Implementation protected static boolean pushextGetBeautify() { return flag("pushextBeautify"); }
    @Implementation protected static boolean pushextSetMicMute(boolean mute) { return setFlag("pushextMicMute", mute); }
    @Implementation protected static boolean pushextGetMicMute() { return flag("pushextMicMute"); }

    @Implementation
    protected static boolean pushextSetPushing(boolean pushing, String url, int id)
    {
        pushextUrl = url;
        pushextVideoId = id;
        return setFlag("pushextPushing", pushing);
    }

    @Implementation protected static boolean pushextGetPushing() { return flag("pushextPushing"); }
    @Implementation protected static boolean pushextSetPushingPause(boolean pause) { return setFlag("pushextPushingPause", pause); }
    @Implementation protected static boolean pushextGetPushingPause() { return flag("pushextPushingPause"); }

    // watermarks

    @Implementation protected static void addWaterMarkAnimationFixPos(byte[][] pixels, int width, int height, int x, int y) { waterMarks.add(pixels); }
    @Implementation protected static void addWaterMarkAnimation(byte[][] pixels, int[] widths, int[] heights, int[] x, int[] y) { waterMarks.add(pixels); }
    @Implementation protected static void addWaterMarkImage(byte[] pixels, int width, int height, int x, int y) { waterMarks.add(pixels); }
    @Implementation protected static void clearWaterMark() { waterMarks.clear(); }

    @Implementation
    protected static void removeLastWaterMark()
    {
        if (!waterMarks.isEmpty())
            waterMarks.remove(waterMarks.size() - 1);
    }
}
