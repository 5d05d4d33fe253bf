/*
 * Declares the Java entry points of the native engine. None has a Java body, so a call only
 * carries its arguments across JNI, and any check on them, such as a length against its array,
 * happens in the engine. The declarations fall into groups for setup, the open session, frames,
 * sound, camera, pictures, the short-video recorder, snap, pushext and watermarks. Names and
 * parameter types must stay as they are, because JNI binds each method to its native symbol by
 * name and signature.
 */
package com.brarario.android.media;

import android.graphics.Bitmap;
import android.view.Surface;

import com.me.relex.ui.MediaEvent;

/**
 * JNI bridge to the native media engine (libraries "mediacommon" and "hifun", loaded by
 * MediaSdk.init). Every method here is implemented by the engine.
 */
public class MediaNative
{
    public static native void initBreakpad(String homeDir);
    public static native void init(String homeDir);
    public static native void setEvent(MediaEvent event);
    public static native void setListener(MediaListener listener);
    public static native void audioRouteChanged(int from, int to);
    /**
     * Takes a (from, to) pair in the same shape as
     * MediaConnectivityListener.onConnectivityChanged.
     */
    public static native void connectivityChanged(int from, int to);
    public static native void resetCodec(int preLibMainCodecFlag, int preLibMainCodecOmxFailed);
    public static native void PropsUpdate(int appid, int appVersionId, String appTraceId);
    public static native String cloudConfigStr(String name, String defaultValue);
    public static native int cloudConfigInt(String name, int defaultValue);
    public static native int CheckUseCPU();
    public static native float networkTest();
    public static native void crashMe();
    public static native long tickCount();
    public static native long getTickCount();

    // session
    public static native void setPlayback(int vbitrate, int duration, float position);
    public static native void open(int openType, String openUrl, String openParam, int videoId, int previewVideoId);
    public static native void setOpenUrlAndVideoId(String openUrl, String openParam, int videoId);
    public static native void close(String utcMarker);
    public static native int type();
    public static native void pushPause();
    public static native void pushResume();
    public static native void seek(float pos);
    public static native void pause();
    public static native void resume();

    // frames
    public static native void push(byte[] buf, int len, int w, int h, int fps, long dts);
    /**
     * push2 puts orientation and mirror before fps and tick, while videoRecorderOnCpuPush takes
     * them after. Orientation and fps are both int, so swapping them still compiles, and each
     * caller must keep its own method's order.
     */
    public static native void push2(byte[] pixels, int pixelsBytes, int pixelsWidth, int pixelsHeight, int orientation, boolean mirror, int fps, long tick);
    /**
     * MediaView.bind hands in the Surface of its SurfaceHolder here, tying that view to a video
     * id; MediaVideoRecorder's CPU path binds id 0.
     */
    public static native void setVideoSurface(int videoId, Surface surface);
    public static native Bitmap snapshot(int videoId);

    // sound
    public static native void setMicMute(boolean mute);
    public static native boolean getMicMute();
    public static native void setMute(boolean mute);
    public static native boolean getMute();
    public static native boolean openBackgroudMusic(String mp3FileName);
    public static native boolean closeBackgroudMusic();
    public static native boolean pauseBackgroudMusic();
    public static native boolean resumeBackgroudMusic();
    public static native boolean cycleBackgroudMusic(boolean bCycle);
    public static native void adjustBackgroudMusicVolume(float magnification);
    public static native void adjustBackgroudMusicMicVolume(float magnification);

    // camera
    public static native boolean cameraSetCameraFront(boolean front);
    public static native boolean cameraGetCameraFront();
    public static native boolean cameraHasCameraFront();
    public static native void cameraSetBeautify(boolean beautify);
    public static native boolean cameraGetBeautify();
    public static native void setCameraEnabled(boolean opened);
    public static native boolean getCameraEnabled();
    public static native void setPushRecord(boolean record);
    public static native boolean getPushRecord();

