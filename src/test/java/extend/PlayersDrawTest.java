/*
 * Each test starts from a single shader named default, ShapeRenderer's circle set up and a reset
 * render state. It then queues draws or input, runs one frame on a GlRecorder, and compares the
 * recorder's text log, a button's state, the picked sprite or an animation's events. Each log
 * entry shows the shape kind, two counts, the colour and a position, and entries end with a
 * semicolon.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import adapter.GlRecorder;

import common.IntStack;

import engine.Buffer2;
import engine.InputQueue;
import engine.RenderEngine;
import engine.Settings;
import engine.ShaderRegistry;
import engine.Sprite;
import engine.TableFiles;
import engine.detail.Variant;
import engine.detail.VideoMemory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shader.EffectShader;

/** The players queue their draws in RenderEngine, and a frame's replay draws them. */
@RunWith(RobolectricTestRunner.class)
public class PlayersDrawTest {
    /**
     * JUnit makes a new instance for each test, so each test's log starts empty.
     */
    private final GlRecorder egl = new GlRecorder(800, 480);

    @Before
    public void setUp() {
        TableFiles.init();
        ShaderRegistry.releaseAll(egl);
        ShaderRegistry.registerShader("default", new EffectShader());
        ShapeRenderer.initCircle();
        RenderEngine.resetRenderState();
        RenderEngine.selectSpace(1, "default");
    }

    /**
     * Consuming right after enqueueing makes the event the current input before the next check.
     * Kind 1 presses and kind 0 ends the touch, as the button test uses them.
     */
    private static void touch(int x, int y, int kind) {
        InputQueue.enqueue(x, y, kind);
        InputQueue.consume();
    }

    @Test
    public void arcsStartAtTheirFirstDegree() {
        RenderEngine.queueDrawArc(100, 60, 50, 0, 90, false);
        RenderEngine.queueDrawArc(100, 60, 50, 0, 360, true);
        // The logged position (150, 60) is centre x 100 plus radius 50 at 0 degrees, where both
        // arcs start.
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        // An outline takes the rim from 0 to 90 degrees; a filled circle the centre and 361 rim points.
        assertEquals("shape 3/91 (1.0,1.0,1.0,1.0) (150.0,60.0);shape 6/362 (1.0,1.0,1.0,1.0) (150.0,60.0);",
                egl.log.toString());
    }

    @Test
    public void aButtonIsPressedWhereItWasDrawn() {
        // Centred on (200, 100): x 150..250, y 80..120.
        Button button = new Button(100, 40, 8);
        RenderEngine.queueButtonDraw(button, 200, 100);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        InputQueue.reset();
        // 260 is 10 past the right edge at 250, so the press misses and update answers 0.
        touch(260, 100, 1);
        assertEquals(0, button.update(true));
        touch(260, 100, 0);
        // (160, 85) lies inside, so this press answers 1.
        touch(160, 85, 1);
        assertEquals(1, button.update(true));
        // The engine releases the focus each frame once the gesture has ended.
        touch(160, 85, 0);
        Button.releaseFocus();
        assertEquals(3, button.update(true));
        // With no new input, the next update answers 0 again.
        assertEquals(0, button.update(true));
    }

    @Test
    public void styledTextWrapsAtItsBorderAndDrawsLineByLine() {
        Buffer2.getInstance().configure(18, 1, 0, 0);
        // One more than the width of "ab cd " fits those words but not "ef", and $N breaks before
        // "gh", giving three lines.
        int border = (int) Buffer2.getInstance().measure("ab cd ") + 1;
        StyledText text = new StyledText("ab cd ef$Ngh", new Variant(border), 20, 0, 18, 1);
        assertEquals(3, text.getLineCount());
        // Lines 0 to the last, at (10, 30).
        text.bindTo(null, 0, -1, 10, 30);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        // "ab cd", "ef" and "gh", two triangles a glyph, each line 20 below the one before.
        assertEquals("quadrangle1 4/24 (1.0,1.0,1.0,1.0) (11.0,30.0);quadrangle1 4/12 (1.0,1.0,1.0,1.0) (11.0,50.0);"
                + "quadrangle1 4/12 (1.0,1.0,1.0,1.0) (11.0,70.0);", egl.log.toString());
    }

