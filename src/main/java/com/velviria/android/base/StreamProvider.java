/*
 * Abstract base for providers, built from a port description; subclasses define how consumers
 * attach and detach.
 */
package com.velviria.android.base;

public abstract class StreamProvider extends StreamBase {

	public abstract int ConnectConsumer(StreamConsumer output, Object ext);
	public abstract void DisconnectConsumer(StreamConsumer output);
	
	protected StreamProvider(StreamDeviceBase.StreamPortDescription description){
		super(description.interfaceType, description.dataType, description.transferWay);
	}
}
