package adapter;

import android.opengl.GLES20;

import engine.EngineException;

import ext.Matrix;
import ext.Program;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.HashMap;

/**
 * The GL state of one surface, sized at construction. Besides the GLES20 calls it keeps the
 * texture bindings, the program in use, a model matrix stack with a separate view and projection,
 * the colour and five shader-argument slots, and uploads what changed to the program's uniforms in
 * checkStateApply, right before each draw. Programs read these uniforms: uni_Projection and
 * uni_ViewModel (mat4), uni_Color (vec4), uni_Arg (vec4[5], each slot padded with zeros),
 * uni_Center (vec2), and the samplers uni_Texture0 and uni_Texture1 (units 0 and 1).
 */
public class AdaEGL20 {
    public static final int GL_ARRAY_BUFFER = GLES20.GL_ARRAY_BUFFER;
    public static final int GL_CLAMP_TO_EDGE = GLES20.GL_CLAMP_TO_EDGE;
    public static final int GL_ELEMENT_ARRAY_BUFFER = GLES20.GL_ELEMENT_ARRAY_BUFFER;
    /**
     * OES_compressed_ETC1_RGB8_texture, not part of GLES20.
     */
    public static final int GL_ETC1_RGB8_OES = 0x8D64;
    public static final int GL_LINEAR = GLES20.GL_LINEAR;
    private static final int GL_DEPTH24_STENCIL8_OES = 0x88F0;
    public static final int GL_LINEAR_MIPMAP_LINEAR = GLES20.GL_LINEAR_MIPMAP_LINEAR;
    public static final int GL_REPEAT = GLES20.GL_REPEAT;
    public static final int GL_RGB = GLES20.GL_RGB;
    public static final int GL_RGBA = GLES20.GL_RGBA;
    public static final int GL_STATIC_DRAW = GLES20.GL_STATIC_DRAW;
    public static final int GL_TEXTURE_2D = GLES20.GL_TEXTURE_2D;
    public static final int GL_TEXTURE_MAG_FILTER = GLES20.GL_TEXTURE_MAG_FILTER;
    public static final int GL_TEXTURE_MIN_FILTER = GLES20.GL_TEXTURE_MIN_FILTER;
    public static final int GL_TEXTURE_WRAP_S = GLES20.GL_TEXTURE_WRAP_S;
    public static final int GL_TEXTURE_WRAP_T = GLES20.GL_TEXTURE_WRAP_T;
    public static final int GL_UNSIGNED_BYTE = GLES20.GL_UNSIGNED_BYTE;

    /**
     * Indices into a program's uniform locations.
     */
    private static final int U_PROJECTION = 0;
    private static final int U_VIEW_MODEL = 1;
    private static final int U_COLOR = 2;
    private static final int U_ARG = 3;
    private static final int U_CENTER = 4;
    private static final String[] UNIFORMS = { "uni_Projection", "uni_ViewModel", "uni_Color", "uni_Arg", "uni_Center" };

    private final int width;
    private final int height;
    private final int[] viewport = new int[4];

    /**
     * Offscreen target of the resize capture: framebuffer, colour texture, depth and stencil
     * renderbuffer. bufferRender stays set for the rest of the frame after resetViewPort, so the
     * undrawn window buffer is not presented.
     */
    private final int[] offscreen = new int[3];
    private boolean bufferRender;

    private final Matrix projection = new Matrix();
    private final Matrix view = new Matrix();
    private final Matrix inverseView = new Matrix();
    /**
     * View times model for each stack level; depth is the current level.
     */
    private Matrix[] stack = new Matrix[32];
    private int depth;
    private final Matrix scratch = new Matrix();
    private static final Matrix IDENTITY = new Matrix();
    private final Matrix outModel = new Matrix();
    private final Matrix outViewModel = new Matrix();
    private final float[] matrixData = new float[16];

