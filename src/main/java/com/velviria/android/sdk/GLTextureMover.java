/*
 * Start builds one or two worker threads from the EGL context it is given; CopyTextureToRAM hands
 * each incoming texture to the next worker in turn, which draws it as a full-viewport quad into
 * its off-screen framebuffer and reads the pixels back. Each hand-off posts a runnable and waits
 * on that worker's syncFence until the GL step is done, so callers block for the draw but not for
 * the read. Finished frames gather in a timestamp-ordered queue that each CopyTextureToRAM call
 * drains, and Release stops every worker and empties that queue.
 */
package com.velviria.android.sdk;

import android.opengl.GLES20;
import android.os.HandlerThread;
import android.util.Log;

import com.velviria.android.base.GLESUtils;
import com.velviria.android.base.RunnableHandler;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Copies GL textures into RGBA byte arrays on up to two worker threads, each with its own EGL
 * context.
 */
class GLTextureMover {
	/**
	 * Paired corner for corner with fullRectVertexes, so texture (0,0) lands at clip (-1,-1) and
	 * the image is drawn without flip or crop.
	 */
	private final static float[] texcoords = {
		0.0f, 0.0f,
		1.0f, 0.0f,
		0.0f, 1.0f,
		1.0f, 1.0f,
	};    
	/**
	 * Clip-space corners ordered bottom-left, bottom-right, top-left, top-right, the order
	 * GL_TRIANGLE_STRIP needs to cover the viewport with two triangles.
	 */
	private final static float[] fullRectVertexes = {
		-1.0f, -1.0f,
		 1.0f, -1.0f,
		-1.0f,  1.0f,
		 1.0f,  1.0f,
	};    
	/**
	 * Static, so the draws of every worker use the same two buffers.
	 */
	private final static FloatBuffer _texFloatBuffer = GLESUtils.CreateFloatBuffer(texcoords);
	private final static FloatBuffer _fullRectPosFloatBuffer = GLESUtils.CreateFloatBuffer(fullRectVertexes);
	
	/**
	 * State of one worker: its GL objects are created and freed on copyThread, while the calling
	 * thread only reads them to decide whether to dispatch.
	 */
	private class CopyThreadContext {
		public HandlerThread copyThread;
		public RunnableHandler copyHandler;
		public EGLContext sharedContext;
		public EGLContext glContext;
		public GLESUtils.ShaderProgram shader;
		public int glFrameBuffer;
		public int glOffScreenTexture;
		/**
		 * Monitor for every hand-off: the caller posts while holding it and then waits, so the
		 * worker's block cannot start, and so cannot notify, until the caller is already waiting.
		 */
		public Object syncFence;
		public int width;
		public int height;
		/**
		 * Stays -1 unless setup ends with a complete framebuffer, which sets it to 0.
		 */
		public int error;
	}
	
	/**
	 * Needs the EGL context that source textures belong to, since RenderTexture skips any frame
	 * whose textureContext is not this same object. The first worker must start or false is
	 * returned; a second that fails is dropped and the mover runs on one. With workers already
	 * present, the arguments are ignored and true is returned.
	 */
	public boolean Start(EGLContext glctx, int texwidth, int texheight) {
		synchronized (_copyWorkers) {
			// already started
			if (_copyWorkers.size() > 0)
				return true;

			_currentWorkerIdx = 0;
			CopyThreadContext cwctx = CreateCopyThread(glctx, texwidth, texheight);
			if (null == cwctx) {
				return false;
			}
			_copyWorkers.add(cwctx);
			cwctx = CreateCopyThread(glctx, texwidth, texheight);
			if (null != cwctx) {
				_copyWorkers.add(cwctx);
			}
			return true;
		}
	}
	
