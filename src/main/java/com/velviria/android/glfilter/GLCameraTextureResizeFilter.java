/*
 * Implements IGLFilter with every method empty; it holds no state, and none of its calls change a
 * texture or GL resource.
 */
package com.velviria.android.glfilter;

import com.velviria.android.base.StreamData;

import javax.microedition.khronos.egl.EGLContext;

public class GLCameraTextureResizeFilter implements IGLFilter {
	
	public GLCameraTextureResizeFilter() {
	}

	@Override
	public void InitResources(EGLContext eglctx) {
		
	}

	@Override
	public void EnableFilter(boolean enable) {
		
	}

	@Override
	public void ControlFilter(int action, Object param) {
		
	}

	@Override
	public void ReleaseResources() {
		
	}

	@Override
	public void Render(StreamData intex) {
		
	}
}
