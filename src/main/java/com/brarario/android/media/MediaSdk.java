/*
 * Wraps the native media library behind one static API. init must run once with a Context before
 * most calls: it finds a home directory, reads the wired-headset state into gAudioRoute, loads the
 * native libraries, starts the native side, picks GPU or CPU encoding in AVMediaConfig, and
 * registers the event sink, a headset-plug receiver and a connectivity listener. Nearly every
 * other method first calls assertInited, which throws if gContext is still null, and then forwards
 * its arguments to MediaNative. Shared state is gContext (the init flag), gAudioRoute (kept
 * current by the receiver) and gClosed (flipped by open and close).
 */
package com.brarario.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.FrameLayout;

import com.me.relex.config.AVMediaConfig;
import com.me.relex.config.MediaSDKEvent;
import com.me.relex.ui.MediaEvent;

import java.io.File;

public class MediaSdk
{
    /**
     * Log tag for every message this class writes.
     */
    public final static String TAG = "liberty";

	//for encode set
    public static boolean encodeSurfaceSupported = true;

	public static final String CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE = "android.push.raw264.maxbitrate";
	public static final String CLOUD_CONFIG_NAME_VIDEO_FRAMERATE = "android.push.raw264.framerate";
    /**
     * Route codes are passed in (previous, new) pairs to MediaNative.audioRouteChanged. UNKNOWN
     * holds only until init sets a real route.
     */
    private static final int AUDIO_OUTPUT_ROUTE_UNKNOWN = 0;
    private static final int AUDIO_OUTPUT_ROUTE_SPEAKER = 1;
    private static final int AUDIO_OUTPUT_ROUTE_HEADPHONES = 2;

    /**
     * Starts true, so isCLose reports closed until the first open. open sets it false and close
     * sets it true, each before the native call runs.
     */
    protected static boolean gClosed = true;
    /**
     * Also serves as the init flag: assertInited tests it for null, and init returns at once when
     * it is set.
     */
    protected static Context gContext = null;

    public static boolean SupportPush()
    {
        // Needs init even though the answer depends only on the SDK level: API 14 and up reports
        // push support.
        assertInited();
        boolean supported = true;
        if (Build.VERSION.SDK_INT < 14)
        {
            supported = false;
        }
        return supported;
    }

    public static boolean SupportGPU()
    {
        // The result is true only when the API level is at least 18 and android.opengl.EGL14
        // loads. The init check comes after the version test, so it runs and can throw even on
        // older devices.
        boolean supported = true;
        if (Build.VERSION.SDK_INT < 18)
        {
            supported = false;
        } 
        assertInited();
        
        try
        {
            // The class is loaded only to test that it exists on this runtime.
            Class.forName("android.opengl.EGL14");
        }
        catch (Exception e)
        {
            // A lookup failure is printed and turns the result false. It is not rethrown.
            e.printStackTrace();
            supported = false;
        }
        return supported;
    }  
	
