package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.GlRecorder;


import engine.EngineScriptsTest;
import engine.GameEngine;
import engine.Settings;
import engine.ShaderRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shader.EffectShader;
import shader.OutlineFogShader;
import shader.OutlineShader;

/** GameEngine.paintFrame as the frame thread calls it, with GameApp's frame hooks. */
@RunWith(RobolectricTestRunner.class)
public class GameAppPaintTest {
    private GameEngine game;
    private final GlRecorder egl = new GlRecorder(1280, 720);

    @Before
    public void start() {
        game = EngineScriptsTest.Host.boot();
        // As the script native that selects the effect table does.
        EffectShader.setEffectFile("0039.te");
        game.updateFrame();
    }

    @Test
    public void eachQualityBuildsItsShaderSet() {
        Class<?>[] defaults = {EffectShader.class, OutlineShader.class, OutlineFogShader.class};
        for (int quality = 0; quality < 3; quality++) {
            Settings.putInt("Quality", quality);
            game.paintFrame(egl, false);
            assertEquals(quality, ShaderRegistry.getActiveIndex());
            ShaderRegistry.useShader("default");
            assertEquals(defaults[quality], ShaderRegistry.getCurrentShader().getClass());
            ShaderRegistry.useShader("bright");
            ShaderRegistry.useShader("gray");
            ShaderRegistry.useShader("ext9");
        }
    }

    @Test
    public void theDebugOverlayDrawsItsCounters() {
        Settings.putBoolean("Debug", true);
        egl.log.setLength(0);
        game.paintFrame(egl, false);
        String[] draws = egl.log.toString().split(";");
        // Eight counters down the left edge, 18 pixels apart, two left empty.
        int[] rows = {108, 126, 144, 162, 198, 216, 252, 270};
        for (int i = 0; i < rows.length; i++) {
            String draw = draws[draws.length - rows.length + i];
            assertTrue(draw, draw.startsWith("quadrangle1 4/"));
            assertTrue(draw, draw.endsWith("(1.0,1.0,1.0,1.0) (3.0," + rows[i] + ".0)"));
        }
        Settings.putBoolean("Debug", false);
    }
}
