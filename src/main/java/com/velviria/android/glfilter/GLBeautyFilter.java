/*
 * Implements IGLFilter with every method empty, so initialising, enabling, controlling, rendering
 * and releasing have no effect and keep no state.
 */
package com.velviria.android.glfilter;

import com.velviria.android.base.StreamData;

import javax.microedition.khronos.egl.EGLContext;

public class GLBeautyFilter implements IGLFilter {
	
	public GLBeautyFilter() {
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
