/*
 * Loads a module descriptor naming an optional skeleton, an optional mesh and the sprites it
 * needs, and caches it in a MemoryBudget keyed by resource name. Drawing poses the skeleton, then
 * draws the mesh with remapped sprite names. load stamps the module with the current frame so it
 * cannot be evicted in that frame, and release returns its string cost to MemoryManager. The
 * static block registers the cache and charges the name buffers once, at class load.
 */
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
	/**
	 * Rotating buffers for remapped sprite names; each changed resolution hands one out, so a
	 * returned array stays intact until 64 more changed resolutions.
	 */
	private static String[][] stringBuffers = new String[64][];
	private static Slot resolver;
	private static int rotationIndex;

	private String resourceName;
	private String skeletonName;
	private String meshName;
	private String[] names;
	private int lastUsed;
	private int size;

	private Module(String name) {
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(
				AdaResource.getResourceContent(name)))) {
			// Only evicts ahead for twice the stream's available bytes; the real charge is made by
			// allocate once every string has been read.
			MemoryManager.tryAllocate(is.available() * 2);

			int version = is.readInt();
			if (version != 120) {
				throw new RuntimeException("Module version error " + name);
			}

			// Defines the skeleton name
			if (is.readBoolean()) {
				skeletonName = is.readUTF();
				size += skeletonName.length() * 2;
			}

			// Defines mesh name
			if (is.readBoolean()) {
				meshName = is.readUTF();
				size += meshName.length() * 2;
			}
			
			// Defines required sprite names
			int count = is.readShort();
			names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = is.readUTF();
				size += names[i].length() * 2;
			}
			// The cost is 2 bytes per character of every string plus 64. A skeleton name of 2
			// chars and three names of 5 chars give 4 + 30 + 64 = 98.
			size += 64;
			
			resourceName = name;
			MemoryManager.allocate(size);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException(1, "Don't load module " + name);
		}
	}

	public static Module load(String name) {
		Module obj = (Module) cache.find(name);
		// lastUsed is refreshed on both paths, so isEvictable stays false for a module used in the
		// current frame.
		if (obj == null) {
			obj = new Module(name);
			obj.lastUsed = GameEngine.getFrameCount();
			cache.add(obj);
		} else {
			obj.lastUsed = GameEngine.getFrameCount();
		}

		return obj;
	}

	public static void releaseAll(AdaEGL20 gl) {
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
			// Slot.lookup writes its result into the shared resolver, which is read at once before
			// the next lookup overwrites it.
			Slot.lookup(names[i], -1, remap, resolver);
			buff[i] = resolver.key;
			// Reference comparison: a remapped name equal in text but held in a different String
			// object still counts as changed.
			if (names[i] != resolver.key) {
				changed = true;
			}
		}

		if (changed) {
			// The index advances only when the buffer is handed out; an unchanged result returns
			// names and leaves the buffer for reuse.
			rotationIndex = (rotationIndex + 1) % stringBuffers.length;
			return buff;
		}

		return names;
	}

	public static void releaseGl(AdaEGL20 gl) {
		Mesh.deleteBuffers(gl);
	}

	public void draw(AdaEGL20 gl, ObjectList remap) {
		getMesh().draw(gl, null, resolveNames(remap));
	}

	public void drawAt(AdaEGL20 gl, float x, float y, float z, ObjectList remap) {
		// Push and translate are skipped for a zero offset, so the matrix stack is touched only
		// when the model is moved.
		boolean moved = x != 0f || y != 0f || z != 0f;
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}

		draw(gl, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawAt(AdaEGL20 gl, int segment, int time, float x, float y, float z, ObjectList remap) {
		boolean moved = x != 0f || y != 0f || z != 0f;
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}

		drawPose(gl, segment, time, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawAt(AdaEGL20 gl, int segA, int timeA, int segB, int timeB,
					   float blend, int offsetX, int offsetY, int offsetZ, ObjectList remap) {
		boolean moved = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (moved) {
			gl.pushMatrix();
			gl.translate(offsetX, offsetY, offsetZ);
		}

		drawBlended(gl, segA, timeA, segB, timeB, blend, remap);

		if (moved) {
			gl.popMatrix();
		}
	}

	public void drawBlended(AdaEGL20 gl, int segA, int timeA, int segB, int timeB,
						    float blend, ObjectList remap) {
		// getSkeleton returns null for a module without a skeleton name, so this path needs one;
		// the pose blended from both animations is drawn at segB and timeB.
		Skeleton anim = getSkeleton();
		anim.blendAnimations(segA, timeA, segB, timeB, blend);
		anim.drawSegment(gl, segB, timeB);

		getMesh().draw(gl, anim.getPose(), resolveNames(remap));
	}

	public void drawPose(AdaEGL20 gl, int segment, int time, ObjectList remap) {
		Skeleton anim = getSkeleton();
		anim.setPose(segment, time);
		anim.drawSegment(gl, segment, time);

		getMesh().draw(gl, anim.getPose(), resolveNames(remap));
	}

	public void updateEvents(IntStack params, int segment, int time) {
		Skeleton anim = getSkeleton();
		if (anim != null) {
			anim.fillSegment(params, segment, time);
		} else {
			// Without a skeleton, the indices come from the mesh.
			getMesh().collectIndices(params);
		}
	}

	public void updateTrack(IntStack params, int segment, int time, boolean force) {
		Skeleton anim = getSkeleton();
		if (anim != null) {
			anim.fillVertices(params, segment, time, force);
		}
	}

	@Override
	public boolean isEvictable() {
		// True once the frame count has moved past the frame of the last load.
		return lastUsed < GameEngine.getFrameCount();
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public void release() {
		names = null;
		skeletonName = null;
		meshName = null;
		// resourceName is kept, so a released module still matches its name in equals; size drops
		// to 0, so a repeat release frees nothing more.
		MemoryManager.free(size);
		size = 0;
	}

	public void preload(AdaEGL20 gl) {
		// Loads and preloads every sprite, runs the skeleton's events, loads the mesh, then
		// deletes mesh buffers through releaseGl.
		for (int i = 0; i < names.length; i++) {
			Sprite.load(names[i]).preload(gl);
		}

		Skeleton anim = getSkeleton();
		if (anim != null) {
			anim.runEvents(gl);
		}

		getMesh();
		Module.releaseGl(gl);
	}

	public String getSkeletonName() {
		return skeletonName;
	}

	@Override
	public boolean equals(Object name) {
		// Compares against a lookup name, not another Module.
		return resourceName.equals(name);
	}

	public Skeleton getSkeleton() {
		// Resolved by name on every call instead of being held in a field.
		return skeletonName != null ? Skeleton.load(skeletonName) : null;
	}

	public String getMeshName() {
		return meshName;
	}

	public Mesh getMesh() {
		return meshName != null ? Mesh.load(meshName) : null;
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
		// Charges 2 * 64 * 16 * 4 = 8192 for the initial name buffers.
		MemoryManager.allocate(2 * stringBuffers.length * 16 * 4);
		resolver = new Slot();
	}
}