	/**
	 * Each StopCopyThread blocks until its worker has freed its GL objects, and holding the
	 * _copyWorkers lock meanwhile keeps CopyTextureToRAM from dispatching to a stopping worker.
	 * Frames not yet taken are dropped; afterwards Start can build fresh workers.
	 */
	public void Release() {
		synchronized (_copyWorkers) {
			if (_copyWorkers.size() > 0) {
				for (CopyThreadContext ctx : _copyWorkers) {
					StopCopyThread(ctx);
				}
			}
			_copyWorkers.clear();
		}
		synchronized (_movedTextures) {
			_movedTextures.clear();
		}
	}

	/**
	 * Blocks until the chosen worker has drawn texdata, but the pixel read runs afterwards on that
	 * worker, so the returned frames are those finished so far and may not include this one.
	 * Returns null when nothing is queued; a rejected texture yields no frame and no error.
	 */
	public StreamData[] CopyTextureToRAM(StreamData texdata) {
		synchronized (_copyWorkers) {
			if (_copyWorkers.size() > 0) {
				// dispatch to the workers in turn
				++ _currentWorkerIdx;
				// The index advances before use, so after Start has set it to 0, two workers take
				// frames at indices 1, 0, 1, 0, while a single worker always gets 0.
				if (_currentWorkerIdx >= _copyWorkers.size()) {
					_currentWorkerIdx = 0;
				}
				RenderTexture(texdata, _copyWorkers.get(_currentWorkerIdx));
			}
		}
		StreamData[] output = null;
		synchronized (_movedTextures) {
			// take all copied textures so far, ordered by timestamp
			output = DequeueCopiedTexture();
		}
		return output;
	}
	
	/**
	 * Runs with the _copyWorkers lock held, and drops the frame silently when the texture or the
	 * worker's GL setup is unusable.
	 */
	private void RenderTexture(final StreamData texdata, final CopyThreadContext ctx) {
		if (texdata.dataType != StreamBase.DataType.Texture || texdata.textureId <= 0 || texdata.textureContext != ctx.sharedContext) {
			// for share texture, both copy thread and the source texture uploading thread depend on the same GL context.
			return;
		}
		if (texdata.textureTarget != GLES20.GL_TEXTURE_2D) {
			// currently, only GL_TEXTURE_2D is supported.
			return;
		}
		// A worker lacking any GL object from setup cannot draw.
		if (null == ctx.glContext || null == ctx.shader || ctx.glFrameBuffer <= 0 || ctx.glOffScreenTexture <= 0) {
			return;
		}
		synchronized(ctx.syncFence) {
			ctx.copyHandler.PostRunnable(new Runnable() {

				@Override
				public void run() {
					boolean toRead = false;
					// Read while the caller is still blocked; the queued frame uses this copy
					// because the caller may have resumed by the time the pixels are read.
					long timestamp = texdata.timestamp;
					synchronized(ctx.syncFence) {
						try {
							// activate texture unit and bind texture
							GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texdata.textureId);
							// pass parameters to program
							GLES20.glUniform1i(ctx.shader.uniformLocations.get("utex0"), 0);
							// The active shader must expose the attributes vpos and vtex and the
							// sampler utex0; an exception anywhere in this block is logged and the
							// frame is not read back.
							int vposidx = ctx.shader.attribLocations.get("vpos");
							int vtexidx = ctx.shader.attribLocations.get("vtex");
							GLES20.glEnableVertexAttribArray(vposidx);
							GLES20.glVertexAttribPointer(vposidx,  2, GLES20.GL_FLOAT, false, 2 * 4, _fullRectPosFloatBuffer);
							GLES20.glEnableVertexAttribArray(vtexidx);
							GLES20.glVertexAttribPointer(vtexidx,  2, GLES20.GL_FLOAT, false, 2 * 4, _texFloatBuffer);
							// execute
							GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
							GLESUtils.CheckGLError("glDrawArrays");
							// done
							GLES20.glDisableVertexAttribArray(vposidx);
							GLES20.glDisableVertexAttribArray(vtexidx);
							// Waits for the draw to complete before the caller is released, so the
							// source texture is no longer being sampled when the caller resumes.
							GLES20.glFinish();
							toRead = true;
						}
						catch (Exception ex) {
							Log.e(MMCSDK.LogTag, "texture copy thread render ex: " + ex.getMessage());
						}
						// Reached on success and on exception alike, so the waiting caller is
						// always released.
						ctx.syncFence.notifyAll();
					}
					if (toRead) {
						// read pixels as RGBA, the one read format every device takes; its rows
						// need no padding
						byte[] pixels = new byte[ctx.width * ctx.height * 4];
			            // ByteBuffer.wrap shares the array, so glReadPixels writes straight into
			            // pixels, which then becomes the frame's buffer; at 640x480 that is
			            // 640*480*4 = 1,228,800 bytes.
			            ByteBuffer buf = ByteBuffer.wrap(pixels);
						// Reads from the framebuffer bound during setup, which holds the quad just
						// drawn, starting at its bottom-left corner.
						GLES20.glReadPixels(0, 0, ctx.width, ctx.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
						// A false result drops the frame with no notice to the caller.
						if (GLESUtils.CheckGLError("glReadPixels")) {
							QueueCopiedTexture(ctx, pixels, timestamp);
						}
					}
				}
			});
			try {ctx.syncFence.wait();} catch (Exception ex){}
		}
	}
	
