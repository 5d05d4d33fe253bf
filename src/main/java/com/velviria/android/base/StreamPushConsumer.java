package com.velviria.android.base;

public class StreamPushConsumer extends StreamConsumer {
	@Override
	public int HandleProviderConnected(StreamProvider provider, Object ext) {
		// Throws ClassCastException for a non-push provider. Only one provider is accepted; the
		// same one again returns 0, another returns -1.
		StreamPushProvider pushProvider = (StreamPushProvider)provider;
		
		//already connected with another provider
		if(_provider != pushProvider && _provider != null){
			return -1;
		}
		
		_provider = pushProvider;
		return 0;
	}

	@Override
	public void HandleProviderDisconnected(StreamProvider provider) {
		if(_provider == provider) _provider = null;
	}
			
	/**
	 * Handle data that pushed from provider.
	 * @param provider,
	 * 		Provider that pushing data.
	 * @param stmId,
	 * 		Stream id of data, provide by provider.
	 * @param stmdata
	 * 		The data pushed to consumer. 
	 * */
	public void HandlePushData(StreamProvider provider, long stmId, StreamData stmdata){
		//consumer must be in connected state and the data must come from the connected provider.
		if(_provider != null && _provider == provider){
			StreamPushProvider pushProvider = (StreamPushProvider)provider;
			onPushDataFromProvider(pushProvider, stmId, stmdata);
		}
	}
	
	protected StreamPushConsumer(StreamDeviceBase.StreamPortDescription description) {
		super(description);
	}

	protected boolean HasProviderConnected() {
		return _provider != null;
	}

	/**
	 * Runs on whichever thread called DispatchDataToConnectedConsumers; the default ignores the
	 * data.
	 */
	protected void onPushDataFromProvider(StreamPushProvider provider, long stmId, StreamData stmdata) { }
	
		
	private StreamPushProvider _provider;
		
}
