/*
 * Pairs a sprite name with a frame and interval. When loads is true, values gets the width of each
 * region of the sprite loaded by that name; otherwise it stays null.
 */
package extend;

public class DataTable {
	public int interval;
	public int frame;
	public String name;
	public int[] values;
	
	public DataTable(String name, int frame, int interval, boolean loads) {
		this.name = name;
		this.interval = interval;
		this.frame = frame;
		
		if (!loads) {
			return;
		}
		
		engine.Sprite table = getImage();
		values = new int[table.getRegionCount()];
		
		for (int i = 0; i < values.length; ++i) {
			values[i] = table.getRegionWidth(i);
		}
	}
	
	public engine.Sprite getImage() {
		return engine.Sprite.load(name);
	}
}
