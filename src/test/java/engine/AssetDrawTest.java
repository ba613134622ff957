package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaResource;
import adapter.GlRecorder;

import engine.detail.VideoMemory;

import extend.DataTable;
import extend.LodModel;
import extend.SingleModel;
import extend.TimedEffect;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shader.EffectShader;

/** Assets draw into AdaEGL20 state when RenderEngine replays a frame (overlay layer 1). */
@RunWith(RobolectricTestRunner.class)
public class AssetDrawTest {
    /** The first particle's position in the last particle draw. */
    private final float[] particle = new float[3];

    /** Also logs the sprite region of each indexed draw, bone 0's x and the particle sizes. */
    private final GlRecorder egl = new GlRecorder(800, 480) {
        @Override
        public void glDrawElements(int mode, int count, int type, int offset) {
            log.append('#').append(offset / 8).append(' ');
            super.glDrawElements(mode, count, type, offset);
        }

        @Override
        public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            if (value.length == 64 * 16) {
                log.append(String.format(Locale.ROOT, "bone x %.1f z %.1f ", value[12], getViewModelMatrix().m23));
            }
            super.glUniformMatrix4fv(location, count, transpose, value, offset);
        }

        @Override
        public void glUniform4fv(int location, int count, float[] v, int offset) {
            if (v.length == 56 * 8) {
                log.append(String.format(Locale.ROOT, "%d particles %.1fx%.1f ", count / 2, v[5], v[6]));
                System.arraycopy(v, 0, particle, 0, 3);
            }
            super.glUniform4fv(location, count, v, offset);
        }
    };

    @Before
    public void setUp() throws Exception {
        TableFiles.init();
        Settings.putInt("FramesPerSecond", 30);
        Settings.putInt("VideoMemory", 1024);
        VideoMemory.clear();
        VideoMemory.init();
        TestAssets.write();
        ShaderRegistry.releaseAll(egl);
        ShaderRegistry.registerShader("default", new EffectShader());
        RenderEngine.resetRenderState();
        RenderEngine.selectSpace(1, "default");
    }

    private static String sprite(int frame, int x, int y) {
        return "#" + frame + " quadrangle1 6/4 (1.0,1.0,1.0,1.0) (" + x + ".0," + y + ".0);";
    }

    @Test
    public void numberAndTextStripsNinePanelsAndScaledFrames() {
        Sprite sheet = Sprite.load("sheet.spr");
        // 45 with its sign, 10 apart, centred: 30 wide less the last gap gives x 86. Without its
        // sign, -45 is two cells wide.
        RenderEngine.queueObjectNumberDraw(sheet, 45, 1, 2, 100, 50, 1);
        RenderEngine.queueObjectNumberDraw(sheet, -45, 0, 2, 200, 50, 1);
        // 'a' (frame 12) and 'Z' have no frame here and are skipped; ':' is frame 10. Anchored
        // bottom right.
        RenderEngine.queueObjectTextDraw(sheet, "a1:Z", 0, 10, 20, 4);
        // As the nine-panel and image natives queue them: the table, then the box.
        RenderEngine.queueGenericCall("drawNinePanel", new DataTable("sheet.spr", 0, 0, false), 0, 0, 40, 24, 0, 0, 0);
        RenderEngine.queueGenericCall("fillRange", new DataTable("sheet.spr", 9, 0, false), 50, 50, 16, 16, 5, 0, 0);
        RenderEngine.renderFrame(egl, new ScriptBridge(null), 1, 1, false);

        assertEquals(sprite(11, 87, 50) + sprite(4, 97, 50) + sprite(5, 107, 50)
                + sprite(4, 192, 50) + sprite(5, 202, 50)
                + sprite(1, -21, 12) + sprite(10, -13, 12)
                + sprite(0, 1, 0) + sprite(2, 33, 0) + sprite(6, 1, 16) + sprite(8, 33, 16)
                + sprite(1, 11, 0) + sprite(7, 11, 16) + sprite(3, 1, 8) + sprite(5, 33, 8) + sprite(4, 11, 8)
                // Frame 9 doubled to 16 x 16, centred and standing on (50, 50).
                + sprite(9, 44, 34), egl.log.toString());
    }

    @Test
    public void aModuleDrawsItsMeshInItsSkeletonsPose() throws Exception {
        // As hero.mod, with 16 more sprite names than its mesh uses.
        String[] names = new String[17];
        java.util.Arrays.fill(names, "sheet.spr");
        new Bin().i(120).z(true).utf("hero.skl").z(true).utf("hero.msh").names(names).save("wide.mod");
        for (String name : new String[] {"hero.mod", "wide.mod"}) {
            egl.log.setLength(0);
            RenderEngine.resetRenderState();
            RenderEngine.selectSpace(1, "default");
            LodModel model = new LodModel(name, 0);
            model.setTime(50);
            // Blends from the pose at half a frame to the start, all of the way back at first.
            model.blendTo(0, 5);
            model.attach(null, 100, 50, 7);
            RenderEngine.renderFrame(egl, null, 1, 1, false);
            // Bone 0 moves 10 over 2 frames, so half a frame in it is at 2.5.
            assertEquals("bone x 2.5 z 7.0 #0 skeleton1 4/3 (1.0,1.0,1.0,1.0) (101.0,50.0);", egl.log.toString());
            // Half transparent, the mesh waits for the end of its layer, the last one, and is drawn then.
            egl.log.setLength(0);
            RenderEngine.resetRenderState();
            RenderEngine.selectSpace(5, "default");
            RenderEngine.queueSetAlpha(50);
            model.attach(null, 100, 50, 7);
            RenderEngine.renderFrame(egl, null, 1, 1, false);
            assertEquals("bone x 2.5 z 7.0 #0 skeleton1 4/3 (1.0,1.0,1.0,0.5) (101.0,50.0);", egl.log.toString());
        }
    }

    @Test
    public void aModuleWithoutASkeletonDrawsItsMeshUnskinned() throws Exception {
        // hero.msh with a short index list of one empty key, which fits nothing.
        byte[] hero = AdaResource.getResourceContent("hero.msh").readAllBytes();
        new Bin().raw(java.util.Arrays.copyOf(hero, hero.length - 4)).i(1).s(0).save("flat.msh");
        new Bin().i(120).z(false).z(true).utf("flat.msh").names("sheet.spr").save("flat.mod");
        new LodModel("flat.mod", -1).attach(null, 100, 50, 7);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        assertEquals("#0 mesh1 4/3 (1.0,1.0,1.0,1.0) (101.0,50.0);", egl.log.toString());
    }

    @Test
    public void aCompositeDrawsItsSpriteAndItsNestedParticles() {
        RenderEngine.queueSetAlpha(50);
        new SingleModel("fx.cmp", 0).attach(null, 100, 50, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        // The sheet frame sits one key move (1, 2) in, the particles two.
        assertEquals("#3 quadrangle1 6/4 (1.0,1.0,1.0,0.5) (102.0,52.0);"
                + "4 particles 1.0x1.0 particle01 4/24 (1.0,1.0,1.0,0.5) (103.0,54.0);", egl.log.toString());
    }

    @Test
    public void aTimedEffectDrawsItsParticlesAsOldAsItsUpdatesMakeThem() {
        // Its particles rise 1 a second; each update adds a frame (load level 100) at 30 FPS.
        TimedEffect effect = new TimedEffect("1234.pe");
        effect.attach(null, 100, 50, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        float start = particle[1];
        for (int i = 0; i < 3; i++) {
            effect.update();
        }
        // A new frame, as GameEngine.updateFrame starts it.
        RenderEngine.resetRenderState();
        RenderEngine.selectSpace(1, "default");
        effect.attach(null, 100, 50, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        assertEquals(start + 0.1f, particle[1], 1e-4f);
    }

    @Test
    public void aWorldSpaceEffectStartsItsParticlesOnItsEmitterSphere() throws Exception {
        // As 1234.pe, but spread by angle (straight up) from a sphere of radius 2, in world space
        // and at no speed.
        new Bin().i(100).utf("sheet.spr").i(0, 1).f(4, 4).i(0).f(2, 0).f(4, 0).f(-1, 1, 1).f(1, 0)
                .f(0, 0).i(0, 1, 0).f(0, 0).f(0, 0, 0, 0).f(1, 0, 1, 0).f(1, 0, 1, 0).save("1236.pe");
        new TimedEffect("1236.pe").attach(null, 100, 50, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        // 2 above the emitter at (100, 50).
        assertEquals(52f, particle[1], 1e-4f);
    }
}
