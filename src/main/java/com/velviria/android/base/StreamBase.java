package com.velviria.android.base;

/**
 * Stream class should obey the following rules:<br>
 * 1. Device object must have clear, obvious and inalterable stream list.
 * Only Provider and Consumer call HandleXXX methods.
 * 
 */
public abstract class StreamBase {
	/**
	 * Says whether a stream pulls or pushes data and whether it is the providing or consuming
	 * side.
	 */
	public static enum InterfaceType{
		None,
		PullProvider,
		PullConsumer,
		PushProvider,
		PushConsumer,
		
	};
	
	public static enum DataType{
		Opaque,//opaque data
		Buffer, //byte buffer
		Texture,//gpu-texture
	};
	
	public static enum StreamStatus{
		None,
		Alive
	};
	
	//define data transfer way
	public static enum DataTransferWay{
		Copy,//only copy data for data transferring
		Reference,//only provide a data reference, life-cycle is managed by user
	};
	
	/**
	 * The three properties are fixed here; there are no setters.
	 */
	public StreamBase(InterfaceType iftype, DataType dt, DataTransferWay transferWay){
		_interfaceType = iftype;
		_dataType = dt;
		_transferWay = transferWay;
	}
	
	
	public StreamBase.InterfaceType GetInterfaceType(){
		return _interfaceType;
	}
	
	public StreamBase.DataType GetDataType(){
		return _dataType;
	}
	
	public StreamBase.DataTransferWay GetDataTransferWay(){
		return _transferWay;
	}
	
	/**
	 * These initializers run before the constructor body, which always overwrites them.
	 */
	private InterfaceType _interfaceType = InterfaceType.None;
	private DataType _dataType =DataType.Opaque;
	private DataTransferWay _transferWay = DataTransferWay.Copy;
}
