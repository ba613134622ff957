/*
 * Checks that every shader class builds each program name the rendering code requests, by calling
 * useProgram for groups of names against an 800x480 AdaEGL20, and that ExtShader(9) rejects a name
 * outside its set with an EngineException. A second test records texture binds to show that two
 * draws sharing diffuse texture 1 each bind it again before their own alpha texture.
 */
package shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.ObjectList;

import engine.EngineException;
import engine.detail.DrawCommand;
import engine.detail.ShaderBatchRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShaderSetTest {
    /**
     * The program names of the table's default row; OUTLINE and FOG match the outline and fog
     * rows.
     */
    private static final String[] BASE = {"skeleton1", "skeleton2", "mesh1", "mesh2", "quadrangle1", "quadrangle2",
        "particle01", "particle02", "particle11", "particle12", "shape", "lightmap"};
    private static final String[] OUTLINE = {"skeleton_outline", "mesh_outline"};
    private static final String[] FOG = {"skeleton_outline_fog", "mesh_outline_fog", "skeleton1_fog", "skeleton2_fog",
        "mesh1_fog", "mesh2_fog", "quadrangle1_fog", "quadrangle2_fog"};

    private static void build(AdaEGL20 egl, ShaderBatchRenderer shader, String[]... names) {
        for (String[] group : names) {
            for (String name : group) {
                shader.useProgram(egl, name);
            }
        }
    }

    @Test
    public void everyShaderBuildsTheProgramsTheCodeAsksFor() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaEGL20 egl = new AdaEGL20(800, 480);
        build(egl, new EffectShader(), BASE);
        build(egl, new BrightShader(), BASE);
        build(egl, new GrayShader(), BASE);
        build(egl, new OutlineShader(), BASE, OUTLINE);
        build(egl, new OutlineFogShader(), BASE, OUTLINE, FOG);
        ExtShader ext = new ExtShader(9);
        build(egl, ext, BASE);
        try {
            ext.useProgram(egl, "skeleton_outline");
            fail();
        } catch (EngineException e) {
            // The message prefixes the name with "ext" and the shader's number.
            assertEquals("Invalid program name ext9:skeleton_outline", e.getMessage());
        }
    }

    @Test
    public void drawsSharingADiffuseTextureEachBindTheirOwnAlphaTexture() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        StringBuilder bound = new StringBuilder();
        AdaEGL20 egl = new AdaEGL20(800, 480) {
            @Override
            public int bindTexture(int target, int texture) {
                bound.append(texture).append(' ');
                return super.bindTexture(target, texture);
            }
        };
        ObjectList draws = new ObjectList();
        for (int alpha = 2; alpha <= 3; alpha++) {
            DrawCommand draw = new DrawCommand();
            draw.textureId = 1;
            draw.alphaTextureId = alpha;
            draws.add(draw);
        }
        new EffectShader().drawLightmappedList(egl, draws, true, false, false, false);
        // The diffuse id 1 is bound again for the second draw rather than kept, giving 1 2 1 3.
        assertEquals("1 2 1 3 ", bound.toString());
    }
}
