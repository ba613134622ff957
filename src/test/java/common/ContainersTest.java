/*
 * Exercises the common containers: ChainedHashMap through growth, replacement, removal and key
 * iteration, and ObjectList.mergeSort over a whole list and over a sub-range. It also covers
 * LinkedDeque.moveToFront, IntStack growing from capacity 1, and a Base64 round trip with a known
 * encoding.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContainersTest {

    @Test
    public void hashMapKeepsEveryEntryThroughGrowthAndRemoval() {
        // A capacity of 2 forces repeated growth while 200 keys go in. put returns null for a new
        // key and the old value when it replaces one.
        ChainedHashMap map = new ChainedHashMap(2);
        for (int i = 0; i < 200; i++) {
            assertNull(map.put("k" + i, i));
        }
        assertEquals(7, map.put("k7", 700));
        assertEquals(200, map.size());
        assertEquals(700, map.get("k7"));
        assertEquals(199, map.get("k199"));
        assertEquals(5, map.remove("k5"));
        // Removing a key that is already gone returns null and leaves the size at 199.
        assertNull(map.remove("k5"));
        assertFalse(map.containsKey("k5"));
        assertEquals(199, map.size());

        int count = 0;
        // The iterator must yield 199 keys, each still in the map, after growth and a removal.
        ChainedHashMap.HashIterator it = map.keyIterator();
        while (it.hasNext()) {
            assertTrue(map.containsKey(it.next()));
            count++;
        }
        assertEquals(199, count);
    }

    @Test
    public void mergeSortPutsTheSecondFirstWhenThePredicateHolds() {
        ObjectList list = new ObjectList();
        int[] values = {5, 3, 9, 1, 7, 3, 8, 2, 6};
        for (int v : values) {
            list.add(v);
        }
        // The predicate is true when a > b, which puts b first, so the list ends up ascending with
        // the duplicate 3s next to each other.
        list.mergeSort(0, list.size(), (a, b) -> (Integer) a > (Integer) b);
        int[] sorted = {1, 2, 3, 3, 5, 6, 7, 8, 9};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], list.get(i));
        }
        // A sub-range sorts alone: 2, 1 at its front stay as they are, 9, 8 at its end turn.
        list.set(0, 2);
        list.set(1, 1);
        list.set(7, 9);
        list.set(8, 8);
        // The end index is exclusive, so 7 to 9 sorts only indices 7 and 8, and the 2, 1 at the
        // front stay unsorted.
        list.mergeSort(7, 9, (a, b) -> (Integer) a > (Integer) b);
        int[] ranged = {2, 1, 3, 3, 5, 6, 7, 8, 9};
        for (int i = 0; i < ranged.length; i++) {
            assertEquals(ranged[i], list.get(i));
        }
    }

    @Test
    public void aDefaultHashMapKeepsGrowingWithItsKeys() throws Exception {
        ChainedHashMap map = new ChainedHashMap();
        for (int i = 0; i < 100; i++) {
            map.put("k" + i, i);
        }
        // 16 buckets double past 12, 24, 48 and 96 keys.
        java.lang.reflect.Field table = ChainedHashMap.class.getDeclaredField("table");
        // The bucket array is private, so reflection is used to read its length.
        table.setAccessible(true);
        assertEquals(256, ((Object[]) table.get(map)).length);
    }

    @Test
    public void dequeMovesAFoundValueToTheFront() {
        LinkedDeque deque = new LinkedDeque();
        deque.addLast("a");
        deque.addLast("b");
        deque.addLast("c");
        // moveToFront returns the value it found, or null when the value is absent. The order
        // becomes c, a, b, so removeLast then gives b.
        assertEquals("c", deque.moveToFront("c"));
        assertNull(deque.moveToFront("x"));
        assertEquals("c", deque.get(0));
        assertEquals("b", deque.removeLast());
        assertEquals(2, deque.size());
    }

    @Test
    public void intStackPopsInReverseOrder() {
        // Starting at capacity 1 makes the stack grow on every push past the first.
        IntStack stack = new IntStack(1);
        for (int i = 0; i < 10; i++) {
            stack.push(i);
        }
        assertEquals(9, stack.peek());
        assertEquals(9, stack.pop());
        assertEquals(8, stack.pop());
        assertEquals(8, stack.size());
    }

    @Test
    public void base64RoundTrips() {
        byte[] data = "any carnal pleasure.".getBytes();
        String text = Base64.encode(data, false);
        assertEquals("YW55IGNhcm5hbCBwbGVhc3VyZS4=", text);
        assertEquals(new String(data), new String(Base64.decode(text)));
    }
}
