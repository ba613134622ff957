/*
 * Robolectric tests of AdaEGL20 on an 800x480 screen: the model, view and view-model matrices with
 * push and pop, the pixel and perspective projections, the off-screen capture viewport, and
 * building shader programs. apply transforms one point through a matrix so that results can be
 * checked against worked numbers.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.GLES20;

import engine.EngineException;

import ext.Matrix;
import ext.Program;
import ext.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaEGL20Test {
    private final AdaEGL20 egl = new AdaEGL20(800, 480);

    /**
     * Transforms a fresh point (x, y, z) with m and returns the result.
     */
    private static Vector3 apply(Matrix m, float x, float y, float z) {
        return m.transform(new Vector3(x, y, z));
    }

    @Test
    public void theStackKeepsModelAndViewApart() {
        Matrix view = new Matrix();
        view.lookAt(0, 0, 10, 0, 0, 0, 0, 1, 0);
        egl.setViewMatrix(view);
        egl.loadIdentity();
        egl.translate(1, 2, 3);
        egl.pushMatrix();
        egl.rotate(90, 0, 0, 1);
        egl.scale(2, 2, 2);
        // Scaled, then turned a quarter to the left, then moved: x goes to y.
        assertEquals(1.0f, apply(egl.getModelMatrix(), 1, 0, 0).x, 1e-5f);
        // (1,0,0) is scaled to (2,0,0), turned to (0,2,0), then moved by (1,2,3) to (1,4,3).
        assertEquals(4.0f, apply(egl.getModelMatrix(), 1, 0, 0).y, 1e-5f);
        // The view looks from z 10 toward the origin, so the model origin at z 3 lies at 3 − 10 =
        // −7 in view space.
        assertEquals(-7.0f, apply(egl.getViewModelMatrix(), 0, 0, 0).z, 1e-5f);

        // A view-model matrix set inside a push is undone by the pop.
        Matrix m = new Matrix();
        m.setTranslation(5, 5, 5);
        egl.setViewModelMatrix(m);
        // Setting the view-model to a move of 5 gives a model z of 5 + 10 = 15: the model matrix
        // is the view-model with the view undone.
        assertEquals(15.0f, apply(egl.getModelMatrix(), 0, 0, 0).z, 1e-5f);
        egl.popMatrix();
        assertEquals(3.0f, apply(egl.getModelMatrix(), 0, 0, 0).z, 1e-5f);

        // The pixel projection drops the view but keeps the model.
        egl.useOrthoProjection();
        assertEquals(3.0f, apply(egl.getViewModelMatrix(), 0, 0, 0).z, 1e-5f);
    }

    @Test
    public void projectionsFollowTheViewportInUse() {
        Matrix p = egl.getProjectionMatrix();
        // Pixels with y down: the top left corner is (-1, 1), the bottom right (1, -1).
        assertEquals(-1.0f, apply(p, 0, 0, 0).x, 1e-6f);
        assertEquals(1.0f, apply(p, 0, 0, 0).y, 1e-6f);
        assertEquals(1.0f, apply(p, 800, 480, 0).x, 1e-6f);
        assertEquals(-1.0f, apply(p, 800, 480, 0).y, 1e-6f);

        // p is read again after the projection changes, so it is the live matrix. A 90° field
        // gives m11 = 1, and the 800/480 aspect gives m00 = 1 / (5/3) = 0.6.
        egl.usePerspectiveProjection(90, 1, 100);
        assertEquals(1.0f, p.m11, 1e-6f);
        assertEquals(0.6f, p.m00, 1e-6f);

        // The capture renders off screen at its own size until the next frame starts.
        int[] viewport = new int[4];
        // With the capture viewport of 1024x512, the pixel projection maps x 1024 to the right
        // edge.
        egl.changeViewPort(1024, 512);
        egl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        assertArrayEquals(new int[] {0, 0, 1024, 512}, viewport);
        egl.useOrthoProjection();
        assertEquals(1.0f, apply(p, 1024, 512, 0).x, 1e-6f);
        egl.resetViewPort();
        egl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        assertArrayEquals(new int[] {0, 0, 800, 480}, viewport);
        // Resetting the viewport leaves buffer rendering on; only resetMatrixStack turns it off.
        assertTrue(egl.isBufferRender());
        egl.resetMatrixStack();
        assertFalse(egl.isBufferRender());
    }

    @Test
    public void programsAreBuiltFromTheirShaderFiles() {
        // Resources are set up first so that the shader files can be read.
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        Program program = new Program("default", "shape", "shape.vs", "shape.fs");
        egl.createProgram(program);
        // createProgram stores a nonzero GL id in the Program, and deleteProgram sets it back to
        // 0.
        assertNotEquals(0, program.program);
        egl.deleteProgram(program);
        assertEquals(0, program.program);

        try {
            // A vertex shader file that cannot be found fails with an EngineException that names
            // the file.
            egl.createProgram(new Program("default", "none", "none.vs", "shape.fs"));
            fail();
        } catch (EngineException e) {
            assertEquals("Invalid shader file none.vs", e.getMessage());
        }
    }
}
