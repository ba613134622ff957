/*
 * Base animation state: public counters and flags for frame, time, duration, looping and finish,
 * plus no-op hooks that subclasses override, with update returning false. The static helpers
 * search key data sorted by time: float records for findKeyIndex, and packed short entries that
 * renderKey and renderFrame push onto an IntStack. Time runs at 100 units per frame. renderFrame
 * and playSound act only when time minus getPreviousLoad() falls in an earlier frame than time
 * itself.
 */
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
	 * Returns the start index of the record whose first float equals time, else of the last record
	 * before it, or -width before all. Up to 16 records are scanned linearly. E.g. with width 2
	 * and keys [0,a,10,b,20,c], time 15 gives 2 and time 25 gives 4.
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

		// high starts at count, so the extra test stops a probe at index count*width when low
		// reaches it.
		while (high >= low && ((high != low) || (high >= 0 && high < count))) {
			int mid = low + ((high - low) >> 1);
			int midIndex = mid * width;
			int key = (int) keys[midIndex];

			if (time == key) {
				return midIndex;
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
	public static void renderKey(IntStack order, short[] entries, int time, int width) {
		int index = 0;
		
		while (index < entries.length) {
			int header = entries[index];
			
			// The short is sign-extended into header; the mask drops those bits after the shift.
			int key = (header >>> 5) & 0x07FF;
			int count = header & 0x1F;
			
			if (key > time) {
				break;
			} else if (key == time) {
				for (int i = 0; i < (count * width); ++i) {
					order.push(entries[index + i + 1]);
				}
				
				break;
			} else {
				index += (1 + (count * width));
			}
		}
	}
	
	public static void renderFrame(IntStack order, short[] entries, int time, boolean reset) {
		// E.g. time 250 with getPreviousLoad() 60 gives lastFrame 1 and nextFrame 2, so frame 2's
		// values are pushed; reset forces the push without a boundary.
		int lastFrame = (int) (((time) - engine.GameEngine.getPreviousLoad()) * (0.01f));
		int nextFrame = (int) ((time) * (0.01f));
		
		if (reset || (lastFrame != nextFrame)) {
			int index = 0;
			
			while (index < entries.length) {
				int header = entries[index];
				
				int key = (header >>> 5) & 0x07FF;
				int count = header & 0x1F;
				
				if (key > nextFrame) {
					break;
				} else if (key == nextFrame) {
					// Unlike renderKey, each entry holds count values, with no width factor.
					for (int i = 0; i < count; ++i) {
						order.push(entries[index + i + 1]);
					}
					
					break;
				} else {
					index += (1 + count);
				}
			}
		}
	}
	
	// The array holds pairs of (frame, sound id).
	public static void playSound(short[] triggers, int time) {
		int lastFrame = (int) (((time) - engine.GameEngine.getPreviousLoad()) * (0.01f));
		int nextFrame = (int) ((time) * (0.01f));
		
		if (lastFrame != nextFrame) {
			for (int i = 0; i < triggers.length; i += 2) {
				// Only the first trigger for the frame plays.
				if (triggers[i] == nextFrame) {
					engine.Music.playSound(engine.Music.getWavName(triggers[i + 1]));
					break;
				}
			}
		}
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void blendTo(int frame, int blendFrames) {}
	
	public void setListener(ObjectList listener) {
		this.listener = listener;
	}
	
	public void render(IntStack order, int frame, int frameTime) {}

	public void render(IntStack order, int frame, int frameTime, boolean reset) {}
	
	public void attach(engine.ResourceChecker command, int x, int y, int z) {}
	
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