	/**
	 * Hands over every queued frame at once and empties the queue; returns null, not an empty
	 * array, when nothing is waiting.
	 */
	private StreamData[] DequeueCopiedTexture() {
		synchronized (_movedTextures) {
			if (_movedTextures.size() <= 0) {
				return null;
			}
			else {
				StreamData[] output = new StreamData[_movedTextures.size()];
				_movedTextures.toArray(output);
				_movedTextures.clear();
				return output;
			}
		}
	}
	
	/**
	 * The pixel array itself becomes the frame buffer, tagged with the worker's size and RGBA.
	 */
	private void QueueCopiedTexture(CopyThreadContext ctx, byte[] texdata, long timestamp) {
		StreamData stmdata = new StreamData();
		stmdata.dataType = StreamBase.DataType.Buffer;
		stmdata.transferWay = StreamBase.DataTransferWay.Copy;
		stmdata.timestamp = timestamp;
		stmdata.buffer = texdata;
		stmdata.bufferLength = texdata.length;
		StreamData.PictureDescription desc = new StreamData.PictureDescription();
		desc.width = ctx.width;
		desc.height = ctx.height;
		desc.fmt= StreamData.PictureDescription.Format.RGBA;
		stmdata.description = desc;

		synchronized (_movedTextures) {
			// keep the queue ordered by timestamp
			int size = _movedTextures.size();
			// Inserts before the first frame with a strictly later timestamp, so equal timestamps
			// keep arrival order: in a queue stamped 10, 30 a frame at 20 lands between them, and
			// one at 30 goes after the existing 30.
			for (int i = 0; i < size; ++ i) {
				if (_movedTextures.get(i).timestamp > timestamp) {
					_movedTextures.add(i, stmdata);
					return;
				}
			}
			_movedTextures.add(stmdata);
		}
	}
	
	/**
	 * Filled by worker threads and drained by CopyTextureToRAM; every access synchronizes on the
	 * list itself.
	 */
	private ArrayList<StreamData> _movedTextures = new ArrayList<StreamData>();
	/**
	 * Guarded by its own monitor; holds one or two started workers, or none before Start and after
	 * Release.
	 */
	private ArrayList<CopyThreadContext> _copyWorkers = new ArrayList<CopyThreadContext>();
	/**
	 * Read and written only while _copyWorkers is locked.
	 */
	private int _currentWorkerIdx;

