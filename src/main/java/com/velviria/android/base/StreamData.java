package com.velviria.android.base;

import javax.microedition.khronos.egl.EGLContext;

/** Data across streams. */
public class StreamData{
	/**Picture Data*/
	public static class PictureDescription {

		
		public static enum Format{
			RGB,
			RGBA,
			YV12,
			NV21,
			I420,
		};
		
		public int width;
		public int height;
		public Format fmt;
		
		public float[] texMatrix;
	};
	/**PCM Data*/
	public static class PCMDescription{
		public int sampleRate;
		public int channelNum;
	}
	
	
	public StreamBase.DataType dataType;
	public StreamBase.DataTransferWay transferWay;
	
	/***the object shows what the data is.<br>
	 * each StreamData object will be transferred among streams, so it should be immutable, especially in cloning.<br>
	 * so we do not copy its content.<br>
	 * it is used by some provider-consumer pair, which is predefined.
	 * */
	public Object description;
	
	/***data reference, used by non-copy mode.
	 * */
	public int reference;
	
	
	public long timestamp;//the timestamp of this object
	
	public byte[] buffer;
	public int bufferOffset;
	public int bufferLength;

	/**texture description*/
	public int textureId;
	public EGLContext textureContext;
	public int textureTarget;

	/**opaque data*/
	public Object opaqueData;
	
	/**
	 * Shallow copy. buffer, description, opaqueData and textureContext refer to the same objects
	 * as in other, so changes to the byte array show up in both.
	 */
	public void CopyFrom(StreamData other){
		dataType = other.dataType;
		transferWay = other.transferWay;
		description = other.description;
		reference = other.reference;
		timestamp = other.timestamp;
		
		buffer = other.buffer;
		bufferOffset = other.bufferOffset;
		bufferLength = other.bufferLength;
		opaqueData = other.opaqueData;
		
		textureId = other.textureId;
		textureTarget = other.textureTarget;
		textureContext = other.textureContext; 
	}
	
	/**
	 * Shallow, like CopyFrom; the clone shares buffer and description with this object.
	 */
	public StreamData Clone(){
		StreamData newdata = new StreamData();
		newdata.CopyFrom(this);
		return newdata;
	}
}
