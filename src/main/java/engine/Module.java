package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;

import engine.detail.FrameCache;
import engine.detail.Mesh;
import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;
import engine.detail.Skeleton;
import engine.detail.Slot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Module implements RenderSurfaceState {
	private static MemoryBudget cache = new MemoryBudget(65536, 131072);
	private static String[][] stringBuffers = new String[64][];
	private static Slot resolver;
	private static int rotationIndex;

	private String resourceName;
	private String effectName;
	private String shaderName;
	private String[] names;
	private int lastUsed;
	private int size;

	private Module(String name) {
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(
				AdaResource.getResourceContent(name)))) {
			// Makes room for twice the file size without charging it; the real cost is charged at
			// the end.
			MemoryManager.tryAllocate(is.available() * 2);

			int version = is.readInt();
			// Only format version 120 is accepted.
			if (version != 120) {
				throw new RuntimeException("Module version error " + name);
			}

			// Defines the effect name
			if (is.readBoolean()) {
				effectName = is.readUTF();
				size += effectName.length() * 2;
			}

			// Defines shader name
			if (is.readBoolean()) {
				shaderName = is.readUTF();
				size += shaderName.length() * 2;
			}
			
			// Defines required sprite names
			int count = is.readShort();
			names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = is.readUTF();
				size += names[i].length() * 2;
			}
			// The cost is 2 bytes per character of every string plus 64. An effect of 2 chars and
			// three names of 5 chars give 4 + 30 + 64 = 98.
			size += 64;
			
			resourceName = name;
			// Charged only after the whole file is read. Any failure surfaces as EngineException
			// code 1.
			MemoryManager.allocate(size);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException(1, "Don't load module " + name);
		}
	}

	public static Module load(String name) {
		Module obj = (Module) cache.find(name);
		if (obj == null) {
			obj = new Module(name);
			obj.lastUsed = GameEngine.getFrameCount();
			cache.add(obj);
		} else {
			obj.lastUsed = GameEngine.getFrameCount();
		}

		return obj;
	}

	public static void initGl(AdaEGL20 gl) {
		Mesh.releaseAll(gl);
	}

	// Returns the remapped names in a rotating buffer, or the own names when none changed
	private String[] resolveNames(ObjectList remap) {
		// Each buffer holds 16 entries at first and grows for a module with more names.
		String[] buff = stringBuffers[rotationIndex];
		if (buff.length < names.length) {
			buff = stringBuffers[rotationIndex] = new String[names.length];
		}
		boolean changed = false;

		for (int i = 0; i < names.length; i++) {
			Slot.lookup(names[i], -1, remap, resolver);
			buff[i] = resolver.key;
			// This is a reference comparison: a change is any lookup that yields a different
			// String object.
			if (names[i] != resolver.key) {
				changed = true;
			}
		}

		if (changed) {
			// A returned buffer is reused after 64 more changed lookups, so callers must not keep
			// it. Unchanged results leave the index in place, and the next call overwrites that
			// buffer.
			rotationIndex = (rotationIndex + 1) % stringBuffers.length;
			return buff;
		}

		return names;
	}

	public static void releaseGl(AdaEGL20 gl) {
		Mesh.deleteBuffers(gl);
	}

	public void draw(AdaEGL20 gl, ObjectList remap) {
		getShader().draw(gl, null, resolveNames(remap));
	}

	public void drawAt(AdaEGL20 gl, float x, float y, float z, ObjectList remap) {
		boolean moved = x != 0f || y != 0f || z != 0f;
		// Pushes only for a non-zero offset, so the pop below stays paired with it.
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}

		draw(gl, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawAt(AdaEGL20 gl, int exitFrom, int exitTo, float x, float y, float z, ObjectList remap) {
		boolean moved = x != 0f || y != 0f || z != 0f;
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}

		drawRegion(gl, exitFrom, exitTo, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawAt(AdaEGL20 gl, int p1, int p2, int p3, int p4,
					   float gameSpeed, int offsetX, int offsetY, int offsetZ, ObjectList remap) {
		boolean moved = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (moved) {
			gl.pushMatrix();
			gl.translate(offsetX, offsetY, offsetZ);
		}

		drawSprite(gl, p1, p2, p3, p4, gameSpeed, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawSprite(AdaEGL20 gl, int gameSpeed, int offsetX, int offsetY, int offsetZ,
						   float gameSpeedFraction, ObjectList remap) {
		Skeleton anim = getEffect();
		anim.blendAnimations(gameSpeed, offsetX, offsetY, offsetZ, gameSpeedFraction);
		anim.drawSegment(gl, offsetY, offsetZ);

		getShader().draw(gl, anim.getPose(), resolveNames(remap));
	}

	public void drawRegion(AdaEGL20 gl, int offsetX, int offsetY, ObjectList remap) {
		Skeleton anim = getEffect();
		anim.setPose(offsetX, offsetY);
		anim.drawSegment(gl, offsetX, offsetY);

		getShader().draw(gl, anim.getPose(), resolveNames(remap));
	}

	public void setFrame(IntStack params, int offset, int length) {
		Skeleton anim = getEffect();
		if (anim != null) {
			anim.fillSegment(params, offset, length);
		} else {
			// Without an effect, the indices come from the shader.
			getShader().collectIndices(params);
		}
	}

	public void setFrame(IntStack params, int offset, int length, boolean isInit) {
		Skeleton anim = getEffect();
		if (anim != null) {
			anim.fillVertices(params, offset, length, isInit);
		}
	}

	@Override
	public boolean isEvictable() {
		// True once the module has not been loaded during the current frame, because load
		// refreshes lastUsed.
		return lastUsed < GameEngine.getFrameCount();
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public void release() {
		names = null;
		effectName = null;
		shaderName = null;
		MemoryManager.free(size);
		// Zeroed after freeing, so a repeated release frees nothing more.
		size = 0;
	}

	public void preload(AdaEGL20 gl) {
		for (int i = 0; i < names.length; i++) {
			Sprite spr = Sprite.load(names[i]);
			spr.preload(gl);
		}

		Skeleton anim = getEffect();
		if (anim != null) {
			anim.runEvents(gl);
		}

		// The result is discarded; this is called only for the Mesh.load it performs.
		getShader();
		Module.releaseGl(gl);
	}

	public String getEffectName() {
		return effectName;
	}

	@Override
	public boolean equals(Object name) {
		// Compares against a lookup name, not another Module.
		return resourceName.equals(name);
	}

	public Skeleton getEffect() {
		return effectName != null ? Skeleton.load(effectName) : null;
	}

	public String getShaderName() {
		return shaderName;
	}

	public Mesh getShader() {
		return shaderName != null ? Mesh.load(shaderName) : null;
	}

	public static void clearCache() {
		cache.clear();
		FrameCache.clearCache();
		Skeleton.clearCache();
	}

	static {
		MemoryManager.register(cache);
		for (int i = 0; i < stringBuffers.length; i++) {
			stringBuffers[i] = new String[16];
		}
		// Charges the 64 rotating buffers: 2 * 64 * 16 * 4 = 8192 bytes.
		MemoryManager.allocate(2 * stringBuffers.length * 16 * 4);
		resolver = new Slot();
	}
}
