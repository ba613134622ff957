/*
 * A growable stack of primitive ints stored in an array, with indexed get and set that work on the
 * raw array slots.
 */
package common;

import engine.EngineException;

public final class IntStack {

	private int[] data;

	private int size;

	public IntStack() {
		this(16);
	}

	public IntStack(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}

		data = new int[capacity];
	}

	public int size() {
		return size;
	}

	public void ensureCapacity(int capacity) {
		final int length = data.length;

		if (capacity > length) {
			// Grows by half plus one, so 16 slots become 25, or jumps straight to the requested
			// size if that is larger.
			int newCapacity = (length * 3 / 2) + 1;

			if (newCapacity < capacity) {
				newCapacity = capacity;
			}

			int[] newData = new int[newCapacity];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}

	}

	/**
	 * The index is checked only against the array length, not against size.
	 */
	public void set(int index, int value) {
		data[index] = value;
	}

	public int get(int index) {
		return data[index];
	}

	public void clear() {
		size = 0;
	}

	public int pop() {
		if (size == 0) {
			// pop on an empty stack throws, while peek on an empty stack fails with
			// ArrayIndexOutOfBoundsException instead.
			throw new EngineException(4, "Nothing to pop");
		} else {
			int[] d = data;
			int result = d[--size];
			d[size] = 0;

			return result;
		}
	}

	public void push(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public int peek() {
		return data[size - 1];
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	/**
	 * The top value as decimal text, for example 12 gives "12".
	 */
	public String getString() {
		return String.valueOf(peek());
	}

}