    private final float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };
    private final float[][] args = new float[5][4];
    private final float[] argData = new float[20];
    private final float[] center = new float[2];
    private boolean colorDirty = true;
    private boolean argsDirty = true;
    private boolean centerDirty = true;

    private int currentProgram;
    private int[] locations;
    private final HashMap<Integer, int[]> locationsByProgram = new HashMap<Integer, int[]>();

    private int activeUnit;
    private final int[] boundTextures = new int[32];

    /**
     * -1 means unknown, so the next change issues the GL call.
     */
    private int topRender = -1;
    private int addBlend = -1;
    private boolean depthMask = true;

    public AdaEGL20(int width, int height) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < stack.length; i++) {
            stack[i] = new Matrix();
        }
        setViewport(width, height);
        resetMatrixStack();
    }

    //************************************** GLES20
    public void glActiveTexture(int texture) {
        activeUnit = texture - GLES20.GL_TEXTURE0;
        GLES20.glActiveTexture(texture);
    }

    public void glBindBuffer(int target, int buffer) {
        GLES20.glBindBuffer(target, buffer);
    }

    public void glBlendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
    }

    public void glBufferData(int target, int size, Buffer data, int usage) {
        GLES20.glBufferData(target, size, data, usage);
    }

    public void glClear(int mask) {
        GLES20.glClear(mask);
    }

    public void glClearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GLES20.glColorMask(red, green, blue, alpha);
    }

    public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
        GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
    }

    public void glCullFace(int mode) {
        GLES20.glCullFace(mode);
    }

    public void glDeleteBuffers(int n, int[] buffers, int offset) {
        GLES20.glDeleteBuffers(n, buffers, offset);
    }

    public void glDeleteTextures(int n, int[] textures, int offset) {
        GLES20.glDeleteTextures(n, textures, offset);
        // GL unbinds a deleted texture, so the unit falls back to 0.
        for (int i = 0; i < n; i++) {
            for (int u = 0; u < boundTextures.length; u++) {
                if (boundTextures[u] == textures[offset + i]) {
                    boundTextures[u] = 0;
                }
            }
        }
    }

    public void glDepthMask(boolean flag) {
        depthMask = flag;
        GLES20.glDepthMask(flag);
    }

    public void glDisable(int cap) {
        GLES20.glDisable(cap);
    }

    public void glDrawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
    }

    public void glDrawElements(int mode, int count, int type, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }

    public void glEnable(int cap) {
        GLES20.glEnable(cap);
    }

    public void glEnableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    public void glGenBuffers(int n, int[] buffers, int offset) {
        GLES20.glGenBuffers(n, buffers, offset);
    }

    public void glGenTextures(int n, int[] textures, int offset) {
        GLES20.glGenTextures(n, textures, offset);
    }

    public int glGetAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    /**
     * GL_VIEWPORT is answered from the viewport set here, which is the one in use (the offscreen
     * one during a capture).
     */
    public void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_VIEWPORT) {
            System.arraycopy(viewport, 0, params, offset, 4);
        } else {
            GLES20.glGetIntegerv(pname, params, offset);
        }
    }

    public int glGetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void glPolygonOffset(float factor, float units) {
        GLES20.glPolygonOffset(factor, units);
    }

    public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        GLES20.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    public void glTexParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
    }

    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    }

    public void glUniform1iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform1iv(location, count, v, offset);
    }

    public void glUniform4fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform4fv(location, count, v, offset);
    }

    public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
    }

    public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
    }

    //************************************** Textures
    /**
     * Binds texture on the active unit and returns the texture bound there before.
     */
    public int bindTexture(int target, int texture) {
        int previous = boundTextures[activeUnit];
        GLES20.glBindTexture(target, texture);
        boundTextures[activeUnit] = texture;
        return previous;
    }

    //************************************** Programs
    /**
     * Compiles and links the program's vertex and fragment files, read through AdaResource, and
     * stores the GL id in program.program. The vertex text is read to the end before the fragment
     * file is asked for, since packed shader entries share one buffer.
     */
    public void createProgram(Program program) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, program.vertexFile, readText(program.vertexFile));
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, program.fragmentFile, readText(program.fragmentFile));
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vs);
        GLES20.glAttachShader(id, fs);
        GLES20.glLinkProgram(id);
        // The shaders are freed with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(id);
            GLES20.glDeleteProgram(id);
            throw new EngineException(2, "Don't link program " + program.owner + ":" + program.name + " " + log);
        }
        int[] found = new int[UNIFORMS.length];
        for (int i = 0; i < UNIFORMS.length; i++) {
            found[i] = GLES20.glGetUniformLocation(id, UNIFORMS[i]);
        }
        locationsByProgram.put(id, found);
        // Samplers are fixed to units 0 and 1.
        GLES20.glUseProgram(id);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(id, "uni_Texture0"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(id, "uni_Texture1"), 1);
        GLES20.glUseProgram(currentProgram);
        program.program = id;
    }

    public void setProgram(int programId) {
        if (programId == currentProgram) {
            return;
        }
        GLES20.glUseProgram(programId);
        currentProgram = programId;
        locations = locationsByProgram.get(programId);
        // Uniform values belong to each program, so everything is sent again.
        colorDirty = true;
        argsDirty = true;
        centerDirty = true;
    }

    public void deleteProgram(Program program) {
        GLES20.glDeleteProgram(program.program);
        locationsByProgram.remove(program.program);
        if (currentProgram == program.program) {
            currentProgram = 0;
            locations = null;
        }
        program.program = 0;
    }

    private static String readText(String file) {
        InputStream is = AdaResource.getResourceContent(file);
        if (is == null) {
            throw new EngineException(2, "Invalid shader file " + file);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = is.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new EngineException(2, "Invalid shader file " + file);
        }
    }

    private static int compileShader(int type, String file, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new EngineException(2, "Don't compile shader " + file + " " + log);
        }
        return shader;
    }

    /**
     * Sends the matrices, and the colour, arguments and center when they changed, to the program
     * in use.
     */
    public void checkStateApply() {
        if (locations == null) {
            return;
        }
        projection.toFloatArray(matrixData, 0, true);
        GLES20.glUniformMatrix4fv(locations[U_PROJECTION], 1, false, matrixData, 0);
        stack[depth].toFloatArray(matrixData, 0, true);
        GLES20.glUniformMatrix4fv(locations[U_VIEW_MODEL], 1, false, matrixData, 0);
        if (colorDirty) {
            GLES20.glUniform4fv(locations[U_COLOR], 1, color, 0);
            colorDirty = false;
        }
        if (argsDirty) {
            for (int i = 0; i < args.length; i++) {
                System.arraycopy(args[i], 0, argData, i * 4, 4);
            }
            GLES20.glUniform4fv(locations[U_ARG], args.length, argData, 0);
            argsDirty = false;
        }
        if (centerDirty) {
            GLES20.glUniform2fv(locations[U_CENTER], 1, center, 0);
            centerDirty = false;
        }
    }

    //************************************** Colour and arguments
    /**
     * The live colour; callers change it in place and hand it back to setColor.
     */
    public float[] getColor() {
        return color;
    }

    public void setColor(float[] rgba) {
        if (rgba != color) {
            System.arraycopy(rgba, 0, color, 0, 4);
        }
        colorDirty = true;
    }

    /**
     * The live values of argument slot 0 to 4, all zero at first.
     */
    public float[] getArg(int slot) {
        return args[slot];
    }

    public void setArg(int slot, float[] values) {
        if (values != args[slot]) {
            System.arraycopy(values, 0, args[slot], 0, Math.min(values.length, 4));
        }
        argsDirty = true;
    }

    public void setCenter(float x, float y) {
        center[0] = x;
        center[1] = y;
        centerDirty = true;
    }

    //************************************** Matrices
    public void pushMatrix() {
        if (depth + 1 == stack.length) {
            Matrix[] grown = new Matrix[stack.length * 2];
            System.arraycopy(stack, 0, grown, 0, stack.length);
            for (int i = stack.length; i < grown.length; i++) {
                grown[i] = new Matrix();
            }
            stack = grown;
        }
        stack[depth + 1].fromMatrix(stack[depth]);
        depth++;
    }

    public void popMatrix() {
        if (depth > 0) {
            depth--;
        }
    }

    /**
     * The model matrix becomes the identity; the view is kept.
     */
    public void loadIdentity() {
        stack[depth].fromMatrix(view);
    }

    /**
     * Per paint: drops the stack, clears the view and projects in pixels. It also ends the frame
     * that a capture marked as buffer render.
     */
    public void resetMatrixStack() {
        bufferRender = offscreen[0] != 0;
        depth = 0;
        useOrthoProjection();
        stack[0].loadIdentity();
    }

    public void translate(float x, float y, float z) {
        scratch.loadIdentity();
        scratch.m03 = x;
        scratch.m13 = y;
        scratch.m23 = z;
        stack[depth].mult(scratch);
    }

    /**
     * angle is in degrees; (x, y, z) is the axis.
     */
    public void rotate(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0f) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        scratch.loadIdentity();
        scratch.m00 = t * x * x + c;
        scratch.m01 = t * x * y - s * z;
        scratch.m02 = t * x * z + s * y;
        scratch.m10 = t * x * y + s * z;
        scratch.m11 = t * y * y + c;
        scratch.m12 = t * y * z - s * x;
        scratch.m20 = t * x * z - s * y;
        scratch.m21 = t * y * z + s * x;
        scratch.m22 = t * z * z + c;
        stack[depth].mult(scratch);
    }

    public void scale(float x, float y, float z) {
        scratch.loadIdentity();
        scratch.m00 = x;
        scratch.m11 = y;
        scratch.m22 = z;
        stack[depth].mult(scratch);
    }

    /**
     * The model matrix without the view. The returned matrix is shared; callers copy it.
     */
    public Matrix getModelMatrix() {
        return inverseView.mult(stack[depth], outModel);
    }

    /**
     * View times model. The returned matrix is shared; changing it has no effect until it is
     * handed to setViewModelMatrix.
     */
    public Matrix getViewModelMatrix() {
        return outViewModel.fromMatrix(stack[depth]);
    }

    /**
     * Replaces view times model at the current stack level only.
     */
    public void setViewModelMatrix(Matrix m) {
        stack[depth].fromMatrix(m);
    }

    /**
     * The model matrix of the current level is kept under the new view.
     */
    public void setViewMatrix(Matrix m) {
        inverseView.mult(stack[depth], scratch);
        view.fromMatrix(m);
        inverseView.fromMatrix(m).invert();
        view.mult(scratch, stack[depth]);
    }

    public Matrix getProjectionMatrix() {
        return projection;
    }

    /**
     * Pixels of the current viewport, origin top left, y down; the view becomes the identity.
     */
    public void useOrthoProjection() {
        float w = viewport[2];
        float h = viewport[3];
        float near = -10000.0f;
        float far = 10000.0f;
        projection.loadIdentity();
        projection.m00 = 2.0f / w;
        projection.m03 = -1.0f;
        projection.m11 = -2.0f / h;
        projection.m13 = 1.0f;
        projection.m22 = -2.0f / (far - near);
        projection.m23 = -(far + near) / (far - near);
        setViewMatrix(IDENTITY);
    }

    /**
     * fovY in degrees; the aspect is that of the current viewport.
     */
    public void usePerspectiveProjection(float fovY, float near, float far) {
        float top = near * (float) Math.tan(Math.toRadians(fovY) / 2.0);
        float right = top * viewport[2] / viewport[3];
        projection.fromFrustum(-right, right, -top, top, near, far, false);
    }

    //************************************** Render state
    /**
     * Drawing on top: the depth test is off while set.
     */
    public void setTopRender(boolean on) {
        int value = on ? 1 : 0;
        if (topRender == value) {
            return;
        }
        topRender = value;
        if (on) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        } else {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    public boolean isTopRender() {
        return topRender == 1;
    }

    /**
     * Additive blending (source alpha, one) or the normal (source alpha, one minus source alpha).
     */
    public void setAddBlend(boolean additive) {
        int value = additive ? 1 : 0;
        if (addBlend == value) {
            return;
        }
        addBlend = value;
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, additive ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public boolean isAddBlend() {
        return addBlend == 1;
    }

    /**
     * The next draws write the mask shape into the stencil buffer only, replacing any earlier
     * mask.
     */
    public void defineMask() {
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
        GLES20.glColorMask(false, false, false, false);
        GLES20.glDepthMask(false);
    }

    /**
     * The next draws show only inside the defined shape.
     */
    public void startMask() {
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(depthMask);
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    }

    public void stopMask() {
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }

    //************************************** Viewport
    /**
     * Renders into an offscreen framebuffer of width x height until resetViewPort: a colour
     * texture and one packed depth and stencil renderbuffer (OES_packed_depth_stencil), since
     * masks need the stencil.
     */
    public void changeViewPort(int width, int height) {
        GLES20.glGenFramebuffers(1, offscreen, 0);
        GLES20.glGenTextures(1, offscreen, 1);
        GLES20.glGenRenderbuffers(1, offscreen, 2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, offscreen[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTextures[activeUnit]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, offscreen[2]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GL_DEPTH24_STENCIL8_OES, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreen[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, offscreen[1], 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, offscreen[2]);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, offscreen[2]);
        bufferRender = true;
        setViewport(width, height);
    }

    /**
     * Back to the window surface and its size.
     */
    public void resetViewPort() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (offscreen[0] != 0) {
            GLES20.glDeleteFramebuffers(1, offscreen, 0);
            GLES20.glDeleteTextures(1, offscreen, 1);
            GLES20.glDeleteRenderbuffers(1, offscreen, 2);
            offscreen[0] = 0;
        }
        setViewport(width, height);
    }

    /**
     * True from changeViewPort to the end of that frame: the window buffer was not drawn.
     */
    public boolean isBufferRender() {
        return bufferRender;
    }

    private void setViewport(int w, int h) {
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = w;
        viewport[3] = h;
        GLES20.glViewport(0, 0, w, h);
    }
}