	// The listed boards, models and hardware use CPU encoding; the rest use GPU encoding when supported
    public static boolean judgeUseGpu() 
	{
        // Starts from SupportGPU, so this throws before init. The checks below can only turn GPU
        // off, never on.
        boolean useGpu = MediaSdk.SupportGPU();
        // Set by the first matching rule so later rules are skipped. For example, model "GT-I9502"
        // hits the second rule and the hardware and model-list rules never run.
        boolean findImpl = false;
		
        String board = android.os.Build.BOARD;
        String model = android.os.Build.MODEL;
		String hardware = android.os.Build.HARDWARE;
		String brand = android.os.Build.BRAND;

		if (!findImpl && board != null )
		{
			if (board.contains("YUSUN"))
			{
				useGpu = false;			
				findImpl = true;
			}
		}
		
		if (!findImpl && model != null)
		{
			// "H8S" and "H6S" are substring matches, so any model name containing them matches.
			// "GT-I9502" must match exactly.
			if (model.equals("GT-I9502") || model.contains("H8S") || model.contains("H6S"))
			{
				useGpu = false;			
				findImpl = true;
			}
		}
		
		if (!findImpl)
		{
			// Substring match on the hardware name, so any hardware string containing "mt6735" or
			// "pxa1908" selects CPU.
			if (hardware.contains("mt6735") || hardware.contains("pxa1908"))
			{
				useGpu = false;
				findImpl = true;
			}
		}

		if (!findImpl && model != null)
		{
			// These model names must match exactly, including case and spaces.
			if (model.equals("SM-G5308W") || model.equals("Nexus 7") || model.equals("EVA-AL00") 
				|| model.equals("GT-N7100") || model.equals("vivo X6A") || model.equals("R7Plus") 
				|| model.equals("Coolpad 5311") || model.equals("LNV-Lenovo A785e") || model.equals("MX4 Pro")
				|| model.equals("vivo Y18L")|| model.equals("R8207") || model.equals("vivo X3L"))
			{
				useGpu = false;			
				findImpl = true;
			}
		}

        // Logs the decision on every call, and init and CheckPushEnv each call this.
        Log.i(TAG, "MediaViewWrapper.judgeUseGpu brand=" + brand + ", hardware=" + hardware +", model=" + model+ 
			", sdkver=" + Build.VERSION.SDK_INT + ", useGpu=" + useGpu);
        return useGpu;
    }

	// Returns OpenTypePush when GPU encoding is used, otherwise OpenTypePushNew
	public static int CheckPushEnv()
	{
		// A device with API 18 or higher, EGL14 present and no listed board, model or hardware
		// gets 1 (OpenTypePush). Any match gives 4 (OpenTypePushNew).
		return (judgeUseGpu()?OpenTypePush:OpenTypePushNew);
	}

	public static void setEvent(MediaEvent event)
	{
		// Has no init check. init itself calls this with the MediaSDKEvent singleton.
		MediaNative.setEvent(event);
	}

    public static void setListener(MediaListener listener)
    {
        // Has no init check and forwards the listener unchanged.
        MediaNative.setListener(listener);
    }

    private static String getHomeDir(Context context)
    {
        // Prefers the external app files directory and falls back to the internal one. The parent
        // is returned, so ".../files" becomes the package directory one level above it.
        File desDir = context.getExternalFilesDir(null);
        if (desDir == null)
            desDir = context.getFilesDir();
        // A null result makes init throw a RuntimeException.
        if (desDir == null)
            return null;
        desDir = desDir.getParentFile();
        if (desDir == null)
            return null;
        return desDir.getAbsolutePath();
    }
    
    private static void loadLibrary(String lib)
    {
        try
        {
            // An Exception during loading is logged and swallowed, so init goes on to the next
            // step.
            System.loadLibrary(lib);
        }
        catch (Exception e)
        {

            Log.e(TAG, "load library " + lib + " failed, " + e.toString());
        }
    }

    /**
     * Values for the openType argument of open. CheckPushEnv chooses between OpenTypePush and
     * OpenTypePushNew.
     */
    public final static int OpenTypeNone = 0;
    public final static int OpenTypePush = 1; //now is working on push
    public final static int OpenTypePull = 2; //now is working on pull
    public final static int OpenTypePlayback = 3; //now is working on playback
    public final static int OpenTypePushNew = 4; //now is working on push
    public final static int OpenTypeConnect = 5; //now is working on connect video
    public final static int OpenTypeScreenRec = 6; //now is working on screen recording
	public final static int OpenTypePushext = 7;//now is working on pushext
	public final static int OpenTypeSnap = 8; //now is working on snap
	public final static int OpenTypePlayer = 9; //now is working on player

