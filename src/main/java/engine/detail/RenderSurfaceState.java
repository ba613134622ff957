package engine.detail;

/**
 * Contract for a surface that can be evicted, counted and released.
 */
abstract public interface RenderSurfaceState {

	abstract public boolean isEvictable();
	abstract public int getCount();
	abstract public void release();
	
}
