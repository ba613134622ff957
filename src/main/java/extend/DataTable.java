package extend;

public class DataTable {
	public int flags;
	public int frame;
	public String name;
	public int[] values;
	
	public DataTable(String str, int step, int start, boolean loads) {
		name = str;
		this.flags = start;
		this.frame = step;
		
		// Without loading, values stays null.
		if (!loads) {
			return;
		}
		
		engine.Sprite table = getImage();
		values = new int[table.getRegionCount()];
		
		for (int i = 0; i < values.length; ++i) {
			// Each entry is taken from region i's width.
			values[i] = table.getRegionWidth(i);
		}
	}
	
	public engine.Sprite getImage() {
		return engine.Sprite.load(name);
	}
}
