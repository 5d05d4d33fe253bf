/*
 * Pull-side consumer holding at most one StreamPullProvider, set and cleared by the provider's
 * connect and disconnect calls. Subclasses fetch data through PullDataFromProvider, which asks the
 * provider for its pull interface on each call.
 */
package com.velviria.android.base;

public class StreamPullConsumer extends StreamConsumer{
	@Override
	public int HandleProviderConnected(StreamProvider provider, Object ext) {
		StreamPullProvider pullProvider = (StreamPullProvider)provider;
		
		//already connected with another provider
		if(_provider != pullProvider && _provider != null){
			return -1;
		}
		
		_provider = pullProvider;
		return 0;
	}

	@Override
	public void HandleProviderDisconnected(StreamProvider provider) {
		if(_provider == provider) _provider = null;
	}
	
	protected StreamPullConsumer(StreamDeviceBase.StreamPortDescription description) {
		super(description);
	}

	protected boolean HasProviderConnected() {
		return _provider != null;
	}
	
	protected int PullDataFromProvider(long stmid, StreamData stmdata){
		// The field is read once into a local, so a disconnect after the null check cannot cause a
		// null dereference here.
		StreamPullProvider provider = _provider;
		if(provider != null){
			StreamPullProvider.IPullData pullif = provider.GetPullInterface(this);
			if(pullif != null){
				return pullif.PullData(this, stmid, stmdata);
			}
		}
		//refuse to pull data from no-provider
		return -1;
	}
				
	private StreamPullProvider _provider;
		
}
