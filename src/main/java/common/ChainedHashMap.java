/*
 * Maps non-null keys to values by chaining colliding entries in singly linked buckets over a
 * power-of-two table. put, get, containsKey and remove all hash the key with hash(), choose a
 * bucket by masking with indexFor, then scan that bucket's chain by identity or equals. addEntry
 * pushes each new node onto the chain head, and once the count reaches threshold, resize doubles
 * the table and rehash moves every node over. HashIterator walks the buckets in index order and
 * follows each chain, yielding either keys or values.
 */
package common;

public final class ChainedHashMap {

	private int size;

	private Node[] table;

	private int threshold;

	private int loadPercent;

	public ChainedHashMap() {
		this(16, 75);
	}

	public ChainedHashMap(int capacity) {
		this(capacity, 75);
	}

	public ChainedHashMap(int capacity, int loadPercent) {
		this.loadPercent = loadPercent;

		int actualCapacity = 1;

		// Rounds up to a power of two, so 20 becomes 32; the mask in indexFor relies on this.
		while (actualCapacity < capacity) {
			actualCapacity <<= 1;
		}

		// With the defaults this is 16 * 75 / 100 = 12.
		threshold = ((actualCapacity * loadPercent) / 100);
		table = new Node[actualCapacity];
	}

	private static int indexFor(int h, int length) {
		return (h & (length - 1));
	}

	public final class HashIterator {

		private boolean returnKeys;

		private Node nextNode;

		private Node lastNode;

		private int bucket;

		public HashIterator(boolean returnKeys) {
			this.returnKeys = returnKeys;

			if (size > 0) {
				Node[] t = table;

				// Leaves nextNode at the head of the first non-empty bucket, with bucket one past
				// that index.
				while ((bucket < t.length) && ((nextNode = t[bucket++]) == null)) {
					// skip empty buckets
				}
			}
		}

		public boolean hasNext() {
			return (nextNode != null);
		}

		public Object next() {
			Object result = returnKeys ? nextNode.key : nextNode.value;
			lastNode = nextNode;
			nextNode = nextNode.next;

			if (nextNode == null) {
				Node[] t = table;

				while ((bucket < t.length) && ((nextNode = t[bucket++]) == null)) {
					// skip empty buckets
				}
			}

			return result;
		}

	}

	private void addEntry(int hash, Object k, Object v, int i) {
		Node[] t = table;
		Node e = t[i];

		t[i] = new Node(hash, k, v, e);

		// Compares the count from before this insert, so with a threshold of 12 the 13th entry
		// doubles 16 buckets to 32.
		if (size++ >= threshold) {
			resize(2 * table.length);
		}
	}

	private void rehash(Node[] newTable) {
		final Node[] t = table;
		final int newCapacity = newTable.length;

		for (int j = 0; j < t.length; j++) {
			Node e = t[j];

			if (e != null) {
				t[j] = null;

				do {
					Node next = e.next;
					int i = indexFor(e.hash, newCapacity);
					// Pushes each node onto the head of its new bucket, which reverses the order
					// of nodes that stay together in one chain.
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	/**
	 * Folds high bits into the low ones, because indexFor keeps only the low bits of the hash.
	 */
	private static int hash(int h) {
		h ^= ((h >>> 20) ^ (h >>> 12));
		return (h ^ (h >>> 7) ^ (h >>> 4));
	}

	private Node findNode(Object key) {
		int hash = hash(key.hashCode());

		Node[] t = table;
		Node n = t[indexFor(hash, t.length)];

		while (n != null) {
			if (n.hash == hash && ((n.key == key) || key.equals(n.key))) {
				return n;
			}

			n = n.next;
		}

		return null;
	}

	private Node removeNode(Object key) {
		int hash = hash(key.hashCode());
		int i = indexFor(hash, table.length);
		Node prev = table[i];
		Node n = prev;

		while (n != null) {
			Node next = n.next;

			// prev equals n only at the chain head, in which case the table slot itself is
			// replaced.
			if (n.hash == hash && ((n.key == key) || key.equals(n.key))) {
				if (prev != n) {
					prev.next = next;
				} else {
					table[i] = next;
				}

				size--;

				break;
			}

			prev = n;
			n = next;
		}

		return n;
	}

	public int size() {
		return size;
	}

	public Object get(Object key) {
		Node node = findNode(key);
		// A stored null value and an absent key both return null; containsKey tells them apart.
		return ((node == null) ? null : node.value);
	}

	public Object put(Object key, Object value) {
		int hash = hash(key.hashCode());
		int i = indexFor(hash, table.length);

		for (Node e = table[i]; e != null; e = e.next) {
			if (((e.hash == hash) && ((e.key == key) || key.equals(e.key)))) {
				Object oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}

		addEntry(hash, key, value, i);

		return null;
	}

	/**
	 * capacity should be a power of two, because indexFor masks with capacity - 1; the threshold
	 * is recomputed from loadPercent.
	 */
	public void resize(int capacity) {
		Node[] newTable = new Node[capacity];
		rehash(newTable);
		table = newTable;
		threshold = ((capacity * loadPercent) / 100);
	}

	public void clear() {
		Node[] t = this.table;

		for (int i = 0; i < t.length; i++) {
			t[i] = null;
		}

		size = 0;
	}

	public boolean containsKey(Object key) {
		return (findNode(key) != null);
	}

	public HashIterator valueIterator() {
		return new HashIterator(false);
	}

	public Object remove(Object key) {
		Node node = removeNode(key);
		return ((node == null) ? null : node.value);
	}

	public HashIterator keyIterator() {
		return new HashIterator(true);
	}

	private final class Node {

		public final int hash;

		public final Object key;

		public Object value;

		public Node next;

		Node(int hash, Object key, Object value, Node next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		@Override
		public final boolean equals(Object o) {
			Node e = (Node) o;
			return ((this.key == e.key || key.equals(e.key)) &&
					((o == e.value) || o.equals(e.value)));
		}

	}

}