    // pictures and files
    public static native boolean writeRGBAToJpegFile(byte[] rgbaData, int rgbaDataLen, int output_width, int output_height, boolean bMirror, int orientation, boolean bRGBReverse, String fileName);
    public static native boolean takeOnePicture(String fileName);
    public static native void takePictureFromMp4File(int num, String mp4File, String savePath);
    public static native void mergeMultiMp4FileToSingleMp4File(String[] mp4Files, String mergedMp4File);

    // video recorder
    public static native void videoRecorderOnGpuPush(byte[] buf, int len, int w, int h, int fps, long dts);
    /**
     * MediaVideoRecorder.onCameraData reaches this through MediaSdk, passing data.length as
     * pixelsBytes and the camera's front flag as mirror; the GPU variant above takes the same
     * parameters as push.
     */
    public static native void videoRecorderOnCpuPush(byte[] pixels, int pixelsBytes, int pixelsWidth, int pixelsHeight, int fps, long tick, int orientation, boolean mirror);
    public static native boolean startRecordShortVideo(String fileName, int width, int height, int bitrate);
    public static native void stopRecordShortVideo();

    // snap
    public static native boolean snapSetUseGpu(boolean enabled);
    /**
     * snap and pushext each keep their own set of switches. MediaVideoRecorder.bind reads, through
     * MediaSdk, the GPU switch of whichever group matches the current open type to choose its
     * frame path.
     */
    public static native boolean snapGetUseGpu();
    public static native boolean snapSetEnabled(boolean opened);
    public static native boolean snapGetEnabled();
    public static native boolean snapSetLight(boolean open);
    public static native boolean snapGetLight();
    public static native boolean snapSetFront(boolean front);
    public static native boolean snapGetFront();
    public static native boolean snapHasFront();
    public static native boolean snapSetBeautify(boolean open);
    public static native boolean snapGetBeautify();
    public static native boolean snapSetMicMute(boolean mute);
    public static native boolean snapGetMicMute();
    public static native boolean snapSetSnapping(boolean snapping);
    public static native boolean snapGetSnapping();
    public static native boolean snapFinishSnapping(String fileName, int orientation);
    public static native boolean snapRemoveLastSnapping();
    public static native int[] snapGetSnappingInfos();

    // pushext
    public static native boolean pushextSetUseGpu(boolean enabled);
    /**
     * pushext shares snap's GPU, enabled, front, beautify and mic switches but has no light
     * switch, and its pushing switch takes a URL and a video id along with the flag.
     */
    public static native boolean pushextGetUseGpu();
    public static native boolean pushextSetEnabled(boolean opened);
    public static native boolean pushextGetEnabled();
    public static native boolean pushextSetFront(boolean front);
    public static native boolean pushextGetFront();
    public static native boolean pushextHasFront();
    public static native boolean pushextSetBeautify(boolean beautify);
    public static native boolean pushextGetBeautify();
    public static native boolean pushextSetMicMute(boolean mute);
    public static native boolean pushextGetMicMute();
    public static native boolean pushextSetPushing(boolean pushing, String pushUrl, int videoId);
    public static native boolean pushextGetPushing();
    public static native boolean pushextSetPushingPause(boolean pushingPause);
    public static native boolean pushextGetPushingPause();

    // watermarks
    public static native void addWaterMarkAnimationFixPos(byte[][] pixels, int width, int height, int fix_x, int fix_y);
    /**
     * Unlike the FixPos variant, which takes one width, height and position for all of its pixel
     * arrays, this one takes width, height and position as arrays beside the pixel arrays.
     */
    public static native void addWaterMarkAnimation(byte[][] pixels, int[] width_set, int[] height_set, int[] x, int[] y);
    public static native void addWaterMarkImage(byte[] pixels, int width, int height, int x, int y);
    public static native void clearWaterMark();
    public static native void removeLastWaterMark();
}
