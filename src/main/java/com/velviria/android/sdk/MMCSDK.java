package com.velviria.android.sdk;

import android.content.Context;

import com.velviria.android.audio.SDAudio;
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
	
	public static void VerifyCallingThread(String int3rfacename) throws MMCException {
	}

	/**
	 * Always returns false.
	 */
	public static boolean VerifyCallingThreadQuietly(String int3rfacename) {
		return false;
	}

	public static void Initialize(Context context) {
	}
	/**
	 * Always returns null, as does CreateShortVideoRecorder.
	 */
	public LiveStreamPull CreateLiveStreamPull(String[] urls, LiveStreamPull.IListener listener, SDLayerRenderer layerRdr, SDAudio audioDev) throws MMCException {
	
		return null;
	}
	
	public IShortVideoRecorder CreateShortVideoRecorder(String camfilename, String tempdirectory, IShortVideoRecorder.IListener listener) throws MMCException {
		return null;
	}
}
