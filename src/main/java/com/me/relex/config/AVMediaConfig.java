/*
 * Lazily creates one shared configuration holder whose only state is a choice among the
 * physics-calc constants. DestoryInstance drops the reference, so the next GetInstance builds a
 * fresh object that starts again at Unknown.
 */
package com.me.relex.config;

public class AVMediaConfig {


	public static final int AudioEncode_Unknown = 0;
	public static final int AudioEncode_S  		= 1;
	public static final int AudioEncode_H  		= 2;
	public static final int AudioEncode_Raw 	= 3;

	public static final int VideoEncode_Unknown = 0;
	public static final int VideoEncode_S  		= 1;
	public static final int VideoEncode_H  		= 2;
	public static final int VideoEncode_Raw 	= 3;
	
	/*-----编码是否采用GPU计算-----*/
	public static final int Encode_PhysicsCalc_Unknown = 0;
	public static final int Encode_PhysicsCalc_CPU = 1;
	public static final int Encode_PhysicsCalc_GPU = 2;
	public static final int Encode_PhysicsCalc_End = 3;
	private int mEncode_PhysicsCalc = Encode_PhysicsCalc_Unknown;
	
	private static AVMediaConfig mAVConfig = null;
	
	public static AVMediaConfig GetInstance(){
		if(mAVConfig == null)
			mAVConfig = new AVMediaConfig();
		return mAVConfig;
	}

	public static void DestoryInstance(){
		if(mAVConfig != null)
			mAVConfig = null;
	}
	
	private AVMediaConfig(){
		mEncode_PhysicsCalc = Encode_PhysicsCalc_Unknown;
	}
	
	public boolean SetEncode_PhysicsCalc(int physicsCalc){
		boolean ret = false;
		// Accepts 0 through 2 (Unknown, CPU, GPU); End is an exclusive bound, so 3 or any negative
		// value leaves the setting unchanged and returns false.
		if(physicsCalc >= Encode_PhysicsCalc_Unknown && physicsCalc < Encode_PhysicsCalc_End){
			mEncode_PhysicsCalc = physicsCalc;
			ret = true;
		}
		return ret;
	}
	
	public int GetEncode_PhysicsCalc(){
		return mEncode_PhysicsCalc;
	}
}
