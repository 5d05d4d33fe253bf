package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * STAND-IN for the host's EGL10 context, whose real class builds a native GLImpl that the JVM
 * cannot load. Earlier on the test class path than android-all; see EGLImpl.
 */
public class EGLContextImpl extends EGLContext
{
    long mEGLContext;

    public EGLContextImpl(long context)
    {
        mEGLContext = context;
    }

    @Override
    public GL getGL()
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(mEGLContext);
    }
}
