package com.velviria.android.base;

import java.util.ArrayList;

/**
 * Any number of consumers; each is held once and receives every dispatched item.
 */
public abstract class StreamPushProvider extends StreamProvider {
	protected StreamPushProvider(StreamDeviceBase.StreamPortDescription description){
		super(description);
	}
	
	@Override
	public int ConnectConsumer(StreamConsumer consumer, Object ext) {
		//check calling permission
		if(!StreamDeviceCaller.VerifyCallingPermissionQuietly("StreamPushProvider.ConnectConsumer")) return -2;
				
		StreamPushConsumer newConsumer = null;
		if(consumer instanceof StreamPushConsumer){
			newConsumer = (StreamPushConsumer)consumer;
		}
		if(newConsumer == null) return -1;
		
		//already connected with ...
		boolean alreadyConnected = false;
		// The lock covers only list access; the permission check and consumer callbacks run
		// outside it.
		synchronized(_consumerLock){
			for(StreamConsumer c:_consumers){
				if(c == consumer){
					alreadyConnected = true;
					break;
				}
			}
		}
		// An already connected consumer counts as success and is not asked again.
		if(alreadyConnected) return 0;
		
		//ask for connection
		int ret = allowPushConsumerConnected(newConsumer, ext);
		if(ret != 0) return ret;
		
		//transfer connection to consumer
		ret = newConsumer.HandleProviderConnected(this, ext);
		if(ret != 0) return ret;
		
		//consumer accepts connection, so connection is established.
		synchronized(_consumerLock){
			_consumers.add(newConsumer);
		}
		return 0;
	}

	@Override
	public void DisconnectConsumer(StreamConsumer consumer) {
		if(!StreamDeviceCaller.VerifyCallingPermissionQuietly("StreamPushProvider.DisconnectConsumer")) return;
		//may be disconnect from same object multiply.
		StreamPushConsumer toremoved = null;
		synchronized(_consumerLock){
			int cnt = _consumers.size();
			for(int i=0; i<cnt; ++i){
				if(_consumers.get(i) == consumer){
					// Only the first match is removed. Duplicates cannot exist because
					// ConnectConsumer skips consumers it already holds.
					_consumers.remove(i);
					toremoved = (StreamPushConsumer) consumer;
					break;
				}
			}
		}
		if(toremoved != null){
			// The consumer is notified after the lock is released.
			toremoved.HandleProviderDisconnected(this);
		}
	}

	///////////////////////////////////////
	//Functions for derived class
	
	//called to ask for Consumer connecting. If refused, return not 0, default 0 indicating it is accepted
	protected int allowPushConsumerConnected(StreamPushConsumer consumer, Object ext){
		return 0;
	}
	
	protected int NumOfConnectedConsumers(){
		synchronized(_consumerLock){
			return _consumers.size();
		}
	}
	
	
	/**
	 * Dispatch push data to all connected consumers.
	 * @param stmid,
	 * 		The data stream id object.
	 * @param stmdata
	 * 		The data with type of StreamData. will be transferred to consumers.
	 * */
	protected void DispatchDataToConnectedConsumers(long stmid, StreamData stmdata){
		// The snapshot is taken under the lock, so consumers can connect or disconnect during
		// delivery; such changes take effect from the next dispatch.
		DuplicateCallingConsumers();
		
		//now push data to referenced consumers. referenced consumers can't conflict.
		//frequently allocating-freeing memory may be resource-consumer, use more than one reference here
		try{
			for(StreamPushConsumer consumer: _callingConsumers){
				consumer.HandlePushData(this, stmid, stmdata);
			}
		}
		finally{
			//cleared even when a consumer throws, so the next dispatch starts from a fresh snapshot
			_callingConsumers.clear();
		}
	}
	
	///////////////////////////////////////
	
	private void DuplicateCallingConsumers(){
		// A non-empty list means a dispatch is already in progress on this provider.
		assert _callingConsumers.size() == 0;
		synchronized(_consumerLock){
			for(StreamPushConsumer c: _consumers){
				_callingConsumers.add(c);
			}
		}
	}
	
	private Object _consumerLock = new Object();
	private ArrayList<StreamPushConsumer> _consumers = new ArrayList<StreamPushConsumer>(10);
	
	//_callingConsumers is only used in DispatchDataToConnectedConsumers(), so consumers are called outside the lock.
	private ArrayList<StreamPushConsumer> _callingConsumers = new ArrayList<StreamPushConsumer>(10);
}
