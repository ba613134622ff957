/*
 * Draws an outline pass after the normal solid and lightmapped passes by redrawing the same draw
 * commands with an outline program, front faces culled and blending on. Solid lists use the
 * skeleton program with bone matrices, slots and weights; lightmapped lists use the mesh program
 * with positions and normals only. The pass is skipped for alpha-tested, cubemapped or translucent
 * lists, when gl.getArg(2)[3] is below FLT_EPSILON, or when the current color's alpha is below 1.
 */
package shader;

import adapter.AdaEGL20;
import android.opengl.GLES20;
import common.ObjectList;
import engine.detail.DrawCommand;
import ext.Ray;

public class OutlineShader extends EffectShader {
    public OutlineShader() {
        loadShaders(4);
    }

    private void drawMeshFull(AdaEGL20 gl, DrawCommand chunk) {
        // Matrix and slot counts come from the command, not from the array lengths.
        gl.glUniformMatrix4fv(skeletonLocation, chunk.boneMatrixCount, false, chunk.boneMatrices, 0);
        gl.glUniform1iv(skeletonMapLocation, chunk.boneSlotCount, chunk.boneSlots, 0);

        bindPositionBuffer(gl, chunk.positionBuffer, 3);
        bindNormalBuffer(gl, chunk.normalBuffer);

        // Rebinds the bone buffer and its attribute pointer only when the cached boneBuffer
        // differs from this chunk's.
        if (boneBuffer != chunk.boneBuffer) {
            gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, chunk.boneBuffer);
            gl.glVertexAttribPointer(boneAttrib, 4, GLES20.GL_FLOAT, false, 0, 0);
            boneBuffer = chunk.boneBuffer;
        }

        bindIndexBuffer(gl, chunk.indexBuffer);
        gl.checkStateApply();
        // indexOffset is a byte offset into the bound buffer of 16-bit indices.
        gl.glDrawElements(GLES20.GL_TRIANGLES, chunk.elementCount, GLES20.GL_UNSIGNED_SHORT, chunk.indexOffset);
    }

    private void drawMeshSimple(AdaEGL20 gl, DrawCommand chunk) {
        bindPositionBuffer(gl, chunk.positionBuffer, 3);
        bindNormalBuffer(gl, chunk.normalBuffer);

        bindIndexBuffer(gl, chunk.indexBuffer);
        gl.checkStateApply();
        gl.glDrawElements(GLES20.GL_TRIANGLES, chunk.elementCount, GLES20.GL_UNSIGNED_SHORT, chunk.indexOffset);
    }

    @Override
    public String getName() {
        return "outline";
    }

    /**
     * Modes other than 1 and 2 select no program; OutlineFogShader overrides this to pick fog
     * variants.
     */
    protected void setupProgram(AdaEGL20 gl, int mode) {
        switch (mode) {
            case 1 -> useProgram(gl, "skeleton_outline");
            case 2 -> useProgram(gl, "mesh_outline");
        }
    }

    @Override
    public void drawSolidList(AdaEGL20 gl, ObjectList list, boolean alphaTest, boolean cubemapped, boolean translucent, boolean specular) {
        super.drawSolidList(gl, list, alphaTest, cubemapped, translucent, specular);

        if (alphaTest || cubemapped || translucent || gl.getArg(2)[3] < Ray.FLT_EPSILON || gl.getColor()[3] < 1.f)
            return;

        setupProgram(gl, 1);
        gl.glEnable(GLES20.GL_CULL_FACE);
        // With front faces culled, only the back faces of each mesh are drawn.
        gl.glCullFace(GLES20.GL_FRONT);
        gl.glEnable(GLES20.GL_BLEND);

        for (int i = 0; i < list.size(); i++)
            drawMeshFull(gl, (DrawCommand)list.get(i));

        // Blend and cull are switched off afterwards rather than restored to their earlier state.
        gl.glDisable(GLES20.GL_BLEND);
        gl.glDisable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void drawLightmappedList(AdaEGL20 gl, ObjectList list, boolean alphaTest, boolean cubemapped, boolean translucent, boolean specular) {
        super.drawLightmappedList(gl, list, alphaTest, cubemapped, translucent, specular);

        if (alphaTest || cubemapped || translucent || gl.getArg(2)[3] < Ray.FLT_EPSILON || gl.getColor()[3] < 1.f)
            return;

        // Lightmapped chunks use the mesh outline program and drawMeshSimple, so no bone data is
        // uploaded.
        setupProgram(gl, 2);
        gl.glEnable(GLES20.GL_CULL_FACE);
        gl.glCullFace(GLES20.GL_FRONT);
        gl.glEnable(GLES20.GL_BLEND);

        for (int i = 0; i < list.size(); i++)
            drawMeshSimple(gl, (DrawCommand)list.get(i));

        gl.glDisable(GLES20.GL_BLEND);
        gl.glDisable(GLES20.GL_CULL_FACE);
    }
}