    /**
     * gAudioManager is assigned once in init. gAudioRoute is seeded there and then updated only by
     * HeadsetPlugReceiver.
     */
    protected static AudioManager gAudioManager = null;
    protected static int gAudioRoute = AUDIO_OUTPUT_ROUTE_UNKNOWN;
    /**
     * Registered by init for ACTION_HEADSET_PLUG. The "state" extra is 0 for unplugged (speaker)
     * and 1 for plugged (headphones). Other values change nothing.
     */
    private static class HeadsetPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents with no "state" extra are ignored.
            if (intent.hasExtra("state"))
            {
                int state = intent.getIntExtra("state", 0);
                Log.i(TAG, "HeadsetPlugReceiver.onReceive state=" + state);
                if (state == 0)
                {
                    // Native code hears only about real changes. ACTION_HEADSET_PLUG is sticky, so
                    // registration replays the current state; init has already set that same
                    // route, so no callback fires.
                    int prev = gAudioRoute;
                    gAudioRoute = AUDIO_OUTPUT_ROUTE_SPEAKER;
                    if (gAudioRoute != prev)
                    {
                        MediaNative.audioRouteChanged(prev, gAudioRoute);
                    }
                }
                else if (state == 1)
                {
                    // Plugging in headphones while on the speaker calls audioRouteChanged(1, 2). A
                    // repeated plug event with state 1 does nothing.
                    int prev = gAudioRoute;
                    gAudioRoute = AUDIO_OUTPUT_ROUTE_HEADPHONES;
                    if (gAudioRoute != prev)
                    {
                        MediaNative.audioRouteChanged(prev, gAudioRoute);
                    }
                }
            }
        }
    }
    
    public static void init(Context context, boolean breakpad)
    {
        // A second init is ignored, even one with a different Context or breakpad flag.
        if (gContext != null)
            return;
        // gContext is assigned before the home-directory check below. If that check throws,
        // assertInited will pass afterwards and later init calls return here.
        gContext = context.getApplicationContext();
        
        String homeDir = getHomeDir(gContext);
        if (homeDir == null)
            throw new RuntimeException();
        Log.i(TAG, "MediaSdk init, homeDir=" + homeDir);
        //audio manager
        {
            // This uses gContext, so an Activity passed in is not kept. The starting route comes
            // from the current wired-headset state, so it is never left as UNKNOWN after init.
            gAudioManager = (AudioManager) gContext.getSystemService(Context.AUDIO_SERVICE);
            if(gAudioManager.isWiredHeadsetOn())
            {
                gAudioRoute = AUDIO_OUTPUT_ROUTE_HEADPHONES;
            }
            else
            {
                gAudioRoute = AUDIO_OUTPUT_ROUTE_SPEAKER;
            }
            Log.i(TAG, "init gAudioRoute="+gAudioRoute);
        }

        // Both libraries load before the first MediaNative call in this method, since its native
        // methods need them.
        loadLibrary("mediacommon");
        loadLibrary("hifun");

        if (breakpad)
        {
            Log.i(TAG, "MediaSdk init breakpad enabled");
             // Crash reporting is set up with the same home directory and before MediaNative.init.
             MediaNative.initBreakpad(homeDir);
        }
        else
        {
            Log.i(TAG, "MediaSdk init breakpad disabled");
        }
        MediaNative.init(homeDir);
        // judgeUseGpu can run here only because gContext is already set; it reaches assertInited
        // through SupportGPU.
        AVMediaConfig.GetInstance().SetEncode_PhysicsCalc((judgeUseGpu()?AVMediaConfig.Encode_PhysicsCalc_GPU:AVMediaConfig.Encode_PhysicsCalc_CPU));
        setEvent(MediaSDKEvent.GetInstance());
        // The receiver instance is not stored in a field, so it stays registered on the
        // application context.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        gContext.registerReceiver(new HeadsetPlugReceiver(), receiverFilter);    
		
		//add network change ctrl
		MediaConnectivityManager.MediaConnectivityListener listener = new MediaConnectivityManager.MediaConnectivityListener() {
			@Override
			public void onConnectivityChanged(int from, int to) {
				MediaNative.connectivityChanged(from, to);
			}
		};
		// The returned instance is not kept. Only the listener passed in connects it to this
		// class.
		MediaConnectivityManager.getInstance(gContext, listener);
    }

    /**
     * This and the cloud-config methods below have no init check.
     */
    public static void resetCodec(int preLibMainCodecFlag, int preLibMainCodecOmxFailed)
    {
        MediaNative.resetCodec(preLibMainCodecFlag, preLibMainCodecOmxFailed);
    }
    
    public static void cloudConfigPropsUpdate(int appid, int appVersionId, String appTraceId)
    {
        MediaNative.PropsUpdate(appid, appVersionId, appTraceId);
    }

    public static String cloudConfigStr(String name, String defaultValue)
    {	
    	return MediaNative.cloudConfigStr(name, defaultValue);
    }

    public static int cloudConfigInt(String name, int defaultValue)
    {
		return MediaNative.cloudConfigInt(name, defaultValue);
    }

    private static void assertInited()
    {
        // Used by almost every public method. It logs and throws a RuntimeException with no
        // message when init has not run.
        if (gContext == null)
        {
            Log.e(TAG, "MediaSdk not inited");
            throw new RuntimeException();
        }
    }

    // 上层配置播放信息
    public static void setPlayback(int vbitrate, int duration, float position)
    {
        assertInited();
        MediaNative.setPlayback(vbitrate, duration, position);
    }

    public static void open(int openType, String openUrl, String openParam, int videoId, int previewVideoId)
    {
        assertInited();
        // Marked open before the native call, so isCLose returns false even if MediaNative.open
        // throws.
        gClosed = false;
        MediaNative.open(openType, openUrl, openParam, videoId, previewVideoId);       
    }

	public static void setOpenUrlAndVideoId(String openUrl, String openParam, int videoId)
	{
		assertInited();
        MediaNative.setOpenUrlAndVideoId(openUrl, openParam, videoId);   
	}

    /**
     * Has no init check, unlike the other state queries.
     */
    public static int type()
    {
        return MediaNative.type();
    }

    public static void pushPause()
    {
        assertInited();
        MediaNative.pushPause();
    }

    public static void pushResume()
    {
        assertInited();
        MediaNative.pushResume();
    }
    
	public static void seek(float pos)
	{
		assertInited();
		MediaNative.seek(pos);
	}	
	
    public static void pause()
    {
        assertInited();
        MediaNative.pause();
    }
    
    public static void resume()
    {
        assertInited();
        MediaNative.resume();
    }

	/**
	 * Forwards a buffer with its length, size, frame rate and timestamp unchanged.
	 */
	public static void push(byte[] buf, int len, int w, int h, int fps, long dts) 
	{
        assertInited();
		MediaNative.push(buf, len, w, h, fps, dts);
	}

    public static void push2(byte[] pixels, int pixelsBytes, int pixelsWidth,
                             int pixelsHeight, int orientation, boolean mirror, int fps,
                             long tick) 
	{
        assertInited();
        // The argument order is passed through as given: orientation and mirror come before fps
        // and tick.
        MediaNative.push2(pixels, pixelsBytes, pixelsWidth, pixelsHeight, orientation, mirror, fps, tick);
    }
    
    public static void setMicMute(boolean mute)
    {
        assertInited();
        MediaNative.setMicMute(mute);
    }
    
    public static boolean getMicMute()
    {
        assertInited();
        return MediaNative.getMicMute();
    }
    
    public static void setMute(boolean mute)
    {
        assertInited();
        MediaNative.setMute(mute);
    }
    
    public static boolean getMute()
    {
        assertInited();
        return MediaNative.getMute();
    }

    public static long tickCount()
    {
        assertInited();
        return MediaNative.tickCount();
    }

    public static long getTickCount() 
	{
        assertInited();
        return MediaNative.getTickCount();
    }

    public static void close(String utcMarker)
    {
        assertInited();
        // Marked closed before the native close runs.
        gClosed = true;
        MediaNative.close(utcMarker);
    }
    
    /**
     * Reads only the Java flag, with no init check, and is true before any open.
     */
    public static boolean isCLose()
    {
        return gClosed;
    }
    
    //usage: media crash test
    public static void crashMe()
    {
        assertInited();
        MediaNative.crashMe();
    }
    
    public static boolean setCameraFront(boolean front)
    {
        assertInited();
        // The boolean result comes straight from the native camera call.
        return MediaNative.cameraSetCameraFront(front);
    }
    
    public static boolean getCameraFront()
    {
        assertInited();
        return MediaNative.cameraGetCameraFront();
    }

    public static boolean hasCameraFront()
    {
        assertInited();
        return MediaNative.cameraHasCameraFront();
    }

    public static void setBeautify(boolean beautify)
    {
        assertInited();
        MediaNative.cameraSetBeautify(beautify);
    }
    
    public static boolean getBeautify()
    {
        assertInited();
        return MediaNative.cameraGetBeautify();
    }

    public static void setCameraEnabled(boolean opened)
    {
        assertInited();
        MediaNative.setCameraEnabled(opened);
    }

    public static boolean getCameraEnabled()
    {
        assertInited();
        return MediaNative.getCameraEnabled();
    }

    public static void setPushRecord(boolean record)
    {
        assertInited();
        MediaNative.setPushRecord(record);
    }

    public static boolean getPushRecord()
    {
        assertInited();
        return MediaNative.getPushRecord();
    }

    public static boolean writeRGBAToJpegFile(byte[] rgbaData, int rgbaDataLen, 
        int output_width, int output_height, boolean bMirror,
        int orientation, boolean bRGBReverse, String fileName) 
    {
        assertInited();
        // All arguments are forwarded in the same order, and the native result is returned.
        return MediaNative.writeRGBAToJpegFile(rgbaData, rgbaDataLen, 
        output_width, output_height, bMirror,
        orientation, bRGBReverse, fileName);
    }
    public static boolean takeOnePicture(String fileName)
    {
        assertInited();
        return MediaNative.takeOnePicture(fileName);
    }

    public static void takePictureFromMp4File(int num, String mp4File, String savePath)
    {
        assertInited();
        MediaNative.takePictureFromMp4File(num, mp4File, savePath);
    }

    public static void mergeMultiMp4FileToSingleMp4File(String[] mp4Files, String mergedMp4File)
    {
        assertInited();
        // Every path in the array goes to native code in one call.
        MediaNative.mergeMultiMp4FileToSingleMp4File(mp4Files, mergedMp4File);
    }

    public static boolean openBackgroudMusic(String mp3FileName)
    {
        assertInited();
        // The music file name is passed to native code, and its boolean result is returned.
        return MediaNative.openBackgroudMusic(mp3FileName);
    }   

    public static boolean closeBackgroudMusic()
    {
        assertInited();
        return MediaNative.closeBackgroudMusic();
    }

    public static boolean pauseBackgroudMusic()
    {
        assertInited();
        return MediaNative.pauseBackgroudMusic();
    }

    public static boolean resumeBackgroudMusic()
    {
        assertInited();
        return MediaNative.resumeBackgroudMusic();
    }
    public static boolean cycleBackgroudMusic(boolean bCycle)
    {
        assertInited();
        // bCycle is passed straight through, and the native result is returned.
        return MediaNative.cycleBackgroudMusic(bCycle);
    }

    public static void adjustBackgroudMusicVolume(float magnification)
    {
        assertInited();
        MediaNative.adjustBackgroudMusicVolume(magnification);
    }

    public static void adjustBackgroudMusicMicVolume(float magnification)
    {
        assertInited();
        MediaNative.adjustBackgroudMusicMicVolume(magnification);
    }

    /*
     * Video recorder.
     */
    public static void videoRecorderBind(FrameLayout parentView)
    {
        assertInited();
		// Delegates to the MediaVideoRecorder singleton rather than to MediaNative.
		MediaVideoRecorder.getInstance().bind(parentView);
    }
    
    public static void videoRecorderUnbind(FrameLayout parentView)
    {
        assertInited();
		MediaVideoRecorder.getInstance().unbind(parentView);
    }
    
    public static void videoRecorderOnGpuPush(byte[] buf, int len, int w, int h, int fps, long dts)
    {
        assertInited();
        MediaNative.videoRecorderOnGpuPush(buf, len, w, h, fps, dts);
    }    
