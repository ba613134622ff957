package extend;

import adapter.AdaEGL20;

/**
 * Touch button that drives a {@link FrameAnimation}'s state frames and
 * tracks simple press / release / cancel logic. {@link #update(boolean)}
 * must be called every frame for input handling to keep working.
 */
public class Button {

    /** Pending resource descriptor used by setPendingResource / new Button(w,h,gravity). */
    private static String pendingName;
    private static int pendingMode;
    private static Button focused;
    private static common.IntStack tempBuffer = new common.IntStack();
    private static ext.Vector3 tmpPoint = new ext.Vector3();
    private static ext.Matrix tmpMatrix = new ext.Matrix();

    /** Maps logical state (0..4) to {@link FrameAnimation} frame indices. */
    private int[] frameMap;
    /** Current animation frame id (after frameMap remapping). */
    private int shownFrame;
    private ext.Matrix transform;
    /** Bounds in local space: [x, y, w, h], used as the AABB for hit-testing. */
    private int[] bounds;
    /** Clip rect snapshot, [x, y, w, h] read from RenderEngine each frame. */
    private float[] clipBounds;
    /**
     * Press-state machine:
     *   0 - idle
     *   1 - pressed inside the bounds
     *   2 - still held, pointer within the widened bounds
     *   3 - released while pressed (cleared once read by consumePhase or draw)
     *   4 - locked
     */
    private int phase;
    private boolean locked;
    public FrameAnimation animation;
    private boolean firstUpdate;

    public Button(int width, int height, int gravity) {
        this.transform = new ext.Matrix();
        this.bounds = new int[4];
        this.clipBounds = new float[4];
        this.phase = 0;
        this.firstUpdate = true;
        // The gravity-aligned offset becomes the bounds origin, so hit tests use the same anchor
        // the sprite is drawn from.
        this.bounds[0] = (int) engine.Sprite.getAnchorOffsetX(gravity, width);
        this.bounds[1] = (int) engine.Sprite.getAnchorOffsetY(gravity, height);
        this.bounds[2] = width;
        this.bounds[3] = height;

        // The pending resource is never cleared here, so every later Button(width, height,
        // gravity) reuses it until setPendingResource is called again.
        if (pendingName != null) {
            this.animation = new FrameAnimation(pendingName, -1);
            this.animation.setFrame(0);
            selectFrames(pendingMode);
        } else {
            selectFrames(4);
        }
    }

    public Button(String resourcePath, int mode) {
        this.transform = new ext.Matrix();
        this.bounds = new int[4];
        this.clipBounds = new float[4];
        this.phase = 0;
        this.firstUpdate = true;
        if (resourcePath != null) {
            this.animation = new FrameAnimation(resourcePath, -1);
            this.animation.setFrame(0);
            // read frame 0 bounds
            tempBuffer.clear();
            this.animation.render(tempBuffer, 0, 0);
            for (int i = 1; i < 5; i++) {
                this.bounds[i - 1] = tempBuffer.get(i);
            }
        }
        selectFrames(mode);
    }

    /**
     * Acts only when no gesture is active. setState(0) turns a held press into phase 3, so the
     * focused button still reports its release once.
     */
    public static void releaseFocus() {
        int gesture = engine.InputQueue.getGesture();
        if (gesture == 0) {
            if (focused != null) {
                focused.setState(0);
            }
            focused = null;
        }
    }

    /**
     * Index = logical state 0..4, value = animation frame. For mode 2, idle, held and released
     * show frame 0, pressed shows frame 1 and locked shows frame 2. Any other mode keeps the
     * previous map.
     */
    private void selectFrames(int mode) {
        switch (mode) {
            case 1:
                this.frameMap = new int[]{0, 0, 0, 0, 1};
                break;
            case 2:
                this.frameMap = new int[]{0, 1, 0, 0, 2};
                break;
            case 3:
            case 4:
                this.frameMap = new int[]{0, 1, 0, 2, 3};
                break;
            default:
                break;
        }
    }

    public static void setPendingResource(String name, int mode) {
        pendingName = name;
        pendingMode = mode;
    }

    public static Button getFocused() {
        return focused;
    }

    private void setState(int newState) {
        // Only a press in progress becomes "released". Going to 0 from idle or locked stays 0.
        if (newState == 0 && (this.phase == 1 || this.phase == 2)) {
            // Released from pressed state -> just-released
            newState = 3;
        }
        applyState(newState);
        this.phase = newState;
    }

    public void setResource(String resourcePath, int mode) {
        if (resourcePath != null) {
            this.animation = new FrameAnimation(resourcePath, -1);
            this.animation.setFrame(0);
        } else {
            this.animation = null;
        }
        selectFrames(mode);
    }

    public static void clearFocus() {
        if (focused != null) {
            focused.reset();
        }
        focused = null;
    }