    @Test
    public void styledTextKeepsTextAfterLeadingNewlinesAndPlacesACharWiderThanItsColumn() {
        Buffer2.getInstance().configure(18, 1, 0, 0);
        // Two empty lines, then "ab".
        assertEquals(3, new StyledText("$N$Nab", new Variant(200), 20, 0, 18, 1).getLineCount());
        // In a column 1 wide each character takes a line of its own.
        assertEquals(2, new StyledText("ab", new Variant(1), 20, 0, 18, 1).getLineCount());
    }

    @Test
    public void theSpriteUnderTheCursorIsPicked() {
        PickableSprite left = new PickableSprite(1, 0, 0, 0, 20);
        PickableSprite right = new PickableSprite(2, 0, 0, 0, 20);
        PickableSprite.clearAll();
        RenderEngine.queueTrack(left, 100, 100, 0);
        RenderEngine.queueTrack(right, 300, 100, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        // (310, 90) is 10 to the right of and 10 above the right sprite's position.
        touch(310, 90, 1);
        assertEquals(right, PickableSprite.pick());
        // (200, 100) lies halfway between the two, 100 from each, and picks nothing.
        touch(200, 100, 1);
        assertEquals(null, PickableSprite.pick());
        touch(200, 100, 0);
    }

    @Test
    public void aFrameAnimationDrawsItsFrameAdvancesAndReportsItsEvents() throws Exception {
        // The sprite file, the video memory and the shared index buffer are set up before the
        // animation file is loaded.
        TableFiles.put("t.spr", TableFiles.sprite());
        Settings.putInt("VideoMemory", 1024);
        VideoMemory.init();
        Sprite.reserveIndexBuffer();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        d.writeInt(150);
        d.writeShort(0);
        d.writeShort(1);
        d.writeUTF("t.spr");
        d.writeShort(1);
        // One clip of 4 frames: hit 7 at frame 1, the event (1, 2, 3, 4, 5) at frame 2, and one
        // level whose only key shows frame 0 of the image at (5, 6).
        for (int[] list : new int[][] {{1 << 5 | 1, 7}, {}, {2 << 5 | 1, 1, 2, 3, 4, 5}}) {
            d.writeShort(list.length);
            for (int v : list) {
                d.writeShort(v);
            }
        }
        d.writeShort(1);
        d.writeBoolean(false);
        d.writeShort(4);
        d.writeShort(1);
        for (float v : new float[] {0, 2, 0, 0, 5, 6, 1, 1, 0, 1, 0, -1, -1}) {
            d.writeFloat(v);
        }
        d.write(new byte[7]);
        d.writeBoolean(false);
        d.writeShort(4);
        d.writeBoolean(false);
        TableFiles.put("walk.ani", file.toByteArray());

        FrameAnimation anim = new FrameAnimation("walk.ani", 0);
        assertEquals(400, anim.getDuration());
        anim.attach(null, 30, 40, 0);
        RenderEngine.renderFrame(egl, null, 1, 1, false);
        assertEquals("quadrangle1 6/4 (1.0,1.0,1.0,1.0) (36.0,46.0);", egl.log.toString());
        // || stops at the first true, so this fails as soon as any of the first three updates
        // answers true; the fourth must answer true.
        assertFalse(anim.update() || anim.update() || anim.update());
        assertEquals(true, anim.update());

        IntStack order = new IntStack();
        anim.render(order, 0, 200);
        // Both calls push into the same stack, and the test expects the event values 1 to 5 ahead
        // of the hit 7.
        anim.render(order, 0, 150, true);
        assertEquals("1,2,3,4,5,7", join(order));
    }

    private static String join(IntStack s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.size(); i++) {
            b.append(i > 0 ? "," : "").append(s.get(i));
        }
        return b.toString();
    }
}
