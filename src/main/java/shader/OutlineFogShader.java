/*
 * Adds fog variants to the outline shader, registering effect 6 after effects 1 and 4. Both
 * overrides fall back to the parent programs when the second value of gl.getArg(3) is below
 * FLT_EPSILON or an overlay pass is running, and otherwise select a program whose name ends in
 * _fog.
 */
package shader;

import adapter.AdaEGL20;
import engine.RenderEngine;
import ext.Ray;

public class OutlineFogShader extends OutlineShader {
    public OutlineFogShader() {
        loadShaders(6);
    }

    @Override
    public String getName() {
        return "outline_fog";
    }

    @Override
    protected void setupProgram(AdaEGL20 gl, int mode) {
        if (gl.getArg(3)[1] < Ray.FLT_EPSILON || RenderEngine.isOverlayPass()) {
            super.setupProgram(gl, mode);
            return;
        }

        // Modes other than 1 and 2 leave the current program unchanged.
        switch (mode) {
            case 1 -> useProgram(gl, "skeleton_outline_fog");
            case 2 -> useProgram(gl, "mesh_outline_fog");
        }
    }

    @Override
    protected void selectProgram(AdaEGL20 gl, int mode, boolean optimized) {
        if (gl.getArg(3)[1] < Ray.FLT_EPSILON || RenderEngine.isOverlayPass()) {
            super.selectProgram(gl, mode, optimized);
            return;
        }

        switch (mode) {
            case 1 -> useProgram(gl, optimized ? "skeleton2_fog" : "skeleton1_fog");
            case 2 -> useProgram(gl, optimized ? "mesh2_fog" : "mesh1_fog");
            case 3 -> useProgram(gl, optimized ? "quadrangle2_fog" : "quadrangle1_fog");
            default -> super.selectProgram(gl, mode, optimized);
        }
    }
}
