package com.velviria.android.base;

public abstract class StreamConsumer extends StreamBase{
	//what more should consumer do about connection from consumer or producer
	public abstract int HandleProviderConnected(StreamProvider provider, Object ext);
	public abstract void HandleProviderDisconnected(StreamProvider provider);
	
	/**
	 * The type properties are copied from the description, so later edits to the description do
	 * not change the stream.
	 */
	protected StreamConsumer(StreamDeviceBase.StreamPortDescription description){
		super(description.interfaceType, description.dataType, description.transferWay);
	}
}