    private boolean hitTest(boolean withMargin) {
        float tx = engine.InputQueue.getCurrentX();
        float ty = engine.InputQueue.getCurrentY();
        // The clip rect applies only to the strict test, and only when it has positive width and
        // height. The widened test ignores it.
        if (!withMargin && this.clipBounds[2] > 0.0f && this.clipBounds[3] > 0.0f) {
            if (tx < this.clipBounds[0] || tx > this.clipBounds[0] + this.clipBounds[2]) return false;
            if (ty < this.clipBounds[1] || ty > this.clipBounds[1] + this.clipBounds[3]) return false;
        }

        float localX, localY;
        // With no rotation or shear terms, the inverse is just undo-scale then undo-translate. For
        // example, m00=2, m03=100, tx=300 gives localX = 150 - 50 = 100.
        if (this.transform.m01 != 0.0f || this.transform.m10 != 0.0f ||
                this.transform.m12 != 0.0f || this.transform.m21 != 0.0f) {
            tmpMatrix.fromMatrix(this.transform);
            tmpMatrix.invert();
            tmpMatrix.transform(tmpPoint.set(tx, ty, 0.0f));
            localX = tmpPoint.x;
            localY = tmpPoint.y;
        } else{
            localX = tx / this.transform.m00 - this.transform.m03 / this.transform.m00;
            localY = ty / this.transform.m11 - this.transform.m13 / this.transform.m11;
        }

        // The 24-unit margin on every side lets a held press drift off the edge without
        // cancelling. Comparisons are strict, so edge points miss.
        int marginX = withMargin ? 24 : 0;
        int marginY = withMargin ? 24 : 0;
        return localX > this.bounds[0] - marginX
                && localX < this.bounds[0] + this.bounds[2] + marginX
                && localY > this.bounds[1] - marginY
                && localY < this.bounds[1] + this.bounds[3] + marginY;
    }

    /**
     * Returns the press phase and clears just-released latch.
     * Caller looks at the returned value to react to phase 1 (press) / 3 (release).
     */
    private int consumePhase() {
        int p = this.phase;
        // Only phase 3 is cleared, so a release is reported exactly once.
        if (p == 3) this.phase = 0;
        return p;
    }

    /**
     * Draws the button's current frame and keeps the latest transform /
     * clip rect so subsequent {@link #update} calls can do hit testing.
     */
    public void draw(AdaEGL20 adp, float offsetX, float offsetY) {
        // A release not read by update before the next draw is dropped here.
        if (this.phase == 3) this.phase = 0;
        boolean needPop = offsetX != 0.0f || offsetY != 0.0f;
        if (needPop) {
            adp.pushMatrix();
            adp.translate(offsetX, offsetY, 0.0f);
        }
        // The matrix is captured after the offset translate and before popMatrix, so hit tests
        // match where the frame was drawn.
        this.transform.fromMatrix(adp.getViewModelMatrix());
        float[] clipRect = engine.RenderEngine.getClipRect();
        // Copies at most what the engine returns. Fewer than 4 values leave the older entries in
        // place.
        for (int i = 0; i < clipRect.length; i++) {
            this.clipBounds[i] = clipRect[i];
        }
        if (this.animation != null) {
            this.animation.draw(adp, this.animation.frame, this.animation.time,
                    0, 0);
            this.animation.update();
        }
        if (needPop) {
            adp.popMatrix();
        }
    }

    public void setCallback(common.ObjectList listener) {
        if (this.animation != null) {
            this.animation.listener = listener;
        }
    }

    public void setLocked(boolean locked) {
        // Repeating the same value does nothing, so state and focus are untouched.
        if (this.locked == locked) return;
        this.locked = locked;
        setState(locked ? 4 : 0);
        if (focused == this) {
            focused = null;
        }
    }

    /**
     * Advances the button state machine. Returns its press phase
     * (0 idle, 1 pressed, 2 held, 3 released, 4 locked).
     */
    public int update(boolean allowFocus) {
        // A press can start only when no button holds focus. It needs gesture 1 inside the clip
        // and the bounds.
        if (!this.locked && focused == null && allowFocus) {
            if (engine.InputQueue.getGesture() == 1 && hitTest(false)) {
                // PRESS
                setState(1);
                focused = this;
                // Taking focus clears pickable sprites so the same touch does not also select one.
                PickableSprite.clearAll();
            }
            return consumePhase();
        }
        if (focused != this) {
            return consumePhase();
        }

        // Short-circuit order matters: animation.update() runs only when an animation exists, and
        // duration is read only if update returned false.
        boolean animDone = this.animation == null || this.animation.update() || this.animation.duration == 1;
        if (animDone && this.phase == 0) {
            applyState(0);
        }
        // After a release, input is ignored until phase 3 has been consumed.
        int gesture = (allowFocus && this.phase != 3) ? engine.InputQueue.getGesture() : 0;
        if (gesture == 2) {
            // Cancel the press once the pointer leaves the widened bounds
            if (this.phase == 1 || this.phase == 2) {
                if (!hitTest(true)) {
                    this.phase = 0;
                    // The input queue is reset before reset(), which also drops focus.
                    engine.InputQueue.reset();
                    reset();
                } else {
                    this.phase = 2;
                }
            }
        }
        return consumePhase();
    }

    public int[] getBounds() {
        return this.bounds;
    }

    public void reset() {
        applyState(0);
        this.phase = 0;
        if (focused == this) {
            focused = null;
        }
    }

    private void applyState(int newState) {
        // When the mapped frame is unchanged nothing happens, so logical states sharing a frame do
        // not restart the animation.
        if (this.shownFrame == this.frameMap[newState]) return;
        this.shownFrame = this.frameMap[newState];
        if (this.animation == null) return;
        this.animation.setFrame(this.shownFrame);
        if (newState == 0 && !this.firstUpdate) {
            // Returning to idle sets time to duration - 1. This is skipped on the first applied
            // change.
            this.animation.setTime(this.animation.duration - 1);
        }
        this.firstUpdate = false;
    }
}
