/*
 * Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl, whose natives exist only on
 * a device). On the JVM host (Robolectric) EGLContext.getEGL() creates this class instead: it hands
 * out one display, one config, and contexts and surfaces as numbered handles, keeps what is
 * current, and draws nothing. On a device the framework's own class is used.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfig() {
    };
    private static long handles = 1;

    private EGLDisplay currentDisplay;
    private EGLSurface currentSurface;
    private EGLContext currentContext;

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return DISPLAY.equals(display);
    }

    /**
     * The attribute list is ignored and the one config always comes back, where the device's EGL
     * returns only configs matching it.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = CONFIG;
        }
        numConfig[0] = 1;
        return true;
    }

    /**
     * Always false with the value left unset, where the device's EGL fills in the attribute.
     */
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return false;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(nextHandle());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurfaceImpl(nextHandle());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(nextHandle());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(nextHandle());
    }

    private static synchronized long nextHandle() {
        return ++handles;
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentDisplay = EGL_NO_CONTEXT.equals(context) ? EGL_NO_DISPLAY : display;
        currentSurface = draw;
        currentContext = context;
        return true;
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readDraw) {
        return currentSurface;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surface != null && !surface.equals(EGL_NO_SURFACE);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return false;
    }

    /**
     * Always EGL_SUCCESS, where the device's EGL reports the error of the last failed call.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
