package engine.detail;

/**
 * Contract for a surface that can be loaded, counted and released.
 */
abstract public interface RenderSurfaceState {

	abstract public boolean isLoaded();
	abstract public int getCount();
	abstract public void release();
	
}
