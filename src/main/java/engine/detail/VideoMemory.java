/*
 * Static accounting of video memory against a capacity read from settings. Entries are added at
 * the front of a recency list and evicted from the back when space runs out. reserve can also
 * claim raw space, which release(int) hands back without touching the list.
 */
package engine.detail;

import common.BlendState;
import common.LinkedDeque;
import engine.EngineException;
import engine.MemoryManager;
import engine.Settings;

import java.nio.ByteBuffer;

public final class VideoMemory
{
	private static LinkedDeque entries;
	private static int capacity;
	private static int used;

	public static ByteBuffer buffer = BlendState.allocateBuffer(4 * 1024 * 1024 + 1024);

	static
	{
		entries = new LinkedDeque();
	}

	public static RenderSurfaceState find(Object o)
	{
		return (RenderSurfaceState)entries.moveToFront(o);
	}

	public static void init()
	{
		// The setting is multiplied by 1024; until init runs capacity stays 0, so any positive
		// reserve throws.
		capacity = 1024 * Settings.getInt("VideoMemory");
		if (capacity < 1) throw new EngineException(2, "Video Memory must be define");

		// Counts the static ByteBuffer's size with MemoryManager.
		MemoryManager.allocate(buffer.limit());
	}

	public static void reserve(int size)
	{
		if (size > available())
		{
			// Example: capacity 8192, used 8000 and size 500 give 192 available, so 308 is
			// requested.
			evict(size - available());
		}
		if (size > available())
		{
			throw new EngineException(4, "Video buffer overflow " + size + ":" + available());
		}
		used += size;
	}

	public static void add(RenderSurfaceState resource)
	{
		// Space is reserved before insertion, so a failed reserve leaves the list unchanged.
		reserve(resource.getCount());
		entries.addFirst(resource);
	}

	public static int available()
	{
		return capacity - used;
	}

	public static void release(int size)
	{
		used -= size;
	}

	private static void releaseEntry(RenderSurfaceState rss)
	{
		int l = rss.getCount();
		used -= l;
		rss.release();
	}

	private static int evict(int demand)
	{
		int evicted = 0;
		// Walks from the least recently found or added entry; unlike MemoryBudget it has no
		// minimum-free floor.
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			RenderSurfaceState rss = (RenderSurfaceState)entries.get(i);
			if (rss.isEvictable())
			{
				int l = rss.getCount();
				if (l == 0) continue;

				entries.removeAt(i); 
				releaseEntry(rss);

				evicted += l;
				// Stops once the demand is met.
				if (evicted >= demand)
				{
					break;
				}
			}
		}
		return evicted;
	}
	
	public static void clear()
	{
		for (int i = 0; i < entries.size(); i++)
		{
			RenderSurfaceState rss = (RenderSurfaceState)entries.get(i);
			// Releases every entry, whether or not it is evictable.
			releaseEntry(rss);
		}
		entries.clear();
	}
}
