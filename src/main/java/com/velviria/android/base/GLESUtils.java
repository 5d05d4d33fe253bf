/*
 * Wraps the EGL10 and GLES20 calls the video classes share: setting up an offscreen GLES2 context,
 * building shader programs, and creating and deleting textures, framebuffers and direct float
 * buffers. InitializeEGLContextWithMinPBufferSurface makes a new context current on the calling
 * thread. Every other GL helper here then acts on whatever context is current on that thread, so
 * callers must run them there, and ReleaseCurrentContext tears that context down again.
 * ShaderProgram bundles a program id with location maps, which CreateTextureRenderShader fills.
 * Failure is reported by returning null or by logging a GL error.
 */
package com.velviria.android.base;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * GL helpers on EGL10 and GLES20; the GL calls act on the calling thread's current context.
 */
public class GLESUtils {
	private static final String LogTag = "GLESUtils";
	/**
	 * Attribute key for the client API version in eglCreateContext; paired with 2 it asks for a
	 * GLES2 context, which the GLES20 calls need.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Used as the EGL_RENDERABLE_TYPE value in the config attributes, so only configs that can
	 * back a GLES2 context are chosen.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	
	/** A linked program with the locations of its named uniforms and attributes. */
	public static class ShaderProgram {
		/**
		 * GL program name; Release sets it to 0, which GL treats as no program, so SetActive after
		 * Release unbinds rather than using a deleted program.
		 */
		public int program;
		/**
		 * Filled by whoever builds the program (see CreateTextureRenderShader); a name GL does not
		 * find is stored as -1, which is what glGetUniformLocation returns for it.
		 */
		public HashMap<String, Integer> uniformLocations = new HashMap<String, Integer>();
		public HashMap<String, Integer> attribLocations = new HashMap<String, Integer>();
		
		public void SetActive() {
			GLES20.glUseProgram(program);
		}
		
		public void Release() {
			// Deleting does not unbind: if this program is in use, GL keeps it alive until another
			// program is made current.
			GLES20.glDeleteProgram(program);
			program = 0;
		}
	}
	
	public static FloatBuffer CreateFloatBuffer(float[] values) {
		// Direct buffer in native byte order at 4 bytes per float, because GL reads client arrays
		// from native memory; for example, 8 floats take 32 bytes.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end; rewinding to 0 lets GL read from the first value.
		buffer.put(values).position(0);
		return buffer;
	}
	
	/** Returns true when GL reports no error, else logs it with the operation's name. */
	public static boolean CheckGLError(String op) {
		// glGetError returns and clears one recorded error flag per call, so older errors can
		// still be pending for a later check.
		int error = GLES20.glGetError();
		if (error == GLES20.GL_NO_ERROR) return true;
		Log.e(LogTag, op + ": glError " + error);
		return false;
	}
	
	/**
	 * Creates a GLES2 context sharing the given one (or none) and makes it current on a 1x1 pbuffer.
	 * Returns null on failure.
	 */
	public static EGLContext InitializeEGLContextWithMinPBufferSurface(EGLContext sharedContext) {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The call requires the version out-parameters, but their values are not used.
		if (!egl.eglInitialize(display, new int[2])) return null;
		EGLConfig[] configs = new EGLConfig[1];
		int[] num = new int[1];
		int[] configAttribs = {
			EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		// Asks for at most one config with 8-bit RGBA that supports pbuffers and GLES2; if none
		// matches, the result is null.
		if (!egl.eglChooseConfig(display, configAttribs, configs, 1, num) || num[0] <= 0) return null;
		// EGL_NO_CONTEXT gives an unshared context; passing another context lets textures created
		// in either one be used by both.
		EGLContext context = egl.eglCreateContext(display, configs[0], sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT,
				new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		if (context == null || context == EGL10.EGL_NO_CONTEXT) return null;
		// Nothing here draws to the 1x1 pbuffer; its only use is to give eglMakeCurrent a surface
		// to bind.
		EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0], new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
		if (surface == null || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
			// On failure the context is destroyed, so no unused context is left behind.
			egl.eglDestroyContext(display, context);
			return null;
		}
		// The surface is not returned; it stays reachable as the current draw surface, which is
		// how ReleaseCurrentContext finds it.
		return context;
	}
	
	/** Unbinds the calling thread's context and destroys it with its surface. */
	public static void ReleaseCurrentContext() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		EGLContext context = egl.eglGetCurrentContext();
		EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		// Nothing is current on this thread, so there is nothing to release.
		if (context == EGL10.EGL_NO_CONTEXT) return;
		// Unbind first so the context and surface are no longer current when destroyed; EGL defers
		// destroying a context that is still current.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
	}
	
	/** Draws a 2D texture: attributes vpos and vtex, sampler utex0. */
	public static ShaderProgram CreateTextureRenderShader() {
		String vshader =
			"attribute vec2 vpos;\n" +
			"attribute vec2 vtex;\n" +
			"varying vec2 tc;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(vpos, 0.0, 1.0);\n" +
			"  tc = vtex;\n" +
			"}\n";
		String pshader =
			"precision mediump float;\n" +
			"uniform sampler2D utex0;\n" +
			"varying vec2 tc;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(utex0, tc);\n" +
			"}\n";
		ShaderProgram shader = new ShaderProgram();
		// Locations are looked up once here, so draw code can read them from the maps instead of
		// querying GL on every frame.
		shader.program = CreateProgram(vshader, pshader);
		shader.uniformLocations.put("utex0", GLES20.glGetUniformLocation(shader.program, "utex0"));
		shader.attribLocations.put("vpos", GLES20.glGetAttribLocation(shader.program, "vpos"));
		shader.attribLocations.put("vtex", GLES20.glGetAttribLocation(shader.program, "vtex"));
		return shader;
	}
	
	/** Compiles and links a program from a vertex and a fragment shader. */
	public static int CreateProgram(String vshader, String pshader) {
		int program = GLES20.glCreateProgram();
		int[] types = { GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER };
		String[] sources = { vshader, pshader };
		// One pass per stage: i 0 is the vertex shader, i 1 the fragment shader.
		for (int i = 0; i < 2; ++i) {
			int shader = GLES20.glCreateShader(types[i]);
			GLES20.glShaderSource(shader, sources[i]);
			GLES20.glCompileShader(shader);
			GLES20.glAttachShader(program, shader);
			// Deleting right after attaching only flags the shader; GL frees it when the program
			// is deleted, so the program keeps working.
			GLES20.glDeleteShader(shader);
		}
		GLES20.glLinkProgram(program);
		// The program id is returned whether or not an error was logged.
		CheckGLError("glLinkProgram");
		return program;
	}
	
	public static int CreateFrameBuffer() {
		int[] fb = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		return fb[0];
	}
	
	/** A linear-filtered, edge-clamped 2D texture of that size and format; data may be null. */
	public static int CreateTexture2DWithImageData(int width, int height, int format, Buffer data) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		// Linear filtering without mipmaps; the default minification filter needs mipmaps, so a
		// texture with only level 0 would sample as incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// The same format serves as internal and pixel format, as GLES2 requires; with null data,
		// storage is allocated but its contents are undefined.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
		return tex[0];
	}
	
	public static void ReleaseTexture(int texture) {
		// GL silently ignores 0 and names that are not textures.
		GLES20.glDeleteTextures(1, new int[] { texture }, 0);
	}
	
	public static void ReleaseFrameBuffer(int frameBuffer) {
		GLES20.glDeleteFramebuffers(1, new int[] { frameBuffer }, 0);
	}
}
