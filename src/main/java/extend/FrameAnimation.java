/*
 * Plays one frame of a named engine clip, which is loaded by name at each use. setFrame reads the
 * clip's length and looping flag, sets duration at 100 time units per frame and resets time;
 * update then advances time by the engine load level. setFrame also marks the clip dirty so that
 * the next draw preloads it first, and attach queues that draw.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;

public class FrameAnimation extends Animation2 {
	public boolean dirty;
	public String name;
	
	public FrameAnimation(String name, int frame) {
		this.name = name;
		
		// A negative frame is stored without loading clip data.
		if (frame < 0) {
			this.frame = frame;
		} else {
			setFrame(frame);
		}
	}
	
	public engine.Animation2 getData() {
		return engine.Animation2.load(name);
	}
	
	@Override
	public void setFrame(int frame) {
		super.setFrame(frame);
		dirty = true;
		
		engine.Animation2 anim = engine.Animation2.load(name);
		duration = anim.getLength(frame) * 100;
		looping = anim.isLooping(frame);
		
		// E.g. a looping length of 5 gives a duration of 500, cut to 400, so time wraps at 400.
		if (looping && duration > 100) {
			duration -= 100;
		}
		
		time = 0;
	}
	
	public void draw(AdaEGL20 gl, int frame, int frameTime, int x, int y) {
		engine.Animation2 anim = getData();
		
		if (dirty) {
			anim.preload(gl, frame, listener);
			dirty = false;
		}
		
		if (enabled) {
			anim.playSounds(frame, frameTime);
		}
		
		engine.RenderEngine.setCurrentCommand(target);
		anim.drawAt(gl, frame, frameTime, x, y, listener);
	}
	
	@Override
	public void render(IntStack order, int frame, int frameTime) {
		getData().emitEvents(order, frame, frameTime);
	}
	
	@Override
	public void render(IntStack order, int frame, int frameTime, boolean reset) {
		getData().emitHits(order, frame, frameTime, reset);
	}
	
	@Override
	public void attach(engine.ResourceChecker command, int x, int y, int z) {
		engine.RenderEngine.queueAnimationDraw(this, frame, time, x, y);
		// Within a nested render no target command is kept.
		target = engine.RenderEngine.isNestedRender() ? null : command;
	}
	
	@Override
	public void setTime(int time) {
		this.time = time;
		if ((time >= duration) && looping && (duration > 100)) {
			this.time %= duration;
		}
	}
	
	@Override
	public boolean update() {
		finished = false;
		time += engine.GameEngine.getLoadLevel();
		
		if (time >= duration) {
			// Looping wraps as setTime does. A loop of 100 or less neither wraps nor finishes, so
			// time keeps growing.
			if (looping) {
				if (duration > 100) {
					time %= duration;
				}
			} else {
				finished = true;
			}
		}
		
		return finished;
	}
}
