/*
 * Plays a skeletal animation on a model that can swap to simpler models by view depth and can
 * cross-fade from the previous frame. setFrame and blendTo read each frame's length and looping
 * flag from the base model's skeleton. update advances time and drains the blend countdown. attach
 * queues a draw carrying the previous frame and time, the current frame and time, and a blend
 * percent. draw then picks the model for that position and renders it blended or plain.
 */
package extend;

import adapter.AdaEGL20;

import engine.ResourceChecker;

import ext.Matrix;

public class LodModel extends Animation2 {

    public String modelName;
    /**
     * previousFrame and previousElapsed hold the frame and time that blendTo fades out from.
     */
    public int previousFrame;
    public int previousElapsed;
    public int blendDuration;
    /**
     * Blend countdown, in the same units as time; a cross-fade is running only while it is
     * positive.
     */
    public int remaining;
    public LodLevel[] levels;

    public LodModel(String name, int frame) {
        this.modelName = name;
        // A negative frame goes straight to the parent's setFrame, so the skeleton lookup that
        // sets duration and looping is skipped.
        if (frame < 0) {
            super.setFrame(frame);
        } else {
            setFrame(frame);
        }
    }

    private int progressPercent() {
        int result = 0;
        if (remaining > 0) {
            // Counts down from 100 to 0 as remaining drains. For example, blendDuration 500 and
            // remaining 250 give 50. remaining is only set positive from blendDuration, so the
            // divisor is nonzero here.
            result = (remaining * 100) / blendDuration;
        }
        return result;
    }

    public engine.Module getModel() {
        return engine.Module.load(this.modelName);
    }

    public engine.Module selectModel(AdaEGL20 gl, float px, float py, float pz) {
        if (this.levels != null) {
            Matrix modelView = gl.getViewModelMatrix();
            // Negated view-space z of the point, taken from the third row of the model-view
            // matrix, so points in front of the camera get a positive depth.
            float eyeDepth = -(modelView.m20 * px + modelView.m21 * py + modelView.m22 * pz + modelView.m23);

            // Scans from the last level down, so levels must be in ascending distance. The
            // farthest level that eyeDepth exceeds wins, and the base model is used when none
            // matches.
            for (int i = this.levels.length - 1; i >= 0; --i) {
                if (this.levels[i].distance < eyeDepth) {
                    return engine.Module.load(this.levels[i].modelName);
                }
            }
        }
        return engine.Module.load(this.modelName);
    }

    @Override
    public void setFrame(int frame) {
        super.setFrame(frame);
        engine.detail.Skeleton skeleton = getModel().getSkeleton();
        // Each skeleton frame counts as 100 time units: a 10-frame clip gives 1000, or 900 when it
        // does not loop.
        duration = skeleton.getFrameCount(frame) * 100;
        looping = skeleton.isLooping(frame);
        if (!looping) {
            duration -= 100;
        }
        remaining = 0;
        time = 0;
    }

    @Override
    public void blendTo(int frame, int blendFrames) {
        this.blendDuration = blendFrames * 100;
        previousFrame = this.frame;
        // Keeps where the old frame had got to, so attach can go on drawing it while remaining
        // counts down.
        previousElapsed = time;
        remaining = this.blendDuration;
        this.frame = frame;
        engine.detail.Skeleton skeleton = getModel().getSkeleton();
        duration = skeleton.getFrameCount(frame) * 100;
        looping = skeleton.isLooping(frame);
        // Here the 100-unit trim applies to looping clips longer than one frame, the reverse of
        // the rule in setFrame.
        if (looping && duration > 100) {
            duration -= 100;
        }
        time = 0;
    }

    public void draw(AdaEGL20 gl, int fromFrame, int fromTime, int frame, int time, int blendPercent, int x, int y, int z) {
        float fx = x;
        float fy = y;
        float fz = z;
        engine.Module model = selectModel(gl, fx, fy, fz);
        engine.detail.Skeleton skeleton = model.getSkeleton();
        if (skeleton == null) {
            // Models without a skeleton draw without sounds or blending.
            model.drawAt(gl, fx, fy, fz, listener);
            return;
        }
        if (enabled) {
            skeleton.playSounds(frame, time);
        }
        // blendPercent comes from progressPercent, running from 100 at the start of a blend down
        // to 0, and is turned into a 0 to 1 weight for the old frame.
        if (blendPercent > 0) {
            model.drawAt(gl, fromFrame, fromTime, frame, time, blendPercent / 100.0f, x, y, z, listener);
        } else {
            model.drawAt(gl, frame, time, fx, fy, fz, listener);
        }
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
        engine.RenderEngine.queueComplexDraw(this, previousFrame, previousElapsed, frame, time, progressPercent(), x, y, z);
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

    public void loadLevels(common.ObjectList list) {
        // Entries come as (distance, model name) pairs, so an odd trailing entry is dropped by the
        // integer division. selectModel needs the distances in ascending order.
        this.levels = new LodLevel[list.size() / 2];
        for (int i = 0; i < levels.length; ++i) {
            LodLevel level = new LodLevel();
            level.distance = ((engine.detail.Variant) list.get(i * 2 + 0)).getInt();
            level.modelName = ((engine.detail.Variant) list.get(i * 2 + 1)).getString();
            levels[i] = level;
        }
    }

    @Override
    public boolean update() {
        finished = false;
        // Animation time and the blend countdown both advance by this same step.
        int td = engine.GameEngine.getLoadLevel();
        time += td;
        if (time >= duration) {
            if (looping) {
                if (duration > 100) {
                    // Wraps as setTime does, so the overshoot past duration is kept.
                    time %= duration;
                }
            } else {
                // A non-looping clip clamps at duration and reports finished on every later
                // update.
                time = duration;
                finished = true;
            }
        }
        if (remaining > 0) {
            // remaining can drop below zero, and progressPercent treats that as no blend.
            remaining -= td;
        }
        return finished;
    }

    public class LodLevel {

        public float distance;
        public String modelName;
    }
}
