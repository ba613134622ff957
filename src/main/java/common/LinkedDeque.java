/*
 * A circular doubly linked list with a sentinel header node: header.next is the first element and
 * header.prev is the last, so an empty list links the header to itself. All insertion and removal
 * go through insertBefore and unlink, which keep size in step. nodeAt reaches an index by walking
 * from whichever end is closer.
 */
package common;

public final class LinkedDeque {

	private int size;

	private Node header;

	public LinkedDeque() {
		header = new Node(null, null, null);
		size = 0;
		header.prev = header;
		header.next = header;
	}

	private final class Node {

		Object value;

		Node next;

		Node prev;

		public Node(Object value, Node next, Node prev) {
			this.value = value;
			this.next = next;
			this.prev = prev;
		}

	}

	private Object unlink(Node n) {
		// Removing from an empty deque reaches the header, which throws NullPointerException.
		if (n == header) throw new NullPointerException();

		n.prev.next = n.next;
		n.next.prev = n.prev;
		size--;

		return n.value;
	}

	private void insertBefore(Object obj, Node n) {
		Node newNode = new Node(obj, n, n.prev);
		newNode.prev.next = newNode;
		newNode.next.prev = newNode;
		size++;
	}

	private Node nodeAt(int index) {
		// Example: with size 10, index 7 walks back three steps from the header, and index 2 walks
		// forward three steps.
		if (index >= size >> 1) {
			Node result = header;

			for (int i = size; i > index; i--) {
				result = result.prev;
			}

			return result;
		} else {
			Node result = header;

			for (int i = 0; i <= index; i++) {
				result = result.next;
			}

			return result;
		}
	}

	public int size() {
		return size;
	}

	public Object removeAt(int index) {
		return unlink(nodeAt(index));
	}

	public Object moveToFront(Object obj) {
		Node n = header;

		do {
			// Compares with n.value.equals(obj). A node that is already first stays in place, and
			// null is returned when nothing matches.
			n = n.next;
		} while ((n != header) && !n.value.equals(obj));

		if (n == header) {
			n = null;
		}

		if (n == null) {
			return null;
		} else if (n.prev != header) {
			// Unlink
			n.prev.next = n.next;
			n.next.prev = n.prev;

			// Reinsert
			n.next = header.next;
			n.next.prev = n;
			n.prev = header;
			header.next = n;
		}

		return n.value;
	}

	public Object get(int index) {
		return nodeAt(index).value;
	}

	public Object remove(Object obj) {
		Node n = header;

		do {
			n = n.next;
		} while ((n != header) && !n.value.equals(obj));

		return ((n == header) ? null : unlink(n));
	}

	public void clear() {
		Node p = header.next;

		while (p != header) {
			Node q = p.next;
			p.prev = null;
			p.next = null;
			p.value = null;
			p = q;
		}

		header.next = header.prev = header;
		size = 0;
	}

	public Object removeFirst() {
		return unlink(header.next);
	}

	public void addFirst(Object obj) {
		insertBefore(obj, header.next);
	}

	public Object removeLast() {
		return unlink(header.prev);
	}

	public void addLast(Object obj) {
		insertBefore(obj, header);
	}

}
