/*
 * Abstract live pull client that acts as a native event listener; all its methods are empty, and
 * GetNativeHandle returns a fresh Handle with zeroed fields on each call.
 */
package com.velviria.android.sdk;

public abstract class LiveStreamPull implements NativeEventMonitor.IEventListener {
	
	public interface IListener {
		void HandleLiveStreamPullEvent(int evttype, Object evtparam);
	}
	
	public LiveStreamPull() {
	}
	
	public void Open() {
	}

	public void Close() throws MMCException {
	}

	public void SetLayerRenderer() throws MMCException {
	}

	public void SetAudioDevice() throws MMCException {
	}
	
	public void SetUrls() throws MMCException {
	}
	
	@Override
	public NativeSDK.Handle GetNativeHandle() {
		return new NativeSDK.Handle();
	}

	@Override
	public void HandleNativeEventAsyncly(NativeEventMonitor.Event evt) {
	}
}
