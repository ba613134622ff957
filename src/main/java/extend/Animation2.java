package extend;

import common.IntStack;
import common.ObjectList;

import engine.ResourceChecker;

public class Animation2 {
	public boolean enabled = true;
	public boolean looping;
	public boolean finished;
	public int frame;
	public int time;
	public int duration;
	public ResourceChecker target;
	public ObjectList listener;

	/**
	 * keys holds records of width floats, each starting with a key, sorted ascending. Returns the
	 * start of the last record whose key <= time, clamped to the last record. Up to 16 records are
	 * scanned linearly.
	 */
	public static int findKeyIndex(float[] keys, int time, int width) {
		int index = 0;

		if (keys.length <= (width << 4)) {
			while (index < keys.length) {
				int key = (int) keys[index];

				if (key == time) {
					return index;
				} else if (key > time) {
					break;
				} else {
					index += width;
				}
			}

			return index - width;
		}

		int count = keys.length / width;
		int low = 0;
		int high = count;

		while (high >= low && ((high != low) || (high >= 0 && high < count))) {
			int mid = low + ((high - low) >> 1);
			int index2 = mid * width;
			int key = (int) keys[index2];

			if (time == key) {
				return index2;
			} else if (time > key) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		// Past every key the last record is returned; before every key, -width, as in the scan.
		if (low >= count) {
			return keys.length - width;
		} else if (high < 0) {
			return -width;
		} else {
			return high * width;
		}
	}
	
	// Each entry is a header (key in bits 5-15, count in bits 0-4) followed by its values.
	public static void renderKey(IntStack order, short[] frame, int time, int width) {
		int index = 0;
		
		while (index < frame.length) {
			int keyArg = frame[index];
			
			// The mask undoes sign extension from short. Header 67 gives key 2 and count 3, and
			// the entry spans 1 + count * width shorts.
			int key = (keyArg >>> 5) & 0x07FF;
			int limit = keyArg & 0x1F;
			
			// Stops at the first larger key, so entries must be sorted by key.
			if (key > time) {
				break;
			} else if (key == time) {
				for (int i = 0; i < (limit * width); ++i) {
					order.push(frame[index + i + 1]);
				}
				
				break;
			} else {
				index += (1 + (limit * width));
			}
		}
	}
	
	public static void renderFrame(IntStack order, short[] frame, int time, boolean reset) {
		// One frame is 100 time units. Pushing happens only when a boundary was crossed since the
		// previous load; for example, time 210 with previous load 30 gives frames 1 and 2.
		int curFrame = (int) (((time) - engine.GameEngine.getPreviousLoad()) * (0.01f));
		int nextFrame = (int) ((time) * (0.01f));
		
		if (reset || (curFrame != nextFrame)) {
			int index = 0;
			
			while (index < frame.length) {
				int keyArg = frame[index];
				
				int key = (keyArg >>> 5) & 0x07FF;
				int limit = keyArg & 0x1F;
				
				if (key > nextFrame) {
					break;
				} else if (key == nextFrame) {
					for (int i = 0; i < limit; ++i) {
						order.push(frame[index + i + 1]);
					}
					
					break;
				} else {
					index += (1 + limit);
				}
			}
		}
	}
	
	// The array holds pairs of (frame, sound id).
	public static void playSound(short[] frame, int time) {
		int lastFrame = (int) (((time) - engine.GameEngine.getPreviousLoad()) * (0.01f));
		int nextFrame = (int) ((time) * (0.01f));
		
		if (lastFrame != nextFrame) {
			// Only the first matching pair plays.
			for (int i = 0; i < frame.length; i += 2) {
				if (frame[i] == nextFrame) {
					engine.Music.playSound(engine.Music.getWavName(frame[i + 1]));
					break;
				}
			}
		}
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void onResize(int width, int height) {}
	
	public void setListener(ObjectList listener) {
		this.listener = listener;
	}
	
	public void render(IntStack order, int frame, int frameTime) {}

	public void render(IntStack order, int frame, int frameTime, boolean reset) {}
	
	public void attach(engine.ResourceChecker command, int f, int x, int y) {}
	
	public void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public boolean update() {
		return false;
	}
	
	public int getFrame() {
		return frame;
	}
	
	public int getTime() {
		return time;
	}
	
	public int getDuration() {
		return duration;
	}
}
