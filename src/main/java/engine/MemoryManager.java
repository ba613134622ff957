/*
 * Tracks a global free-byte count and evicts from registered MemoryBudgets to make room. Callers
 * charge bytes with allocate, return them with free, and may evict ahead with tryAllocate, which
 * evicts without charging.
 */
package engine;

import common.ObjectList;
import engine.detail.MemoryBudget;

public class MemoryManager {
	private static ObjectList budgets = new ObjectList();
	/**
	 * Stays -1 until resetBudget runs; while negative, allocate and tryAllocate never evict.
	 */
	private static int freeBytes = -1;

	public static void resetBudget() {
		// With TotalMemory 4096 and KeepMemory 1024 this gives 3072 * 1024 = 3145728.
		freeBytes = (Settings.getInt("TotalMemory") - Settings.getInt("KeepMemory")) * 1024;
	}

	public static void allocate(int amount) {
		if (freeBytes <= amount && freeBytes >= 0) {
			freeUp(amount, true);
		}
		freeBytes -= amount;
	}

	// Repeatedly evicts from the budget holding the most evictable memory (above 64K)
	// until enough is free; throws when nothing more can be evicted and mustClear is set
	private static void freeUp(int amount, boolean mustClear) {
		while (true) {
			MemoryBudget entry = null;
			int maxFreed = 65536;
			for (int i = 0; i < budgets.size(); i++) {
				MemoryBudget current = (MemoryBudget) budgets.get(i);
				int evictable = current.evictableSize();
				if (evictable > maxFreed) {
					entry = current;
					maxFreed = evictable;
				}
			}

			if (entry == null) break;
			entry.evict(Math.min(amount, maxFreed));
			// Budgets holding 64K or less are never picked; the loop stops once freeBytes exceeds
			// amount or when no budget qualifies.
			if (freeBytes > amount) return;
		}

		if (mustClear) {
			throw new EngineException(4, "System memory overflow " + amount + ":" + freeBytes);
		}
	}

	public static void register(MemoryBudget budget) {
		if (budgets.indexOf(budget) >= 0) {
			return;
		}

		budgets.add(budget);
	}

	public static int getFreeBytes() {
		return freeBytes;
	}

	public static void tryAllocate(int amount) {
		if (freeBytes <= amount && freeBytes >= 0) {
			freeUp(amount, false);
		}
	}

	public static void free(int amount) {
		freeBytes += amount;
	}
}
