/*
 * Queues render commands into RenderEngine's spaces and replays them with renderFrame against a
 * GlRecorder, which logs each draw with its colour and first transformed vertex. selectEffects
 * resets the shader registry and render state before every test, so the log holds only this test's
 * commands. renderFrame takes the recorder, an optional script bridge and two scale factors;
 * queued calls that fill lists or invoke scripts run during it, so results are read only after it
 * returns.
 */
package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaResource;
import adapter.GlRecorder;

import common.ObjectList;

import engine.detail.Variant;
import engine.detail.VideoMemory;

import extend.StyledText;

import game.SceneScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shader.EffectShader;

@RunWith(RobolectricTestRunner.class)
public class RenderEngineTest {
    /**
     * An 800 by 480 recorder that logs each draw and keeps state such as the clear alpha.
     */
    private final GlRecorder egl = new GlRecorder(800, 480);

    @Before
    public void selectEffects() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        // Releases shaders left by earlier tests before "default" is registered again with a fresh
        // EffectShader.
        ShaderRegistry.releaseAll(egl);
        ShaderRegistry.registerShader("default", new EffectShader());
        // Clears commands and state queued by a previous test.
        RenderEngine.resetRenderState();
    }

    @Test
    public void replaysTransformsColourClipAndShapesInOrder() {
        RenderEngine.selectSpace(1, "default");
        RenderEngine.queueTranslate(10, 20, 0, true);
        RenderEngine.queueScale(200, 200, 100, true);
        RenderEngine.queueColorRgb(255, 0, 0);
        // Alpha 50 shows up as 0.5 in the logged colour.
        RenderEngine.queueSetAlpha(50);
        // With a mask active, the rectangle is logged twice, once before start and once after it;
        // the -1, -1 mask then logs stop.
        RenderEngine.queueMask(0, 0, 100, 50);
        RenderEngine.queueDrawRect(1, 2, 3, 4, true);
        RenderEngine.queueMask(0, 0, -1, -1);
        RenderEngine.queueRotate(90, 0, 0, 1, true);
        RenderEngine.queueDrawLine(0, 0, 5, 0);
        // The next pair starts opaque again, and a new colour keeps that alpha.
        RenderEngine.selectSpace(3, "default");
        RenderEngine.queueColorRgb(0, 255, 0);
        RenderEngine.queueDrawLine(0, 0, 5, 0);
        RenderEngine.renderFrame(egl, null, 1.5f, 1.5f, false);

        // The overlay pass scales by 1.5: (1, 0) scaled by 2 and moved by (10, 20) lands at
        // (18, 30), and after a quarter turn at (15, 33).
        String red = " (1.0,0.0,0.0,0.5) ";
        assertEquals("define;shape 6/4" + red + "(18.0,30.0);start;shape 6/4" + red + "(18.0,30.0);stop;"
                + "shape 1/2" + red + "(15.0,33.0);shape 1/2 (0.0,1.0,0.0,1.0) (1.5,0.0);", egl.log.toString());
        assertEquals(1.0f, egl.clearAlpha, 0);
    }

    @Test
    public void textIsDrawnInTheStyleItWasQueuedWith() {
        // Size 20 in colour slot 1 (white); the colour keeps its alpha.
        RenderEngine.selectSpace(1, "default");
        RenderEngine.queueTextStyle(20, 1, 0, 0);
        RenderEngine.queueSetAlpha(50);
        // Queued first, yet logged second, after the 3D pass's text.
        RenderEngine.queueTextPrint("Hi", 5, 6, 0);
        // In the 3D pass the text is queued, then drawn with the style restored after its layer.
        RenderEngine.selectSpace(0, "default");
        RenderEngine.queueTextStyle(20, 3, 0, 0);
        RenderEngine.queueTextPrint("a b", 0, 0, 0);
        RenderEngine.queueTextStyle(18, 1, 0, 0);
        // Slot 3 is set after the text was queued but before rendering, and the text draws in it,
        // logged as (0.2, 0.4, 0.6); the size 18 style after the print does not reach it.
        Settings.setSlot(3, 0x336699);
        RenderEngine.renderFrame(egl, null, 1.0f, 1.0f, false);

        assertEquals("quadrangle1 4/12 (0.2,0.4,0.6,1.0) (1.0,0.0);quadrangle1 4/12 (1.0,1.0,1.0,0.5) (6.0,6.0);",
                egl.log.toString());
    }

    @Test
    public void queuedTextDrawsAtTheCenterInForceWhenItWasQueued() {
        float[] at = new float[2];
        // Records the last center set and logs it in place of each draw, so the log shows the
        // center in force at every text draw.
        GlRecorder egl = new GlRecorder(800, 480) {
            @Override
            public void setCenter(float x, float y) {
                super.setCenter(x, y);
                at[0] = x;
                at[1] = y;
            }

            @Override
            public void glDrawArrays(int mode, int first, int count) {
                log.append(at[0]).append(',').append(at[1]).append(' ');
            }
        };
        // In the 3D pass, one text before a center and one after it; then a frame with no center.
        for (int frame = 0; frame < 2; frame++) {
            // Reset at the start of each frame, so the second frame holds only the text before a
            // center.
            RenderEngine.resetRenderState();
            RenderEngine.selectSpace(0, "default");
            RenderEngine.queueTextStyle(20, 1, 0, 0);
            RenderEngine.queueTextPrint("a", 0, 0, 0);
            if (frame == 0) {
                RenderEngine.queueCenter(5, 6);
                RenderEngine.queueTextPrint("b", 0, 0, 0);
            }
            RenderEngine.renderFrame(egl, null, 1.0f, 1.0f, false);
        }
        // Frame one logs (0, 0) for a and (5, 6) for b; frame two logs (0, 0), so the center did
        // not carry over.
        assertEquals("0.0,0.0 5.0,6.0 0.0,0.0 ", egl.log.toString());
    }

    @Test
    public void eachInvokeInAFrameMayBindTheSameName() throws Exception {
        // Set as in ResourceCheckerTest, before scripts are installed into the update directory.
        AdaResource.usePatch(true);
        ResourceCheckerTest.install("file i.cs\nfunc Main_0\n ret\nend\n"
                + "func Mark_1 v\n str \"m\"\n call Bind_1\n pop\n ret\nend\n");
        // Every native call from the script lands here; Bind_1's argument, the string "m", becomes
        // a queued matrix bind during the frame.
        ScriptBridge bridge = new ScriptBridge(null) {
            @Override
            public Variant dispatchFunction(ResourceChecker scene, String name, Variant[] args) {
                RenderEngine.queueBindMatrix(args[0].getString());
                return null;
            }
        };
        bridge.loadScene("i.cs", 16, 32, 256);
        // Each line's styled run (style code E00) invokes Mark_1, which binds a matrix named m.
        StyledText text = new StyledText("$E00a$Nb", new Variant(100), 20, 0, 18, 1);
        text.setShadow(new Variant(0), "Mark_1", null);
        RenderEngine.selectSpace(1, "default");
        // Lines start at (10, 30). The log puts line one at y 30 and line two at y 50, and both
        // draw though each binds the same name m.
        text.bindTo(null, 0, -1, 10, 30);
        RenderEngine.renderFrame(egl, bridge, 1.0f, 1.0f, false);
        assertEquals("quadrangle1 4/6 (1.0,1.0,1.0,1.0) (11.0,30.0);quadrangle1 4/6 (1.0,1.0,1.0,1.0) (11.0,50.0);",
                egl.log.toString());
    }

    @Test
    public void spritesDrawWhereTheyWereQueued() throws Exception {
        TableFiles.init();
        TableFiles.put("t.spr", TableFiles.sprite());
        // Video memory is sized before init, and the sprite index buffer is reserved before any
        // sprite loads.
        Settings.putInt("VideoMemory", 1024);
        VideoMemory.init();
        Sprite.reserveIndexBuffer();

        RenderEngine.selectSpace(1, "default");
        // Queued at (30, 40); the first logged vertex is (31, 40).
        RenderEngine.queueObjectDraw(Sprite.load("t.spr"), 0, 30, 40);
        RenderEngine.renderFrame(egl, null, 1.0f, 1.0f, false);
        assertEquals("quadrangle1 6/4 (1.0,1.0,1.0,1.0) (31.0,40.0);", egl.log.toString());
    }

    @Test
    public void aSceneWritesWhereItsQueuedLineAndPointLand() {
        // As the scene natives queue them: the list to fill, then the half length or the scale flag.
        Settings.putString("sceneScript", "start.cs");
        // Four slots each, so the queued calls have room to write.
        Variant line = new Variant(new ObjectList()), point = new Variant(new ObjectList());
        for (int i = 0; i < 4; i++) {
            line.getArray().add(new Variant());
            point.getArray().add(new Variant());
        }
        RenderEngine.selectSpace(1, "default");
        RenderEngine.queueTranslate(10, 0, 20, true);
        RenderEngine.queueScale(150, 150, 150, true);
        // With the translate by (10, 0, 20) and scale 150 in force, half length 4 gives [4, 20,
        // 16, 20], and the point call gives [10, 20, 150] and leaves the fourth slot null.
        RenderEngine.queueGenericCall("getLineData", line.getArray(), 4, 0, 0, 0, 0, 0, 0);
        RenderEngine.queueGenericCall("getPointData", point.getArray(), 1, 0, 0, 0, 0, 0, 0);
        RenderEngine.renderFrame(egl, new SceneScript(null), 1.0f, 1.0f, false);
        assertEquals("[4,20,16,20]", line.toString());
        assertEquals("[10,20,150,jsnull]", point.toString());
    }
}
