/*
 * Stand-in for the device's EGL context handle (com.google.android.gles_jni.EGLContextImpl, whose
 * GL binding exists only on a device): the handle alone, with no GL object. See EGLImpl.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    public GL getGL() {
        return null;
    }

    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
