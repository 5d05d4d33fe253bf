/*
 * Keeps a GLES2 context of its own and an external OES texture that a SurfaceTexture fills with
 * camera frames, and tells the listener each time a new frame has been latched into that texture.
 * The expected order on the texture thread is SetupEGL, then RecreateTexture (again whenever a
 * fresh SurfaceTexture is wanted), then frames arriving through onFrameAvailable, and finally
 * ReleaseEGL, which frees the texture before the context it lives in.
 */
package com.velviria.android.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.velviria.android.base.GLESUtils;
import com.velviria.android.base.RunnableHandler;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Owns the camera's external OES texture and its SurfaceTexture. Every call except the getters
 * runs on the texture thread, where the EGL context is current.
 */
class SDCameraTextureController implements SurfaceTexture.OnFrameAvailableListener {
	public interface IListener {
		public void onFrameTextureAvailable(SDCameraTextureController handler);
	}
	
	private IListener _listener;
	private RunnableHandler _handler;
	private EGLContext _eglContext;
	private SurfaceTexture _surfaceTexture;
	private int _textureId;
	
	public SDCameraTextureController(IListener listener, RunnableHandler handler) {
		_listener = listener;
		_handler = handler;
	}
	
	public void SetupEGL() {
		// The context is unshared; other contexts that want this texture must share with the one
		// GetEGLContext returns.
		_eglContext = GLESUtils.InitializeEGLContextWithMinPBufferSurface(null);
		Log.i(SDCamera.DeviceName, "texture controller egl context: " + _eglContext);
	}
	
	public void ReleaseEGL() {
		// The texture must be freed while its context is still current, so this comes before
		// releasing the context.
		ReleaseTexture();
		GLESUtils.ReleaseCurrentContext();
		_eglContext = null;
	}
	
	public EGLContext GetEGLContext() {
		return _eglContext;
	}
	
	public void RecreateTexture() {
		// Drops any previous texture and SurfaceTexture first, so repeated calls replace them
		// instead of adding more.
		ReleaseTexture();
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		_textureId = tex[0];
		_surfaceTexture = new SurfaceTexture(_textureId);
		// frames arrive on the texture thread
		_surfaceTexture.setOnFrameAvailableListener(this, _handler);
	}
	
	public void ReleaseTexture() {
		if (_surfaceTexture != null) {
			_surfaceTexture.release();
			_surfaceTexture = null;
			// The GL texture is deleted after the SurfaceTexture that wrote into it; a _textureId
			// of 0 marks that none exists.
			GLESUtils.ReleaseTexture(_textureId);
			_textureId = 0;
		}
	}
	
	public SurfaceTexture GetSurfaceTexture() {
		return _surfaceTexture;
	}
	
	public int GetTextureId() {
		return _textureId;
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Ignores callbacks from a SurfaceTexture that has since been replaced, so frames from it
		// are not passed to the listener.
		if (surfaceTexture != _surfaceTexture) return;
		// Latches the newest image into the texture; this needs the texture's context to be
		// current, which is the case on the texture thread.
		surfaceTexture.updateTexImage();
		_listener.onFrameTextureAvailable(this);
	}
}
