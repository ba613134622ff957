/*
 * Plays an animation on one composite effect, looked up by name each time it is used. setFrame
 * reads the frame's loop length and looping flag and marks the effect for preloading. attach
 * queues a draw with the current frame and time and records the render target. draw preloads once,
 * plays sounds when enabled and renders at the given position, while update advances time and
 * wraps looping clips.
 */
package extend;

import adapter.AdaEGL20;

import engine.ResourceChecker;

public class SingleModel extends Animation2 {

    public boolean needsLoad;
    public String modelName;

    public SingleModel(String name, int frame) {
        this.modelName = name;
        if (frame < 0) {
            // A negative frame is stored directly, so duration, looping and the preload flag are
            // left unset.
            super.frame = frame;
        } else {
            setFrame(frame);
        }
    }

    public engine.CompositeEffect getModel() {
        return engine.CompositeEffect.load(this.modelName);
    }

    @Override
    public void setFrame(int frame) {
        super.setFrame(frame);
        // Makes the next draw run preload once for the new frame.
        needsLoad = true;
        engine.CompositeEffect effect = engine.CompositeEffect.load(this.modelName);
        // Each loop step counts as 100 time units, and a looping clip longer than one step drops
        // the last 100, so a loop length of 5 gives 400.
        duration = 100 * effect.getLoopLength(frame);
        looping = effect.isLooping(frame);
        if (looping && duration > 100) {
            duration -= 100;
        }
        time = 0;
    }

    public void draw(AdaEGL20 gl, int frame, int time, int x, int y, int z) {
        engine.CompositeEffect model = getModel();
        if (needsLoad) {
            model.preload(gl, frame, listener);
            needsLoad = false;
        }
        if (enabled) {
            model.playSounds(frame, time);
        }
        // target is what the last attach stored, which is null for nested renders.
        engine.RenderEngine.setCurrentCommand(target);
        model.drawAt(gl, frame, time, x, y, z, listener);
    }

    @Override
    public void render(common.IntStack stack, int frame, int frameTime) {
        getModel().updateEvents(stack, frame, frameTime);
    }

    @Override
    public void render(common.IntStack stack, int frame, int frameTime, boolean reset) {
        getModel().updateTrack(stack, frame, frameTime, reset);
    }

    @Override
    public void attach(ResourceChecker target, int x, int y, int z) {
        engine.RenderEngine.queueModelDraw(this, frame, time, x, y, z);
        this.target = engine.RenderEngine.isNestedRender() ? null : target;
    }

    @Override
    public void setTime(int t) {
        super.setTime(t);
        if (t >= duration && looping) {
            if (duration > 100) {
                this.time %= duration;
            }
        }
    }

    @Override
    public boolean update() {
        finished = false;
        time += engine.GameEngine.getLoadLevel();
        if (time >= duration) {
            if (looping) {
                if (duration > 100) {
                    time %= duration;
                }
            } else {
                // A finished clip is not clamped here: time keeps growing and finished stays true
                // on each later update.
                finished = true;
            }
        }
        return finished;
    }
}
