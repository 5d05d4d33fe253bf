package com.velviria.android.sdk;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import com.velviria.android.audio.SDAudio;
import com.velviria.android.base.StreamDeviceCaller;
import com.velviria.android.video.SDLayerRenderer;

public class MMCSDK {

	/**
	 * Tag that GLTextureMover uses for its error logs.
	 */
	public static final String LogTag = "MMCSDK";

	private static Context _context;
	
	public static Context GetContext() {
		return _context;
	}
	
	public static void VerifyCallingThread(String interfacename) throws MMCException {
		if (!VerifyCallingThreadQuietly(interfacename))
			throw new MMCException(-1, "calling thread denied: " + interfacename);
	}

	/**
	 * False on any thread but the one that initialised, and on every thread before Initialize.
	 */
	public static boolean VerifyCallingThreadQuietly(String interfacename) {
		return StreamDeviceCaller.VerifyCallingPermissionQuietly(interfacename);
	}

	/**
	 * Must run on the main thread, which becomes the calling thread of every device and recorder.
	 */
	public static void Initialize(Context context) {
		_context = context;
		StreamDeviceCaller.Initialize(Looper.getMainLooper());
	}
	/**
	 * Always returns null.
	 */
	public LiveStreamPull CreateLiveStreamPull(String[] urls, LiveStreamPull.IListener listener, SDLayerRenderer layerRdr, SDAudio audioDev) throws MMCException {
	
		return null;
	}
	
	public IShortVideoRecorder CreateShortVideoRecorder(String camfilename, String tempdirectory, IShortVideoRecorder.IListener listener) throws MMCException {
		VerifyCallingThread("MMCSDK.CreateShortVideoRecorder");
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		ShortVideoRecorderImpl recorder = new ShortVideoRecorderImpl(wm.getDefaultDisplay(), tempdirectory, listener);
		recorder.Initialize();
		return recorder;
	}
}
