package engine;

public final class InputQueue {
	private static int[] events = new int[128];
	private static int readPos;
	private static int writePos;
	private static int currentX = -1;
	private static int currentY = -1;
	private static int downX = -1;
	private static int downY = -1;
	private static int gesture;

	// Event kind 1 starts a gesture, kind 2 turns it into a drag once moved 15 units, kind 0 ends it
	public static synchronized void consume() {
		if (readPos >= writePos) {
			return;
		}

		// Each event is a kind, x, y triple. Indexes wrap modulo 125 so a triple starting at 124
		// still ends inside the 128-slot array; position 126 maps to slot 1.
		int index = readPos % (events.length - 3);
		int kind = events[index++];
		int pointX = events[index++];
		int pointY = events[index++];
		readPos += 3;

		currentX = pointX;
		currentY = pointY;

		if (kind == 2) {
			if (gesture == 1 &&
				(Math.abs(downX - pointX) >= 15 || Math.abs(downY - pointY) >= 15)) {
				gesture = 2;
			}
		} else if (kind == 0) {
			if (gesture != 0) {
				gesture = 0;
			}
		} else if (kind == 1 && gesture == 0) {
			gesture = 1;
			downX = pointX;
			downY = pointY;
		}
	}

	public static synchronized void enqueue(int x, int y, int kind) {
		int pointIndex = (writePos - 3) % (events.length - 3);
		// A new event whose kind matches the last queued, still unread event overwrites that
		// event's coordinates instead of being queued.
		if (readPos < writePos && events[pointIndex] == kind) {
			events[pointIndex + 1] = x;
			events[pointIndex + 2] = y;
		} else {
			// 41 unread events fill the wrapped slots, so the oldest is dropped before another
			// is written over it.
			if (writePos - readPos >= events.length - 5) {
				readPos += 3;
			}
			pointIndex = writePos % (events.length - 3);
			writePos += 3;

			events[pointIndex++] = kind;
			events[pointIndex++] = x;
			events[pointIndex] = y;
		}
	}

	public static int getGesture() {
		return gesture;
	}

	public static int getCurrentX() {
		return currentX;
	}

	public static int getCurrentY() {
		return currentY;
	}

	/**
	 * The current coordinates keep their last values.
	 */
	public static void reset() {
		gesture = 0;
		readPos = 0;
		writePos = 0;
	}
}
