/*
 * Defines an event record of type, ids, pointer and parameters, plus a listener that supplies a
 * NativeSDK handle and takes events; Start, Stop, registration and both private workers are empty,
 * so no events are delivered.
 */
package com.velviria.android.sdk;

import android.os.Looper;

class NativeEventMonitor {
	
	static public class Event {
		public int	   evtType;
		public long	   handlerId;
		public long	   nativePtr;
		public long	   longParam1;
		public long	   longParam2;
		public String  strParam;
	}
	
	static public interface IEventListener {
		public NativeSDK.Handle GetNativeHandle();
		public void   HandleNativeEventAsyncly(Event evt);
	}
	
	public void Start(Looper looper) {
		
	}

	public void Stop() {
		
	}
	
	public void RegisterEventHandler(IEventListener handler) {
		
	}
	
	public void UnregisterEventHandler(IEventListener handler) {
		
	}
	
	private void monitorWorker() {
		
	}
	
	private void handleEventOnMainThread(Event evt) {
		
	}
}
