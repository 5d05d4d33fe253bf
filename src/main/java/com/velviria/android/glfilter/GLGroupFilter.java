/*
 * Implements IGLFilter with empty methods; the public _glFrameBuffer field is never set here, so
 * it keeps the default 0 unless other code writes it.
 */
package com.velviria.android.glfilter;

import com.velviria.android.base.StreamData;

import javax.microedition.khronos.egl.EGLContext;

public class GLGroupFilter implements IGLFilter {
	public int _glFrameBuffer;

	public GLGroupFilter() {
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
	public void Render(StreamData inputTexture) {
		
	}

	@Override
	public void ReleaseResources() {
		
	}
}
