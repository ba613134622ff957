/*
 * Tracks RenderSurfaceState entries against a byte limit, keeping the most recently added or found
 * entries at the front and evicting from the back. add counts the new size, and if usage is over
 * the limit it evicts evictable entries until the excess is freed or usage falls below minFree. It
 * throws EngineException if usage is still over the limit.
 */
package engine.detail;

import common.LinkedDeque;
import engine.EngineException;

public final class MemoryBudget
{
	private LinkedDeque entries; // of RenderSurfaceState
	private int limit;
	private int minFree;
	private int used;

	public MemoryBudget()
	{
		this.entries = new LinkedDeque();
		this.limit = Integer.MAX_VALUE;
		this.minFree = 0;
	}

	public MemoryBudget(int minFree, int limit)
	{
		this.entries = new LinkedDeque();
		this.minFree = minFree;
		this.limit = limit;
	}

	public void release(RenderSurfaceState rss)
	{
		int l = rss.getCount();
		used -= l;
		rss.release();
	}

	public int evict(int demand)
	{
		int evicted = 0;
		// Walks from the back, releasing only entries that report isEvictable and have a nonzero
		// size.
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			RenderSurfaceState rss = (RenderSurfaceState)entries.get(i);
			if (rss.isEvictable())
			{
				int l = rss.getCount();
				if (l == 0) continue;

				entries.removeAt(i); 
				release(rss);

				evicted += l;
				// Example: with a 4 MB limit, an add that reaches 4.1 MB asks for 0.1 MB, and
				// eviction stops after the first release that covers it or once usage drops under
				// minFree.
				if (evicted >= demand || used < minFree)
				{
					break;
				}
			}
		}
		return evicted;
	}

	public LinkedDeque getEntries()
	{
		return entries;
	}
	
	public RenderSurfaceState find(Object o)
	{
		// Moving the match to the front marks it as recently used.
		return (RenderSurfaceState)entries.moveToFront(o);
	}

	public void add(RenderSurfaceState resource)
	{
		entries.addFirst(resource);
		this.used += resource.getCount();
		if (used > limit)
		{
			evict(used - limit);
		}
		if (used > limit)
		{
			throw new EngineException(4, "Memory buffer overflow " + used + ":" + limit);
		}
	}

	public int evictableSize()
	{
		int l = 0;
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			RenderSurfaceState rss = (RenderSurfaceState)entries.get(i);
			if (rss.isEvictable())
			{
				l += rss.getCount();
				// Counts the entry that would take usage below minFree, then stops.
				if (used - l < minFree) break;
			}
		}
		return l;
	}

	public void clear()
	{
		for (int i = 0; i < entries.size(); i++)
		{
			RenderSurfaceState rss = (RenderSurfaceState)entries.get(i);
			// Releases every entry, whether or not it is evictable.
			release(rss);
		}
		entries.clear();
	}
}
