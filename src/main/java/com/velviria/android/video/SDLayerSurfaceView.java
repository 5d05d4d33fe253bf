/*
 * A GLSurfaceView that acts as its own renderer and redraws only on request. Producers call
 * UpdateLayer from any thread to store a private copy of a layer's newest frame in a map guarded
 * by its own lock, and ShowLayer picks which layer id is drawn. On the GL thread, onDrawFrame
 * takes the shown layer's frame and draws it over the whole view. It does this either by uploading
 * an NV21 buffer into two plane textures and converting it to RGB in a shader, or by sampling a
 * texture that belongs to the context passed in at construction.
 */
package com.velviria.android.video;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.velviria.android.base.GLESUtils;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the newest frame of one layer. Frames of every layer are kept, so switching layers shows
 * the other layer's newest frame at once.
 */
public class SDLayerSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Shared by all three programs. vtex is declared vec4 but is fed two floats, so GL sets z to 0
	 * and w to 1, which lets the 4x4 utexmat both flip and translate the coordinates.
	 */
	private static final String VertexShader =
		"attribute vec2 vpos;\n" +
		"attribute vec4 vtex;\n" +
		"uniform mat4 utexmat;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  gl_Position = vec4(vpos, 0.0, 1.0);\n" +
		"  tc = (utexmat * vtex).xy;\n" +
		"}\n";
	// NV21: luminance in uy, V and U interleaved in uvu as luminance and alpha
	private static final String YUVShader =
		"precision mediump float;\n" +
		"uniform sampler2D uy;\n" +
		"uniform sampler2D uvu;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  float y = texture2D(uy, tc).r;\n" +
		"  vec4 vu = texture2D(uvu, tc);\n" +
		"  float v = vu.r - 0.5;\n" +
		"  float u = vu.a - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
		"}\n";
	/**
	 * For 2D textures; it reuses the sampler name uy so the draw code can set unit 0 the same way
	 * for every program.
	 */
	private static final String TextureShader =
		"precision mediump float;\n" +
		"uniform sampler2D uy;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(uy, tc);\n" +
		"}\n";
	/**
	 * For external OES textures, which need their own sampler type and extension.
	 */
	private static final String OESTextureShader =
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision mediump float;\n" +
		"uniform samplerExternalOES uy;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(uy, tc);\n" +
		"}\n";
	/**
	 * Full-view quad as a triangle strip in clip space: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private static final FloatBuffer _vertexes = GLESUtils.CreateFloatBuffer(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
	/**
	 * Texture coordinates in the same corner order, so (0,0) lands on the bottom-left corner.
	 */
	private static final FloatBuffer _texcoords = GLESUtils.CreateFloatBuffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });
	// buffers start with their top row, GL textures with their bottom row
	private static final float[] _flipMatrix = { 1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f };
	
	/**
	 * Newest frame per layer id, written by producers and read on the GL thread; every access goes
	 * through its own lock.
	 */
	private final HashMap<Integer, StreamData> _layers = new HashMap<Integer, StreamData>();
	/**
	 * Starts at 0, so layer 0 is shown until ShowLayer is called.
	 */
	private int _shownLayerId;
	/**
	 * Index 0 converts NV21, 1 draws 2D textures and 2 draws OES textures; rebuilt on every
	 * onSurfaceCreated.
	 */
	private int[] _programs;
	/**
	 * Luminance texture for Y on unit 0 and luminance-alpha texture for the interleaved VU on unit
	 * 1; every NV21 upload resizes them.
	 */
	private int[] _planeTextures;
	
	/**
	 * @param sharedContext the context that layer textures belong to, or null when only buffers come.
	 */
	public SDLayerSurfaceView(Context context, final EGLContext sharedContext) {
		super(context);
		setEGLContextClientVersion(2);
		// A custom factory is set only in this case, so the view's context shares objects with
		// sharedContext and frame textures made there can be bound here; 0x3098 is the same key
		// that GLESUtils names EGL_CONTEXT_CLIENT_VERSION.
		if (sharedContext != null) {
			setEGLContextFactory(new EGLContextFactory() {
				public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
					return egl.eglCreateContext(display, config, sharedContext, new int[] { 0x3098, 2, EGL10.EGL_NONE });
				}
				public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
					egl.eglDestroyContext(display, context);
				}
			});
		}
		setRenderer(this);
		// Draws happen only after requestRender, so a layer that does not change costs no GPU
		// work.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Keeps the frame as the layer's newest; a buffer is copied, since its array is reused.
	 */
	public void UpdateLayer(int layerId, StreamData data) {
		StreamData frame = data.Clone();
		if (data.dataType == StreamBase.DataType.Buffer) {
			// The bytes go into a fresh array starting at offset 0, so the producer may reuse its
			// array once this returns; for example, bufferOffset 10 and length 100 copy
			// data.buffer[10..109] into frame.buffer[0..99].
			frame.buffer = new byte[data.bufferLength];
			System.arraycopy(data.buffer, data.bufferOffset, frame.buffer, 0, data.bufferLength);
			frame.bufferOffset = 0;
		}
		synchronized (_layers) {
			_layers.put(layerId, frame);
		}
		// Frames of hidden layers are kept, but they do not trigger a redraw.
		if (layerId == _shownLayerId)
			requestRender();
	}
	
	public void ShowLayer(int layerId) {
		// Redraws even if no new frame arrives, showing the layer's stored frame, or black if it
		// has none.
		_shownLayerId = layerId;
		requestRender();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Built here because onSurfaceCreated runs again whenever the GL context is recreated, and
		// that loses every earlier GL object.
		_programs = new int[] {
			GLESUtils.CreateProgram(VertexShader, YUVShader),
			GLESUtils.CreateProgram(VertexShader, TextureShader),
			GLESUtils.CreateProgram(VertexShader, OESTextureShader) };
		// 1x1 placeholders; every NV21 draw sets the real sizes through glTexImage2D.
		_planeTextures = new int[] {
			GLESUtils.CreateTexture2DWithImageData(1, 1, GLES20.GL_LUMINANCE, null),
			GLESUtils.CreateTexture2DWithImageData(1, 1, GLES20.GL_LUMINANCE_ALPHA, null) };
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The viewport covers the whole view, so the frame is stretched to fit without keeping its
		// aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		StreamData frame;
		// Only the lookup is locked; UpdateLayer replaces whole entries and does not change a
		// stored frame afterwards.
		synchronized (_layers) {
			frame = _layers.get(_shownLayerId);
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Because the view is cleared first, a missing frame, or one without a picture
		// description, shows as black.
		if (frame == null || !(frame.description instanceof StreamData.PictureDescription))
			return;
		StreamData.PictureDescription desc = (StreamData.PictureDescription)frame.description;
		int program;
		// Buffers need the vertical flip; the texture branch below replaces it.
		float[] texMatrix = _flipMatrix;
		if (frame.dataType == StreamBase.DataType.Texture) {
			boolean oes = frame.textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
			program = _programs[oes ? 2 : 1];
			GLES20.glUseProgram(program);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(frame.textureTarget, frame.textureId);
			// The frame's own matrix takes precedence; without one, the identity matrix leaves the
			// coordinates unchanged.
			if (desc.texMatrix != null) {
				texMatrix = desc.texMatrix;
			}
			else {
				texMatrix = new float[16];
				Matrix.setIdentityM(texMatrix, 0);
			}
		}
		else {
			program = _programs[0];
			GLES20.glUseProgram(program);
			// planes[0] is uploaded below at full size as luminance, and planes[1] at half size as
			// luminance-alpha.
			byte[][] planes = StreamUtils.SplitNV21Planes(frame.buffer, desc);
			// Plane rows have no padding; with GL's default alignment of 4, a width of 6 would
			// make GL expect 8-byte rows.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			for (int i = 0; i < 2; ++i) {
				int format = i == 0 ? GLES20.GL_LUMINANCE : GLES20.GL_LUMINANCE_ALPHA;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _planeTextures[i]);
				// width >> i halves the size for the VU plane: a 640x480 frame uploads a 640x480 Y
				// texture (307200 bytes) and a 320x240 VU texture at two bytes per texel (153600
				// bytes).
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, desc.width >> i, desc.height >> i, 0, format, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
			}
			// Only the NV21 program has uvu, so unit 1 is assigned only here.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uvu"), 1);
		}
		// Every program has uy, so unit 0 is set for all three; locations are looked up on every
		// frame because the program varies.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uy"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "utexmat"), 1, false, texMatrix, 0);
		int vpos = GLES20.glGetAttribLocation(program, "vpos");
		int vtex = GLES20.glGetAttribLocation(program, "vtex");
		GLES20.glEnableVertexAttribArray(vpos);
		// A stride of 8 bytes is two floats per vertex.
		GLES20.glVertexAttribPointer(vpos, 2, GLES20.GL_FLOAT, false, 8, _vertexes);
		GLES20.glEnableVertexAttribArray(vtex);
		GLES20.glVertexAttribPointer(vtex, 2, GLES20.GL_FLOAT, false, 8, _texcoords);
		// Four vertices make two triangles covering the view.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// The arrays are disabled again so that no later draw in this context reads these client
		// buffers.
		GLES20.glDisableVertexAttribArray(vpos);
		GLES20.glDisableVertexAttribArray(vtex);
	}
}
