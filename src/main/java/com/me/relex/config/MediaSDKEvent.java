/*
 * Collects encoder setting requests from ResetCodec and ResetEncodeParam in a pending EncodeParam,
 * which GetEncodeParam merges into the active one that callers read. The active object starts with
 * both reset and paramChange set, so the first read asks for both a codec reset and new
 * parameters. The consumer clears those flags with SetResetFlag and SetParamFlag after acting on
 * them. Separate locks guard the pending object and the active one.
 */
package com.me.relex.config;

import com.me.relex.ui.MediaEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaSDKEvent implements MediaEvent {
	public class EncodeParam{
		public boolean reset;
		public int encode;  //0:None; 1:S; 2:H; 3:Raw
		public boolean paramChange;
		public int width;
		public int height;
		public int maxBitrate;
		public int frameRate;
	}
	
	private EncodeParam mEncodeParam = null;
	private EncodeParam mEncodeParam_change = null;
	private final Lock mEncoderParamLock = new ReentrantLock();
	private final Lock mEncoderParamChangeLock = new ReentrantLock();
	
	private static MediaSDKEvent mEvent = null;
	
	public static MediaSDKEvent GetInstance(){
		if(mEvent == null)
			mEvent = new MediaSDKEvent();
		return mEvent;
	}

	public static void DestoryInstance(){
		if(mEvent != null)
			mEvent = null;
	}
	
	private MediaSDKEvent(){
		mEncodeParam_change = null;
		mEncodeParam = new EncodeParam();
		mEncodeParam.width = 0;
		mEncodeParam.height = 0;
		mEncodeParam.maxBitrate = 820;
		mEncodeParam.frameRate = 16;
		mEncodeParam.paramChange = true;
		mEncodeParam.encode = AVMediaConfig.VideoEncode_S;
		mEncodeParam.reset = true;
	}
	
	@Override
	public boolean ResetCodec(int encode, int decode){
		mEncoderParamChangeLock.lock();
		if(mEncodeParam_change == null)
			mEncodeParam_change = new EncodeParam();
		// Only encode codes 0 to 3 are taken; decode is not used.
		if(AVMediaConfig.VideoEncode_Unknown <= encode && encode <= AVMediaConfig.VideoEncode_Raw){
			mEncodeParam_change.encode = encode;
			mEncodeParam_change.reset = true;
		}
		mEncoderParamChangeLock.unlock();
		return true;
	}
	
	@Override
	public boolean ResetEncodeParam(int maxBitrate, int frameRate){
		mEncoderParamChangeLock.lock();
		if(mEncodeParam_change == null)
			mEncodeParam_change = new EncodeParam();
		// Out-of-range requests are dropped while the method still returns true; for example,
		// (500, 30) changes nothing because 500 is below 600.
		if(maxBitrate >= 600 && maxBitrate <= 2000
				&& frameRate >= 12 && frameRate <= 60){   //限制帧数和码率
			mEncodeParam_change.maxBitrate = maxBitrate;
			mEncodeParam_change.frameRate = frameRate;
			mEncodeParam_change.paramChange = true;
		}
		mEncoderParamChangeLock.unlock();
		return true;
	}
	
	/**
	 * A pending field is copied only when its flag is set, and that pending flag is then cleared
	 * so each request is applied once: after ResetEncodeParam(1000, 25), the first call copies
	 * 1000 and 25 and the second copies nothing. The returned object is the live active instance.
	 */
	public EncodeParam GetEncodeParam(){
		EncodeParam param = null;
		mEncoderParamChangeLock.lock();
		if(mEncodeParam_change != null){
			if(mEncodeParam_change.paramChange){
				mEncodeParam.maxBitrate = mEncodeParam_change.maxBitrate;
				mEncodeParam.frameRate = mEncodeParam_change.frameRate;
				mEncodeParam.paramChange = mEncodeParam_change.paramChange;
				mEncodeParam_change.paramChange = false;
			}
			
			if(mEncodeParam_change.reset){
				mEncodeParam.encode = mEncodeParam_change.encode;
				mEncodeParam.reset = mEncodeParam_change.reset;
				mEncodeParam_change.reset = false;
			}
		}
		mEncoderParamChangeLock.unlock();
		
		mEncoderParamLock.lock();
		param = mEncodeParam;
		mEncoderParamLock.unlock();
		return param;
	}
	
	public void SetResetFlag(){
		mEncoderParamLock.lock();
		mEncodeParam.reset = false;
		mEncoderParamLock.unlock();
	}
	
	public void SetParamFlag(){
		mEncoderParamLock.lock();
		mEncodeParam.paramChange = false;
		mEncoderParamLock.unlock();
	}
}
