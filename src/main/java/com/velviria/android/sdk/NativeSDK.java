/*
 * Static native methods, implemented outside Java, that take and fill Handle records holding an
 * id, a native pointer and an object type.
 */
package com.velviria.android.sdk;

class NativeSDK {
	
	public static class Handle {
		public long id;
		public long nativePtr;
		public int  objType;
	}
	
	public native static void Initialize(String configuration);
	
	public native static int  CreateObject(Handle outhandle, Object param);
	
	public native static void ReleaseObject(Handle inhandle);

	public native static int  CallNative2(Handle handle, int cmd, long native_arg, Object java_arg);
}