	/**
	 * Starts a worker and blocks until its GL setup has run; returns null, with the worker stopped,
	 * when error stays -1.
	 */
	private CopyThreadContext CreateCopyThread(EGLContext glctx, int texwidth, int texheight) {
		CopyThreadContext ctx = new CopyThreadContext();
		ctx.copyThread = new HandlerThread("texture.mover");
		ctx.copyThread.start();
		ctx.copyHandler = new RunnableHandler(ctx.copyThread.getLooper());
		ctx.sharedContext = glctx;
		ctx.width = texwidth;
		ctx.height = texheight;
		ctx.syncFence = new Object();
		ctx.error = -1; //indicate is not inited successfully
		// Same post-then-wait hand-off as in RenderTexture, so this returns only once setup has
		// finished or failed.
		synchronized(ctx.syncFence) {
			ctx.copyHandler.PostRunnable(new Runnable() {
				public void run() {
					synchronized(ctx.syncFence) {
						try {
							// RenderTexture relies on the program made active and the framebuffer
							// bound in this block, as it sets neither itself.
							ctx.glContext = GLESUtils.InitializeEGLContextWithMinPBufferSurface(ctx.sharedContext);
							ctx.shader = GLESUtils.CreateTextureRenderShader();
							ctx.shader.SetActive();
							
							ctx.glFrameBuffer = GLESUtils.CreateFrameBuffer();
							// The off-screen target has the worker's size, the same width and
							// height glReadPixels later reads.
							ctx.glOffScreenTexture = GLESUtils.CreateTexture2DWithImageData(ctx.width, ctx.height, GLES20.GL_RGB, null);
							
							GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ctx.glOffScreenTexture);
							GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ctx.glFrameBuffer);
							GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
								    GLES20.GL_TEXTURE_2D, ctx.glOffScreenTexture, 0);
							int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				            // Only a complete framebuffer marks success; an incomplete one leaves
				            // error at -1 and the worker is stopped below.
				            if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
				            	// The viewport matches the off-screen texture, so the
				            	// full-viewport quad fills it exactly.
				            	GLES20.glViewport(0, 0, ctx.width, texheight);
				            	ctx.error = 0;
				            }

						}
						catch (Exception ex){
							Log.e(MMCSDK.LogTag, "texture copy thread init ex: " + ex.getMessage());
							ex.printStackTrace();
						}
						ctx.syncFence.notifyAll();
					}
				}
			});
			try {ctx.syncFence.wait();}catch(Exception ex){}
		}
		// Covers both an exception and an incomplete framebuffer; StopCopyThread frees whatever
		// was created and ends the thread.
		if (ctx.error != 0) {
			StopCopyThread(ctx);
			return null;
		}
		return ctx;
	}
	
	/**
	 * Blocks until the worker has freed its GL objects; each is released only if it was created
	 * and is then zeroed or nulled, so a worker whose setup failed partway is still torn down.
	 */
	private void StopCopyThread(CopyThreadContext ctx) {
		// release GL resources on the copy thread itself, then quit the thread.
		synchronized (ctx.syncFence) {
			ctx.copyHandler.PostRunnable(new Runnable() {
				@Override
				public void run() {
					synchronized(ctx.syncFence) {
						try {
							if (ctx.glOffScreenTexture > 0) {
								GLESUtils.ReleaseTexture(ctx.glOffScreenTexture);
								ctx.glOffScreenTexture = 0;
							}
							if (ctx.glFrameBuffer > 0) {
								GLESUtils.ReleaseFrameBuffer(ctx.glFrameBuffer);
								ctx.glFrameBuffer = 0;
							}
							if (null != ctx.shader) {
								ctx.shader.Release();
								ctx.shader = null;
							}
							GLESUtils.ReleaseCurrentContext();
							ctx.glContext = null;
						}
						catch (Exception ex) {
							Log.e(MMCSDK.LogTag, "texture copy thread quit ex: " + ex.getMessage());
							ex.printStackTrace();
						}
						ctx.syncFence.notifyAll();
					}
				}}
			);
			try {
				ctx.syncFence.wait();
			}
			catch (Exception ex){
			}
		}
		// Looper.quit discards pending messages, so it runs only after the cleanup runnable has
		// signalled completion.
		ctx.copyThread.quit();
	}
}
