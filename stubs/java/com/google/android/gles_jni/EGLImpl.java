package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * STAND-IN for the host's EGL10 (the GPU's EGL is a device part): the real class has a native
 * part that the JVM cannot load. This plain version, earlier on the test class path than
 * android-all, hands out numbered displays, configs, contexts and surfaces and keeps each
 * thread's current ones, so that code on EGL10 runs under Robolectric. Nothing is drawn.
 */
public class EGLImpl implements EGL10
{
    private static long gNextHandle = 1;
    private static final EGLDisplay gDisplay = new EGLDisplayImpl(1);
    private static final ThreadLocal<Object[]> gCurrent = new ThreadLocal<Object[]>();

    private static synchronized long nextHandle()
    {
        return ++gNextHandle;
    }

    private static Object current(int index, Object none)
    {
        Object[] current = gCurrent.get();
        return current == null ? none : current[index];
    }

    public EGLImpl()
    {
    }

    public boolean eglInitialize(EGLDisplay display, int[] major_minor)
    {
        if (major_minor != null && major_minor.length >= 2)
        {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
    {
        if (configs != null && config_size > 0)
            configs[0] = new EGLConfigImpl(1);
        // Unlike EGL, where eglChooseConfig returns only the configs that match attrib_list, this
        // stub ignores the attributes and always reports exactly one config, even when configs is
        // null.
        num_config[0] = 1;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
    {
        return eglChooseConfig(display, null, configs, config_size, num_config);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
    {
        value[0] = 0;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
    {
        return new EGLContextImpl(nextHandle());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
    {
        return new EGLSurfaceImpl(nextHandle());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
    {
        return new EGLSurfaceImpl(nextHandle());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
    {
        return new EGLSurfaceImpl(nextHandle());
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
    {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
    {
        return true;
    }

    public EGLDisplay eglGetDisplay(Object native_display)
    {
        return gDisplay;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        gCurrent.set(context == EGL_NO_CONTEXT ? null : new Object[] {display, draw, read, context});
        return true;
    }

    public EGLContext eglGetCurrentContext()
    {
        return (EGLContext) current(3, EGL_NO_CONTEXT);
    }

    public EGLDisplay eglGetCurrentDisplay()
    {
        return (EGLDisplay) current(0, EGL_NO_DISPLAY);
    }

    public EGLSurface eglGetCurrentSurface(int readdraw)
    {
        return (EGLSurface) current(readdraw == EGL_READ ? 2 : 1, EGL_NO_SURFACE);
    }

    public int eglGetError()
    {
        // This stub always returns EGL_SUCCESS, whereas EGL returns the error of the last failing
        // call on the thread.
        return EGL_SUCCESS;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
    {
        value[0] = 0;
        return true;
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
    {
        // Every attribute reads as 1 in this stub, so EGL_WIDTH and EGL_HEIGHT give 1, unlike EGL,
        // which returns the surface's actual values.
        value[0] = 1;
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name)
    {
        return "";
    }

    public boolean eglReleaseThread()
    {
        gCurrent.remove();
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
    {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display)
    {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap)
    {
        return true;
    }

    public boolean eglWaitGL()
    {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget)
    {
        return true;
    }
}
