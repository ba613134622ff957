/*
 * Particle effect identified by a number parsed from its name. update only accumulates elapsed and
 * never finishes, and attach queues the emitter for that number with elapsed and the position.
 */
package extend;

import engine.ResourceChecker;

public class TimedEffect extends Animation2 {
	public int number;
	public int elapsed;
	public String label;
	
	public TimedEffect(String name) {
		// the number precedes a three-character suffix
		this.number = Integer.parseInt(name.substring(0, name.length() - 3));
		// nanoTime supplies a per-instance owner label for the emitter lookup.
		this.label = String.valueOf(System.nanoTime());
	}
	
	public engine.ParticleEmitter build() {
		// Owner and id are pushed around getInstance and popped in reverse order.
		engine.ParticleEmitter.pushOwner(label, 0, 0);
		engine.ParticleEmitter.pushId(number);

		engine.ParticleEmitter emitter = engine.ParticleEmitter.getInstance();
		engine.ParticleEmitter.popId();
		engine.ParticleEmitter.popOwner();
		
		return emitter;
	}
	
	@Override
	public void attach(ResourceChecker command, int x, int y, int z) {
		engine.RenderEngine.queueEmitterDraw(build(), elapsed, x, y, z);
	}
	
	@Override
	public boolean update() {
		elapsed += engine.GameEngine.getLoadLevel();
		return false;
	}
}
