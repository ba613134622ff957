package common;

/**
 * Growable object array. Indices are checked only against the backing array's length, not against
 * count.
 */
public final class ObjectList {

	private Object[] elements;

	private int count;

	/**
	 * Merge buffer shared by all instances.
	 */
	private static Object[] sortBuffer = new Object[4096];

	public ObjectList() {
		this(8);
	}

	public ObjectList(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}

		elements = new Object[capacity];
	}

	public int size() {
		return count;
	}

	public int indexOf(Object obj) {
		for (int i = 0; i < count; i++) {
			// Calls equals on the stored element, so a null element before the match throws.
			if (elements[i].equals(obj)) {
				return i;
			}
		}

		return -1;
	}

	public void ensureCapacity(int capacity) {
		final int length = elements.length;

		if (capacity > length) {
			// Grows by half plus one: 8 becomes 13.
			int newCapacity = (length * 3 / 2) + 1;

			if (newCapacity < capacity) {
				newCapacity = capacity;
			}

			final Object[] newElements = new Object[newCapacity];
			System.arraycopy(elements, 0, newElements, 0, count);
			elements = newElements;
		}

	}

	public void set(int index, Object obj) {
		elements[index] = obj;
	}

	/**
	 * Bottom-up merge in place. When p.follows(left, right) holds, the right element is placed
	 * first; when it is false, the left element is placed first. All sorts share the static
	 * 4096-slot buffer, so the range must fit in it and two sorts must not run at once.
	 */
	public void mergeSort(int start, int end, OrderPredicate p) {
		// Sorts the (end - start) elements from index start
		final int length = (end - start);

		for (int n = 1; n < length; n <<= 1) {
			final int doubleN = (n << 1);
			int low = start;

			// Merge adjacent runs of n elements
			while (low < (end - n)) {
				int m = (low + n);
				int high = (m + n);

				if (high > end) {
					high = end;
				}

				int i = low;
				int j = m;
				int k = 0;

				// Merge left and right blocks
				while ((i < m) && (j < high)) {
					if (p.follows(elements[i], elements[j])) {
						sortBuffer[k++] = elements[j++];
					} else {
						sortBuffer[k++] = elements[i++];
					}
				}

				// Move remaining left elements to the end of the merged area
				while (i < m) {
					// Leftover right elements are already in place. Leftover left elements move to
					// the end of the merged area, and the buffer then fills the gap before them.
					elements[--j] = elements[--m];
				}

				// Copy buffer back to array
				while (k > 0) {
					elements[--j] = sortBuffer[--k];
				}

				low += doubleN;
			}
		}
	}

	public Object get(int index) {
		return elements[index];
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			elements[i] = null;
		}
		count = 0;
	}

	public void insert(int index, Object obj) {
		// Any index at or past count appends to the end.
		if (index >= count) {
			add(obj);
		} else {
			ensureCapacity(count + 1);
			System.arraycopy(elements, index, elements, index + 1,
					count - index);
			elements[index] = obj;
			count++;
		}
	}

	public void add(Object obj) {
		ensureCapacity(count + 1);
		elements[count++] = obj;
	}

	public Object removeAt(int index) {
		final int rest = (count - index - 1);
		Object result;

		if (rest > 0) {
			result = elements[index];
			System.arraycopy(elements, index + 1, elements, index, rest);
		} else {
			result = elements[count - 1];
		}

		elements[--count] = null;

		return result;
	}

	public Object remove(Object obj) {
		final int index = indexOf(obj);
		return ((index >= 0) ? removeAt(index) : null);
	}

	/**
	 * Unlike clear, this keeps the old references in the array.
	 */
	public void reset() {
		count = 0;
	}

	public Object peekLast() {
		return get(count - 1);
	}

	public void push(Object obj) {
		add(obj);
	}

	/**
	 * On an empty list this throws ArrayIndexOutOfBoundsException.
	 */
	public Object pop() {
		return removeAt(count - 1);
	}

}
