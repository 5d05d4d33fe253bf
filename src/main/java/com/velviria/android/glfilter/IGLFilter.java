/*
 * Contract for GPU filters: set up resources for an EGL context, switch on or off, adjust by
 * action code, render stream data, and release.
 */
package com.velviria.android.glfilter;

import com.velviria.android.base.StreamData;

import javax.microedition.khronos.egl.EGLContext;

public interface IGLFilter {

	public void InitResources(EGLContext eglctx);
	
	public void EnableFilter(boolean enable);
	
	public void ControlFilter(int action, Object param);
	
	public void Render(StreamData intex);
	
	public void ReleaseResources();
}
