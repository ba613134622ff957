/*
 * Pool of 64 float buffers of 1024 each, counted as 262144 bytes once when the class loads.
 */
package engine.detail;

import engine.MemoryManager;

public class ScratchBuffer
{
	private static ScratchBuffer[] pool;
	private static int next;

	private float[] data;

	static
	{
		pool = new ScratchBuffer[64];
		for (int i = 0; i < pool.length; i++)
		{
			pool[i] = new ScratchBuffer();
		}
		MemoryManager.allocate(4 * pool.length * 1024);
		next = 0;
	}

	// hands out the pooled buffers round-robin
	public static ScratchBuffer acquire()
	{
		// floorMod keeps the index in range after next overflows. The 65th call returns pool[0]
		// again, so a buffer must not be held across 64 later acquires.
		return pool[Math.floorMod(next++, pool.length)];
	}

	public float[] getData()
	{
		return data;
	}

	public ScratchBuffer()
	{
		data = new float[1024];
	}
}
