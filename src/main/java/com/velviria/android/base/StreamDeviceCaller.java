package com.velviria.android.base;

import android.os.Looper;
import android.util.Log;

/** Device Caller is responsible for Device calling policy and notifying its status,<br> 
 * it maintains the calling thread for Devices,
 * Devices can only be called by its <b>calling thread</b>, but never its native thread.<br>
 * YES, this thread is calling thread, not the native thread of Devices.
 * */
public class StreamDeviceCaller {
	
	/**initialize device caller*/
	public static void Initialize(Looper looper){
		assert looper != null;
		// Only the first call takes effect; later calls keep the first looper and thread id.
		if(_callingLooper != null) return;
		
		_callingLooper = looper;
		// Records the current thread, not the looper's, so Initialize is expected to run on the
		// looper's thread for the inline checks below to match.
		_callingThreadId = Thread.currentThread().getId();
		
		_callingHandler = new RunnableHandler(_callingLooper);
	}
	
	/**If we are called in calling thread, invoke runnable directly;<br>
	 * If we are not called in calling thread, send the runnable to calling thread for synchronous calling.<br>
	 * Though Devices only allow its calling thread to call, but this thread is just a calling thread, not
	 * the native thread of Device. 
	 * 
	 * */
	public static void Call(Runnable runnable){
		// Blocks until the runnable has finished on the calling thread.
		assert _callingHandler != null;

		if(Thread.currentThread().getId() == _callingThreadId){
			runnable.run();
		}
		else{
			_callingHandler.SendRunnable(runnable);
		}
	}
	
	public static void CallAsyncly(Runnable runnable){
		assert _callingHandler != null;

		if(Thread.currentThread().getId() == _callingThreadId){
			runnable.run();
		}
		else{
			_callingHandler.PostRunnable(runnable);
		}
	}
	
	public static void VerifyCallingPermission(String errmsg) throws RuntimeException{
		// Before Initialize the stored id is 0, which matches no thread, so every thread is
		// denied.
		if(_callingThreadId == Thread.currentThread().getId()) return;
		
		throw new RuntimeException("Device calling denied: " + errmsg);
	}
	
	public static boolean VerifyCallingPermissionQuietly(String errmsg){
		if(_callingThreadId == Thread.currentThread().getId()) return true;
		// Logs and returns false instead of throwing; the assert fires only with assertions
		// enabled.
		Log.e("StreamDeviceCaller", "Device calling denied: " + errmsg);
		assert false;
		
		return false;
	}
	
	private static Looper _callingLooper;
	private static long _callingThreadId;
	private static RunnableHandler _callingHandler;
}
