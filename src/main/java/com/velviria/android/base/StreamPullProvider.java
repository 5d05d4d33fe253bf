package com.velviria.android.base;

/**
 * At most one consumer at a time, and only that consumer gets the pull interface.
 */
public class StreamPullProvider extends StreamProvider {

	public interface IPullData {
		int PullData(StreamPullConsumer consumer, long stmId, StreamData stmData);
	}

	// the implementation of IPullData.
	private class PullDataImpl implements IPullData {
		public int PullData(StreamPullConsumer consumer, long stmId, StreamData stmData) {
			// Checked again at pull time, so an interface obtained before a disconnect stops
			// delivering data.
			if (_consumer == consumer) {
				return onPullDataFromConsumer(consumer, stmId, stmData);
			}

			return -1;
		}
	}

	public IPullData GetPullInterface(StreamPullConsumer consumer) {
		if (_consumer == consumer) {
			return _pullImpl;
		}
		return null;
	}

	@Override
	public int ConnectConsumer(StreamConsumer consumer, Object ext) {
		// check calling permission
		if (!StreamDeviceCaller.VerifyCallingPermissionQuietly("StreamPullProvider.ConnectConsumer"))
			return -2;

		StreamPullConsumer newConsumer = null;
		if (consumer instanceof StreamPullConsumer) {
			newConsumer = (StreamPullConsumer) consumer;
		}
		if (newConsumer == null)
			return -1;

		// already connected with another consumer
		if (_consumer != null) {
			// The same consumer again counts as success; any other consumer gets -1 while one is
			// connected.
			return _consumer == newConsumer ? 0 : -1;
		}

		//ask for connection
		int ret = allowPullConsumerConnected(newConsumer, ext);
		if (ret != 0)
			return ret;

		// transfer connection to consumer
		ret = newConsumer.HandleProviderConnected(this, ext);
		if (ret != 0)
			return ret;

		// consumer accepts connection, so connection is established.
		_consumer = newConsumer;

		return 0;
	}

	@Override
	public void DisconnectConsumer(StreamConsumer consumer) {
		if (!StreamDeviceCaller.VerifyCallingPermissionQuietly("StreamPullProvider.DisconnectConsumer"))
			return;
		// may be disconnect from same object multiply.
		if (_consumer != null && _consumer == consumer) {
			// Cleared before notifying, so the consumer's callback already sees the provider as
			// disconnected.
			_consumer = null;
			((StreamPullConsumer) consumer).HandleProviderDisconnected(this);
		}
	}
	
////////////////////////////
//Functions for derived classes

	
	protected StreamPullProvider(StreamDeviceBase.StreamPortDescription description){
		super(description);
	}

	// called to ask for Consumer connecting. If refused, return not 0, default
	// 0 indicating it is accepted
	protected int allowPullConsumerConnected(StreamPullConsumer consumer, Object ext) {
		return 0;
	}
	
	//retrieve data from pull consumer
	protected int onPullDataFromConsumer(StreamPullConsumer consumer, long stmId, StreamData stmData){
		// The default supplies no data and reports 0.
		return 0;
	}
	
	protected boolean HasConsumerConnected(){
		return _consumer != null;
	}

////////////////////////////

	private PullDataImpl _pullImpl = new PullDataImpl(); // the object of
															// PullImpl
	private StreamPullConsumer _consumer;
}
