/*
 * Boots the engine host, hands it a recording surface before each test, then paints frames as the
 * frame thread would. One test steps the Quality setting through three shader sets. Another reads
 * the debug overlay's draws from the log. A third uses a surface that records the GL names it has
 * made and deleted, to check that losing a surface frees them all and that a new surface makes
 * them again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaEGL20;
import adapter.GlRecorder;


import engine.EngineScriptsTest;
import engine.GameEngine;
import engine.RenderEngine;
import engine.Settings;
import engine.ShaderRegistry;
import engine.Sprite;
import engine.TestAssets;

import ext.Program;

import java.util.TreeSet;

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
        // As AdaContext does for each new surface.
        game.destroyEGL(egl);
        game.updateFrame();
    }

    @Test
    public void eachQualityBuildsItsShaderSet() {
        Class<?>[] defaults = {EffectShader.class, OutlineShader.class, OutlineFogShader.class};
        for (int quality = 0; quality < 3; quality++) {
            // Each quality must become the registry's active index and give its own class for
            // default.
            Settings.putInt("Quality", quality);
            game.paintFrame(egl, false);
            assertEquals(quality, ShaderRegistry.getActiveIndex());
            ShaderRegistry.useShader("default");
            assertEquals(defaults[quality], ShaderRegistry.getCurrentShader().getClass());
            // The set built at each quality is also switched to these other named shaders.
            ShaderRegistry.useShader("bright");
            ShaderRegistry.useShader("gray");
            ShaderRegistry.useShader("ext9");
        }
    }

    @Test
    public void theDebugOverlayDrawsItsCounters() {
        Settings.putBoolean("Debug", true);
        // Clearing the log keeps only this frame's draws.
        egl.log.setLength(0);
        game.paintFrame(egl, false);
        String[] draws = egl.log.toString().split(";");
        // Eight counters down the left edge, 18 pixels apart, two left empty.
        int[] rows = {108, 126, 144, 162, 198, 216, 252, 270};
        for (int i = 0; i < rows.length; i++) {
            // The counters are the frame's last eight draws.
            String draw = draws[draws.length - rows.length + i];
            assertTrue(draw, draw.startsWith("quadrangle1 4/"));
            assertTrue(draw, draw.endsWith("(1.0,1.0,1.0,1.0) (3.0," + rows[i] + ".0)"));
        }
        // Debug is turned off again for the tests that follow.
        Settings.putBoolean("Debug", false);
    }

    /** The programs, textures and buffers made on one surface and not deleted yet. */
    private static class Surface extends AdaEGL20 {
        /**
         * Entries read "program N", "texture N" or "buffer N"; being a set, it prints "[]" once
         * every name has been deleted.
         */
        final TreeSet<String> live = new TreeSet<String>();
        private int buffers;

        Surface() {
            super(1280, 720);
        }

        @Override
        public void createProgram(Program p) {
            // The parent creates the program first, so p.program holds its name when it is
            // recorded.
            super.createProgram(p);
            live.add("program " + p.program);
        }

        @Override
        public void deleteProgram(Program p) {
            live.remove("program " + p.program);
            super.deleteProgram(p);
        }

        @Override
        public void glGenTextures(int n, int[] ids, int offset) {
            super.glGenTextures(n, ids, offset);
            for (int i = 0; i < n; i++) {
                live.add("texture " + ids[offset + i]);
            }
        }

        @Override
        public void glDeleteTextures(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                live.remove("texture " + ids[offset + i]);
            }
            super.glDeleteTextures(n, ids, offset);
        }

        @Override
        public void glGenBuffers(int n, int[] ids, int offset) {
            // Robolectric's GLES20 names no buffers; this surface names them as a driver does.
            for (int i = 0; i < n; i++) {
                // Pre-increment names buffers from 1, never 0.
                ids[offset + i] = ++buffers;
                live.add("buffer " + buffers);
            }
        }

        @Override
        public void glDeleteBuffers(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                live.remove("buffer " + ids[offset + i]);
            }
            super.glDeleteBuffers(n, ids, offset);
        }
    }

    /** A new surface, then a frame that draws sprite frame 5 on it. */
    private Surface paintASprite() {
        Surface gl = new Surface();
        // The new surface goes through destroyEGL and then updateFrame, as start does for the
        // recorder.
        game.destroyEGL(gl);
        game.updateFrame();
        RenderEngine.queueObjectNumberDraw(Sprite.load("sheet.spr"), 5, 0, 0, 100, 50, 1);
        game.paintFrame(gl, false);
        return gl;
    }

    @Test
    public void aLostSurfaceReleasesItsGlObjectsAndTheNextSurfaceMakesThemAgain() throws Exception {
        // The assets are written before the sprite sheet is loaded.
        TestAssets.write();
        Surface first = paintASprite();
        // The sprite's texture and two buffers, the shared index buffer and the program it used.
        assertEquals(5, first.live.size());
        // Losing the first surface deletes all five names.
        game.destroyEGL(first);
        assertEquals("[]", first.live.toString());
        Surface second = paintASprite();
        assertEquals(5, second.live.size());
    }
}
