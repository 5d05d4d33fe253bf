/*
 * Renders the camera preview with OpenGL ES 2.0 and encodes it while recording. onResume opens the
 * shared CameraController onto a SurfaceTexture, and each new camera frame requests a render.
 * onDrawFrame, on the GL thread, latches the frame, draws it with the plain or beautify program,
 * answers a pending snapshot and hands the frame to encodeFrame. mLock is shared by setRecording
 * and snapshot on the caller's side and by the GL thread's snapshot and encode steps, so the
 * encoder cannot change in the middle of a frame.
 */
package com.me.relex.camerafilter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.me.relex.camerafilter.camera.CameraController;
import com.me.relex.camerafilter.video.VideoEncoderCore;
import com.me.relex.config.MediaSDKEvent;
import com.velviria.android.base.GLESUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GPU path's view: draws the camera texture, smoothed when beautify is on, and while recording
 * draws each frame once more into a VideoEncoderCore's input surface.
 */
public class CameraSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Passes the quad's corners through unchanged and maps texture coordinates with the transform
     * the SurfaceTexture reports for the current frame, which is copied into mTexMatrix before
     * each draw.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * Camera frames arrive as an external OES texture, which needs the extension line and
     * samplerExternalOES instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";
    // averages each pixel with its four neighbours, which smooths the skin
    private static final String BEAUTIFY_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform vec2 uStep;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(uTexture, vTexCoord) * 4.0;\n" +
            "  c += texture2D(uTexture, vTexCoord + vec2(uStep.x, 0.0));\n" +
            "  c += texture2D(uTexture, vTexCoord - vec2(uStep.x, 0.0));\n" +
            "  c += texture2D(uTexture, vTexCoord + vec2(0.0, uStep.y));\n" +
            "  c += texture2D(uTexture, vTexCoord - vec2(0.0, uStep.y));\n" +
            "  gl_FragColor = c / 8.0;\n" +
            "}\n";
    /**
     * A quad covering all of clip space, with corners ordered bottom-left, bottom-right, top-left,
     * top-right for GL_TRIANGLE_STRIP; TEXCOORDS lists the matching texture corners in the same
     * order.
     */
    private static final float[] VERTEXES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXCOORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer mVertexBuffer = GLESUtils.CreateFloatBuffer(VERTEXES);
    private final FloatBuffer mTexCoordBuffer = GLESUtils.CreateFloatBuffer(TEXCOORDS);
    private final float[] mTexMatrix = new float[16];
    /**
     * Guards mEncoder, mRecording and the snapshot handshake between the calling thread and the GL
     * thread; snapshot waits on it and onDrawFrame notifies it.
     */
    private final Object mLock = new Object();

    private SurfaceTexture mSurfaceTexture;
    private Camera.Size mPreviewSize;
    private int mProgram;
    private int mBeautifyProgram;
    private int mAspectWidth;
    private int mAspectHeight;
    private boolean mBeautify = false;
    private boolean mRecording = false;
    private VideoEncoderCore mEncoder;
    private EGLSurface mEncoderSurface;
    /**
     * Holds the encoder that mEncoderSurface was created for. It is compared by identity, so a
     * replacement encoder never draws into the old encoder's surface.
     */
    private VideoEncoderCore mEncoderSurfaceOwner;
    /**
     * The encoding interval is 1000 / mFrameRate ms in integer math, 62 ms at the default 16; the
     * value must stay above 0.
     */
    private int mFrameRate = 16;
    /**
     * Wall-clock time of the last encoded frame; its start value of 0 lets the first frame
     * through.
     */
    private long mLastEncodeTime;
    private boolean mSnapshotRequested;
    private Bitmap mSnapshot;

    /**
     * aspectWidth and aspectHeight are passed to setAspectRatio; 0 fills the parent.
     */
    public CameraSurfaceView(Context context, int aspectWidth, int aspectHeight) {
        super(context);
        // GLSurfaceView needs the client version set before setRenderer and the render mode set
        // after it. In RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender, which
        // onFrameAvailable and snapshot call.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setAspectRatio(aspectWidth, aspectHeight);
    }

    // camera

    @Override
    public void onResume() {
        if (mSurfaceTexture == null) {
            // created detached; the GL thread attaches it to its texture in onSurfaceCreated
            mSurfaceTexture = new SurfaceTexture(false);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        super.onResume();
        // Null when no camera opened; setRecording then falls back to 480x640.
        mPreviewSize = CameraController.getInstance().openCamera(mSurfaceTexture);
    }

    @Override
    public void onPause() {
        // The camera is released first so it stops feeding a texture that is about to be released.
        CameraController.getInstance().release();
        super.onPause();
        // the paused GL thread has lost its context, and the texture with it
        releaseSurfaceTexture();
    }

    public void onDestroy() {
        // Stopping the recording first drains and releases any encoder before the camera and the
        // texture go away.
        setRecording(false);
        CameraController.getInstance().release();
        releaseSurfaceTexture();
    }

    private void releaseSurfaceTexture() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            // Cleared so the next onResume creates a fresh detached texture for the next GL
            // context, since attachToGLContext rejects a texture that is still attached.
            mSurfaceTexture = null;
        }
    }

    public boolean hasFront() {
        // These delegate to the CameraController singleton, so facing and torch state are shared
        // with its other users and outlive this view.
        return CameraController.getInstance().hasFront();
    }

    public boolean setFront(boolean front) {
        return CameraController.getInstance().setFront(front);
    }

    public boolean getFront() {
        return CameraController.getInstance().getFront();
    }

    public boolean getLight() {
        return CameraController.getInstance().getLight();
    }

    public void setLight(boolean on) {
        CameraController.getInstance().setLight(on);
    }

    public void setBeautify(boolean beautify) {
        // Read by drawFrame on the GL thread without mLock, so the change shows from a later frame
        // on.
        mBeautify = beautify;
    }

    public boolean getBeautify() {
        return mBeautify;
    }

    // layout

    public void setAspectRatio(int width, int height) {
        mAspectWidth = width;
        mAspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a 3:4 ratio, a 1080x1200 measure gives 4320 > 3600, so width becomes 1200*3/4 =
        // 900. A 1080x1920 measure gives 4320 < 5760, so height becomes 1080*4/3 = 1440.
        if (mAspectWidth > 0 && mAspectHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // the largest size of that ratio that fits
            if (width * mAspectHeight > height * mAspectWidth)
                width = height * mAspectWidth / mAspectHeight;
            else
                height = width * mAspectHeight / mAspectWidth;
            setMeasuredDimension(width, height);
        }
    }

    // recording

    /**
     * Starting applies MediaSDKEvent's pending encode parameters to the new encoder; stopping ends
     * and releases it.
     */
    public void setRecording(boolean recording) {
        // Also entered from encodeFrame on the GL thread, which already holds mLock; Java monitors
        // are reentrant, so that restart does not block.
        synchronized (mLock) {
            // A start while an encoder already exists, or a stop while none does, only sets
            // mRecording.
            if (recording && mEncoder == null) {
                MediaSDKEvent event = MediaSDKEvent.GetInstance();
                MediaSDKEvent.EncodeParam param = event.GetEncodeParam();
                // The static _overlapBitrate is set before the encoder below is constructed, and
                // the frame rate feeds encodeFrame's throttle.
                if (param.paramChange) {
                    VideoEncoderCore._overlapBitrate = param.maxBitrate;
                    mFrameRate = param.frameRate;
                    event.SetParamFlag();
                }
                if (param.reset) {
                    event.SetResetFlag();
                }
                // the camera preview is landscape; the video is portrait
                int width = (mPreviewSize != null) ? mPreviewSize.height : 480;
                int height = (mPreviewSize != null) ? mPreviewSize.width : 640;
                try {
                    // On IOException mEncoder stays null, and encodeFrame skips every frame.
                    mEncoder = new VideoEncoderCore(width, height, 0, null);
                } catch (IOException e) {
                    Log.e("liberty", "CameraSurfaceView.setRecording failed: " + e);
                }
            } else if (!recording && mEncoder != null) {
                // true is the end-of-stream form of drainEncoder; the per-frame call in
                // encodeFrame passes false.
                mEncoder.drainEncoder(true);
                mEncoder.release();
                mEncoder = null;
            }
            mRecording = recording;
        }
    }

    public boolean getRecording() {
        return mRecording;
    }

    /**
     * Waits at most half a second for the GL thread to read the next drawn frame.
     */
    public Bitmap snapshot() {
        synchronized (mLock) {
            mSnapshot = null;
            mSnapshotRequested = true;
            requestRender();
            try {
                // wait releases mLock so the GL thread can take it in onDrawFrame; called on the
                // GL thread itself, this can only time out and return null. An interrupt is
                // swallowed, and whatever mSnapshot holds is returned.
                mLock.wait(500);
            } catch (InterruptedException e) {
            }
            mSnapshotRequested = false;
            return mSnapshot;
        }
    }

    // renderer

    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Runs for every new GL context, including the one after each pause, so the texture
        // binding and both programs are rebuilt each time.
        mSurfaceTexture.attachToGLContext(textures[0]);
        mProgram = GLESUtils.CreateProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mBeautifyProgram = GLESUtils.CreateProgram(VERTEX_SHADER, BEAUTIFY_FRAGMENT_SHADER);
        // The old window surface belonged to the lost context and is dropped without
        // eglDestroySurface; encodeFrame creates a new one on demand.
        mEncoderSurface = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest camera frame into the external texture, which needs the context the
        // texture is attached to.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        drawFrame();
        synchronized (mLock) {
            // Pixels are read after drawFrame and before GLSurfaceView swaps buffers on return, so
            // they hold the frame just drawn. A 1080x1920 view needs 1080*1920*4 = 8,294,400
            // bytes.
            if (mSnapshotRequested) {
                int width = getWidth();
                int height = getHeight();
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixels);
                // glReadPixels gives the rows bottom-up
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                mSnapshot = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
                mSnapshotRequested = false;
                mLock.notifyAll();
            }
            encodeFrame();
        }
    }

    private void drawFrame() {
        int program = mBeautify ? mBeautifyProgram : mProgram;
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, mTexMatrix, 0);
        // uStep is one view pixel in texture units, e.g. 1/720 across a 720-wide view. The
        // beautify shader weights the centre 4/8 and each neighbour 1/8. The plain program has no
        // uStep, so its location is -1, and GL ignores the call.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"), 1f / Math.max(getWidth(), 1), 1f / Math.max(getHeight(), 1));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Runs on the GL thread under mLock; frames come no faster than the staged frame rate. A
     * change that MediaSDKEvent stages while recording replaces the encoder with one made from
     * the new values.
     */
    private void encodeFrame() {
        if (mEncoder != null) {
            MediaSDKEvent.EncodeParam param = MediaSDKEvent.GetInstance().GetEncodeParam();
            // setRecording(false) then setRecording(true) builds a replacement encoder from the
            // staged values; the owner check below then destroys the old encoder's EGL surface.
            if (param.paramChange || param.reset) {
                setRecording(false);
                setRecording(true);
            }
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        // the window surface belongs to the encoder it was made for
        if (mEncoderSurface != null && mEncoderSurfaceOwner != mEncoder) {
            EGL14.eglDestroySurface(display, mEncoderSurface);
            mEncoderSurface = null;
        }
        if (mEncoder == null || mEncoder.getInputSurface() == null)
            return;
        long now = System.currentTimeMillis();
        // At 16 fps the gap is 62 ms: a frame at 1000 ms is encoded, one at 1040 ms is skipped and
        // one at 1070 ms is encoded.
        if (now - mLastEncodeTime < 1000 / mFrameRate)
            return;
        mLastEncodeTime = now;
        EGLContext context = EGL14.eglGetCurrentContext();
        if (mEncoderSurface == null) {
            int[] values = new int[1];
            // The window surface takes the same EGLConfig as the current context, so
            // eglMakeCurrent can pair the two.
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, values, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, values[0], EGL14.EGL_NONE}, 0, configs, 0, 1, num, 0);
            mEncoderSurface = EGL14.eglCreateWindowSurface(display, configs[0], mEncoder.getInputSurface(), new int[]{EGL14.EGL_NONE}, 0);
            mEncoderSurfaceOwner = mEncoder;
        }
        // The view's surfaces are saved so that the context can return to them after drawing into
        // the encoder.
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        int[] size = new int[2];
        // The viewport follows the encoder surface's size, e.g. 480x640, not the view's.
        EGL14.eglQuerySurface(display, mEncoderSurface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(display, mEncoderSurface, EGL14.EGL_HEIGHT, size, 1);
        EGL14.eglMakeCurrent(display, mEncoderSurface, mEncoderSurface, context);
        GLES20.glViewport(0, 0, size[0], size[1]);
        drawFrame();
        // SurfaceTexture timestamps are in nanoseconds, the unit eglPresentationTimeANDROID
        // expects, so the encoded frame carries the camera frame's time.
        EGLExt.eglPresentationTimeANDROID(display, mEncoderSurface, mSurfaceTexture.getTimestamp());
        EGL14.eglSwapBuffers(display, mEncoderSurface);
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        GLES20.glViewport(0, 0, getWidth(), getHeight());
        // false collects the output produced so far without ending the stream.
        mEncoder.drainEncoder(false);
    }
}
