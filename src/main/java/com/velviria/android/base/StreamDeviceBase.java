package com.velviria.android.base;

import android.util.Log;

/**
 * By default a device exposes no ports and returns -1 for every control call; subclasses override
 * what they support.
 */
public abstract class StreamDeviceBase {
	
	/**the event listener for device controllers*/
	public interface IStreamDeviceEventListener{
		public void onStreamDeviceEvent(StreamDeviceBase devObj, int evtId, Object evtExtData);
	}
	
	//stream port description, manage a stream property in device.
	public static class StreamPortDescription{
		public int portId; 					//port id
		public StreamBase.InterfaceType interfaceType; //interface type, it is a quick indicator of interface compatibility
		public StreamBase.DataType dataType;
		public StreamBase.DataTransferWay transferWay;
		
		public int purpose;		//the purpose of a stream
		public Object extInfo;	//additional info, like data format. 
		
		
		public StreamPortDescription() { }
		public StreamPortDescription(StreamBase.InterfaceType iftype, StreamBase.DataType dt, StreamBase.DataTransferWay transway){
			interfaceType = iftype;
			dataType = dt;
			transferWay = transway;
		}
		
		/**
		 * Shallow copy; extInfo is the same object in both descriptions.
		 */
		public StreamPortDescription Clone(){
			StreamPortDescription cloned = new StreamPortDescription();
			cloned.portId = portId;
			cloned.purpose = purpose;
			cloned.extInfo = extInfo;
			cloned.interfaceType = interfaceType;
			cloned.dataType = dataType;
			cloned.transferWay = transferWay;
			return cloned;
		}

	}
	
	//the StreamPort provides a data access interface of a stream.
	public static interface IStreamPort{
		public StreamBase GetStream();
		public StreamPortDescription GetDescription();
	}
			
	protected StreamDeviceBase(String devName, IStreamDeviceEventListener listener){
		_devName = devName;
		_listener = listener;
	}
	
	
	public abstract int EnableDevice(boolean isEnabled, Object param);
	
	public boolean IsDeviceEnabled(){
		return _isEnabled;
	}
	
	
	public int ControlDevice(int evtId, Object evtExtData){
		return -1;
	}
	
	public void Reset(){
		
	}
	
	/**
	 * The default null means no ports, so callers must handle null.
	 */
	public StreamPortDescription[] QueryPortDescription(){
		return null;
	}
	
	public StreamPortDescription QueryPortDescriptionByPortId(int portid){
		return null;
	}
	
	public IStreamPort GetStreamPort(int portid){
		return null;
	}
	
	public String DeviceName(){
		return _devName;
	}

	/**
	 * The listener is called synchronously on the current thread; this does nothing when no
	 * listener was given.
	 */
	protected void RaiseEventToListener(int evtId, Object evtExtData){
		if(_listener != null) _listener.onStreamDeviceEvent(this, evtId, evtExtData);
	}
	/**
	 * Only subclasses change the enabled flag; IsDeviceEnabled just reads it.
	 */
	protected void SetDeviceEnabled(boolean isEnabled){
		_isEnabled = isEnabled;
		Log.i("stmdev", "device ["+_devName+"] enabled: " + isEnabled);
	}
	
	private String _devName;
	private IStreamDeviceEventListener _listener;
	private boolean _isEnabled;

}
