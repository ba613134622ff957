/*
 * Caches per-bone matrices for each frame of a model's animation sequence so later reads can copy
 * them back. storeFrame creates the entry for a path and sequence on first use and adds it to a
 * shared MemoryBudget with a 2 MB minimum free and a 4 MB limit. fetchMatrix and fetchFloats look
 * the entry up, stamp it with the current engine frame, and copy out one bone or a whole frame.
 * Every lookup reuses one static key whose hash is overwritten on each call.
 */
package engine.detail;

import engine.GameEngine;
import engine.MemoryManager;
import ext.Matrix;

public class FrameCache implements RenderSurfaceState
{
	private int boneCount;
	private int byteSize;
	private float[][] frames;
	private CacheKey key;
	private int lastUsed;

	private static CacheKey lookupKey;
	private static MemoryBudget cache = new MemoryBudget(1024 * 1024 * 2, 1024 * 1024 * 4);

	static
	{
		MemoryManager.register(cache);
		lookupKey = new CacheKey();
	}

	private FrameCache(String path, int sequence)
	{
		Skeleton skel = Skeleton.load(path);
		int frames = skel.getFrameCount(sequence);

		this.boneCount = skel.getBoneCount();
		// Counts 64 bytes per bone matrix (16 floats) plus 8 per frame slot; e.g. 10 bones and 4
		// frames give 10*5*64 + 5*8 = 3240.
		this.byteSize = boneCount * (frames + 1) * 64 + (frames + 1) * 8;
		MemoryManager.allocate(byteSize);

		this.key = new CacheKey(path, sequence);
		// There are frames + 1 slots, so valid frame indices run from 0 through frames inclusive;
		// slots stay null until putFrame fills them.
		this.frames = new float[frames + 1][];
	}

	public static boolean fetchMatrix(String modelPath, int sequence, int frame, int node, Matrix m)
	{
		// The budget finds the entry through equals, which compares only the key hash, and moves
		// it to the front so it is evicted last.
		FrameCache fc = (FrameCache)cache.find(lookupKey.computeKey(modelPath, sequence));
		if (fc == null) return false;
		fc.lastUsed = GameEngine.getFrameCount();
		return fc.copyMatrix(frame, node, m);
	}

	public static boolean fetchFloats(String modelPath, int sequence, int frame, float[] m)
	{
		FrameCache fc = (FrameCache)cache.find(lookupKey.computeKey(modelPath, sequence));
		if (fc == null) return false;
		fc.lastUsed = GameEngine.getFrameCount();
		return fc.copyFloats(frame, m);
	}

	public static void storeFrame(String modelPath, int sequence, int frame, float[] matrices)
	{
		FrameCache fc = (FrameCache)cache.find(lookupKey.computeKey(modelPath, sequence));
		if (fc == null)
		{
			fc = new FrameCache(modelPath, sequence);
			// Stamped before the add, so the eviction it may start cannot release this entry.
			fc.lastUsed = GameEngine.getFrameCount();
			cache.add(fc);
		}
		fc.putFrame(frame, matrices);
	}

	public static void clearCache()
	{
		cache.clear();
	}

	@Override
	public boolean isEvictable()
	{
		// True only after the engine frame count has moved past the last stamp, so entries used in
		// the current frame are kept.
		return lastUsed < GameEngine.getFrameCount();
	}
	
	public boolean copyMatrix(int frame, int node, Matrix m)
	{
		float[] f = frames[frame];
		if (f == null) return false;
		// Reads the 16 floats that start at node * 16 in this frame's array.
		m.fromArray(f, node * 16, true);
		return true;
	}

	public boolean copyFloats(int frame, float[] tempFloats)
	{
		float[] f = frames[frame];
		if (f == null) return false;
		// The destination must hold at least boneCount * 16 floats.
		System.arraycopy(f, 0, tempFloats, 0, f.length);
		return true;
	}

	@Override
	public int getCount()
	{
		return byteSize;
	}

	public void putFrame(int frame, float[] matrices)
	{
		// The first store for a frame wins, and later stores for it are ignored.
		if (frames[frame] != null) return;
		int size = boneCount * 16;
		float[] f = new float[size];
		// Copies one 16-float matrix per bone, so matrices must hold at least that many.
		System.arraycopy(matrices, 0, f, 0, size);
		frames[frame] = f;
	}

	@Override
	public void release()
	{
		frames = null;
		key = null;
		MemoryManager.free(byteSize);
		// Zeroed so the budget's eviction skips this entry and a second release frees nothing.
		byteSize = 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		return key.equals(obj);
	}

	private static class CacheKey
	{
		public int hash;

		public CacheKey()
		{
		}

		public CacheKey(String path, int sequence)
		{
			computeKey(path, sequence);
		}

		public CacheKey computeKey(String path, int sequence)
		{
			// Shifts the path hash left 8 bits and adds the sequence; e.g. hash 3 and sequence 2
			// give 770.
			hash = (path.hashCode() << 8) + sequence;
			return this;
		}

		@Override
		public boolean equals(Object obj)
		{
			CacheKey k = (CacheKey)obj;
			return hash == k.hash;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}
	}
}