public static void videoRecorderOnCpuPush(byte[] pixels, int pixelsBytes, int pixelsWidth, int pixelsHeight, int fps, long tick, int orientation, boolean mirror)
    {
        assertInited();
        // Unlike push2, this takes fps and tick before orientation and mirror.
        MediaNative.videoRecorderOnCpuPush(pixels, pixelsBytes, pixelsWidth, pixelsHeight, fps, tick, orientation, mirror);
    } 

    public static boolean startRecordShortVideo(String fileName, int width, int height, int bitrate)
    {
        assertInited();
        // Returns the native result of starting a recording with the given file, size and bitrate.
        return MediaNative.startRecordShortVideo(fileName, width, height, bitrate);  
    }
    
    public static void stopRecordShortVideo()
    {
        assertInited();
        MediaNative.stopRecordShortVideo();  
    }

    /*
     * Snap.
     */
    public static boolean snapSetUseGpu(boolean enabled)
    {
        assertInited();
        // Forwards without the GPU-support check that pushextSetUseGpu applies.
        return MediaNative.snapSetUseGpu(enabled);
    }

    public static boolean snapGetUseGpu()
    {
        assertInited();
        return MediaNative.snapGetUseGpu();   
    }

    public static boolean snapSetEnabled(boolean opened)
    {
        assertInited();
        return MediaNative.snapSetEnabled(opened);
    }

    public static boolean snapGetEnabled()
    {
        assertInited();
        return MediaNative.snapGetEnabled();
    }

    public static boolean snapSetLight(boolean open)
    {
        assertInited();
        return MediaNative.snapSetLight(open);
    }

    public static boolean snapGetLight()
    {
        assertInited();
        return MediaNative.snapGetLight();
    }

    public static boolean snapSetFront(boolean front)
    {
        assertInited();
        return MediaNative.snapSetFront(front);
    }
    
    public static boolean snapGetFront()
    {
        assertInited();
        return MediaNative.snapGetFront();
    }

    public static boolean snapHasFront()
    {
        assertInited();
        return MediaNative.snapHasFront();
    }

    public static boolean snapSetBeautify(boolean open)
    {
        assertInited();
        return MediaNative.snapSetBeautify(open);
    }
    
    public static boolean snapGetBeautify()
    {
        assertInited();
        return MediaNative.snapGetBeautify();
    }

    public static boolean snapSetMicMute(boolean mute)
    {
        assertInited();
        return MediaNative.snapSetMicMute(mute);
    }
    
    public static boolean snapGetMicMute()
    {
        assertInited();
        return MediaNative.snapGetMicMute();
    }
    
    public static boolean snapSetSnapping(boolean snapping)
    {
        assertInited();
        return MediaNative.snapSetSnapping(snapping);
    }
    
    public static boolean snapGetSnapping()
    {
        assertInited();
        return MediaNative.snapGetSnapping();
    }  

    public static boolean snapFinishSnapping(String fileName, int orientation)
    {
        assertInited();
        // Passes the file name and orientation to native code and returns its result.
        return MediaNative.snapFinishSnapping(fileName, orientation);
    }   

    public static boolean snapRemoveLastSnapping()
    {
        assertInited();
        return MediaNative.snapRemoveLastSnapping();
    }  

    public static int[] snapGetSnappingInfos()
    {
        assertInited();
        // Returns the native array as is.
        return MediaNative.snapGetSnappingInfos();
    } 
    
	public static boolean pushextSetUseGpu(boolean enabled)
	{
		assertInited();
        // Asking for GPU without support returns false and never reaches native code. Turning GPU
        // off is always forwarded.
        if (enabled && !SupportGPU())
        {
            Log.e(TAG, "MediaSdk.pushextSetUseGpu(useGpu=" + enabled + ") failed, MediaSdk.getGpuSupported()==false");
            return false;
        }
        return MediaNative.pushextSetUseGpu(enabled);
	}
    
	public static boolean pushextGetUseGpu()
	{
		assertInited();
        return MediaNative.pushextGetUseGpu();
	}
	
	public static boolean pushextSetEnabled(boolean opened)
	{
		assertInited();
        return MediaNative.pushextSetEnabled(opened);
	}
	
    public static boolean pushextGetEnabled()
	{
		assertInited();
        return MediaNative.pushextGetEnabled();
	}
	
	public static boolean pushextSetFront(boolean front)
	{
		assertInited();
        return MediaNative.pushextSetFront(front);
	}
	
    public static boolean pushextGetFront()
	{
		assertInited();
        return MediaNative.pushextGetFront();
	}

    public static boolean pushextHasFront()
	{
		assertInited();
        return MediaNative.pushextHasFront();
	}
    
	public static boolean pushextSetBeautify(boolean beautify)
	{
		assertInited();
        return MediaNative.pushextSetBeautify(beautify);
	}
	
    public static boolean pushextGetBeautify()
	{
		assertInited();
        return MediaNative.pushextGetBeautify();
	}

    public static boolean pushextSetMicMute(boolean mute)
	{
		assertInited();
        return MediaNative.pushextSetMicMute(mute);
	}

    public static boolean pushextGetMicMute()
	{
		assertInited();
        return MediaNative.pushextGetMicMute();
	}
	
	public static boolean pushextSetPushing(boolean pushing, String pushUrl, int videoId)
	{
		assertInited();
        // The support check runs whatever the value of pushing, so below API 14 stopping a push
        // also returns false without a native call.
        if (!SupportPush())
        {
            Log.e(TAG, "MediaSdk.pushextSetPushing failed, MediaSdk.getPushSupported()==false");
            return false;
        }
        return MediaNative.pushextSetPushing(pushing, pushUrl, videoId);
	}
	
    public static boolean pushextGetPushing()
	{
		assertInited();
        return MediaNative.pushextGetPushing();
	}

    public static boolean pushextSetPushingPause(boolean pushingPause)
	{
		assertInited();
        return MediaNative.pushextSetPushingPause(pushingPause);
	}

    public static boolean pushextGetPushingPause()
	{
		assertInited();
        return MediaNative.pushextGetPushingPause();
	}

    /**
     * Has no init check and returns the native result directly.
     */
    public static int checkUseCPU()
    {
        return MediaNative.CheckUseCPU();
    }
	
	public static float networkTest()
	{
        assertInited();
		// Returns the native float result unchanged.
		return MediaNative.networkTest();
	}

    public static void addWaterMarkAnimationFixPos(byte[][]pixels, int width, int height, int fix_x, int fix_y)
    {
        assertInited();
		// A single width, height and fixed position apply to all the pixel buffers passed in.
		MediaNative.addWaterMarkAnimationFixPos(pixels, width, height, fix_x, fix_y);
    } 

    public static void addWaterMarkAnimation(byte[][]pixels, int[]width_set, int[]height_set, int[]x, int[]y)
    {
        assertInited();
		// Unlike the fixed-position call, this takes arrays for width, height, x and y.
		MediaNative.addWaterMarkAnimation(pixels, width_set, height_set, x, y);
    } 

    public static void addWaterMarkImage(byte[]pixels, int width, int height, int x, int y)
    {
        assertInited();
		// Takes one pixel buffer at one size and position.
		MediaNative.addWaterMarkImage(pixels, width, height, x, y);
    } 

	public static void clearWaterMark()
	{
		assertInited();
		// clearWaterMark and removeLastWaterMark both forward with no arguments.
		MediaNative.clearWaterMark();
	}

	public static void removeLastWaterMark()
	{
		assertInited();
		MediaNative.removeLastWaterMark();
	}
}
