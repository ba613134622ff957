package extend;

public class DataTable {
	public int start;
	public int step;
	public String name;
	public int[] values;
	
	public DataTable(String str, int step, int start, boolean loads) {
		name = str;
		this.start = start;
		this.step = step;
		
		// Without loading, values stays null.
		if (!loads) {
			return;
		}
		
		engine.Sprite table = getTable();
		values = new int[table.getRegionCount()];
		
		for (int i = 0; i < values.length; ++i) {
			// Each entry is taken from region i's width.
			values[i] = table.getRegionWidth(i);
		}
	}
	
	public engine.Sprite getTable() {
		return engine.Sprite.load(name);
	}
}
