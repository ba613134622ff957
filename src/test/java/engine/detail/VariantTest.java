/*
 * Tests Variant, the script value: hashing as a ChainedHashMap key by value, binary and unary
 * operators chosen by opcode, truth rules for conditions, array growth, insertion and removal with
 * struct field lookup, and reference chains. Script errors are matched by EngineException code
 * through assertThrowsCode.
 */
package engine.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.ChainedHashMap;
import common.ObjectList;

import engine.EngineException;

import org.junit.Test;

public class VariantTest {

    /**
     * Works on new Variant(left), because applyBinary changes its receiver. The repeated uses of
     * seven below show the operand keeps its value.
     */
    private static Variant binary(Variant left, int opcode, Variant right) {
        Variant v = new Variant(left);
        v.applyBinary(right, opcode);
        return v;
    }

    /**
     * Passes only when r throws EngineException with this code. fail's AssertionError and any
     * other exception propagate and fail the test.
     */
    private static void assertThrowsCode(int code, Runnable r) {
        try {
            r.run();
            fail("no EngineException");
        } catch (EngineException e) {
            assertEquals(code, e.code);
        }
    }

    /** The script value tables: keys are compared by value, and a number is not its boolean. */
    @Test
    public void valuesAreKeptInAHashMapByValue() {
        // The int 1 and the boolean true stay separate keys, and a null Variant works as a key as
        // well.
        ChainedHashMap table = new ChainedHashMap(4);
        table.put(new Variant(1), new Variant("one"));
        table.put(new Variant(true), new Variant("yes"));
        table.put(new Variant("k"), new Variant(7));
        table.put(new Variant(), new Variant("null"));

        assertEquals("one", ((Variant) table.get(new Variant(1))).getString());
        assertEquals("yes", ((Variant) table.get(new Variant(true))).getString());
        assertEquals(7, ((Variant) table.get(new Variant("k"))).getInt());
        assertEquals("null", ((Variant) table.get(new Variant())).getString());
        assertEquals(4, table.size());

        // Putting an equal key replaces its value without adding an entry; removing "k" brings the
        // count to 3.
        table.put(new Variant(1), new Variant("uno"));
        table.remove(new Variant("k"));
        assertEquals(3, table.size());
        assertEquals("uno", ((Variant) table.get(new Variant(1))).getString());
        assertNull(table.get(new Variant("k")));

        int keys = 0;
        for (ChainedHashMap.HashIterator it = table.keyIterator(); it.hasNext(); keys++) {
            assertTrue(it.next() instanceof Variant);
        }
        assertEquals(3, keys);
    }

    @Test
    public void binaryOperatorsFollowTheScriptRules() {
        Variant seven = new Variant(7);
        Variant two = new Variant(2);
        // Opcodes are ScriptAssembler.MNEMONICS positions: 11 add gives 7 + 2 = 9, 16 mod gives 1,
        // 17 bor gives 7 | 2 = 7, 19 shl gives 7 << 2 = 28, and 20 shr gives 1.
        assertEquals(9, binary(seven, 11, two).getInt());
        assertEquals(5, binary(seven, 12, two).getInt());
        assertEquals(14, binary(seven, 13, two).getInt());
        assertEquals(3, binary(seven, 14, two).getInt());
        assertEquals(1, binary(seven, 16, two).getInt());
        assertEquals(7, binary(seven, 17, two).getInt());
        assertEquals(2, binary(seven, 18, two).getInt());
        assertEquals(28, binary(seven, 19, two).getInt());
        assertEquals(1, binary(seven, 20, two).getInt());
        assertTrue(binary(seven, 2, two).isTrue());
        assertFalse(binary(seven, 3, two).isTrue());
        assertFalse(binary(seven, 5, two).isTrue());
        assertTrue(binary(seven, 6, seven).isTrue());
        assertTrue(binary(new Variant(true), 8, new Variant(false)).isTrue());
        assertFalse(binary(new Variant(true), 9, new Variant(false)).isTrue());

        // equality never crosses types
        assertFalse(binary(new Variant(1), 4, new Variant("1")).isTrue());
        // ne (7) of the int 1 and the boolean true is true, because the types differ.
        assertTrue(binary(new Variant(1), 7, new Variant(true)).isTrue());
        assertTrue(binary(new Variant("a"), 4, new Variant("a")).isTrue());
        assertTrue(binary(new Variant(), 4, new Variant()).isTrue());

        // a null left side adopts the right operand; a null right side leaves the left alone
        assertEquals(5, binary(new Variant(), 11, new Variant(5)).getInt());
        assertFalse(binary(new Variant(), 2, new Variant(5)).isTrue());
        assertEquals(5, binary(new Variant(5), 13, new Variant()).getInt());
        assertFalse(binary(new Variant(5), 9, new Variant()).isTrue());

        // + joins the text of any other pair
        assertEquals("1a", binary(new Variant(1), 11, new Variant("a")).getString());
        assertEquals("true1", binary(new Variant(true), 11, new Variant(1)).getString());

        // Subtraction with a string throws code 3, whereas + would join the text. Integer division
        // by zero surfaces as Java's ArithmeticException, not an EngineException.
        assertThrowsCode(3, () -> binary(new Variant("a"), 12, new Variant(1)));
        try {
            binary(seven, 14, new Variant(0));
            fail("division by zero");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void unaryOperatorsAndConditions() {
        // not (10) flips a boolean and turns null into true; not on a number and neg (15) on a
        // string throw code 3.
        Variant v = new Variant(true);
        v.applyUnary(10);
        assertFalse(v.isTrue());
        v = new Variant();
        v.applyUnary(10);
        assertTrue(v.isTrue());
        v = new Variant(4);
        v.applyUnary(15);
        assertEquals(-4, v.getInt());
        Variant number = new Variant(4);
        assertThrowsCode(3, () -> number.applyUnary(10));
        Variant text = new Variant("x");
        assertThrowsCode(3, () -> text.applyUnary(15));

        // a condition must be a boolean; null counts as false
        assertFalse(new Variant().isTrue());
        assertThrowsCode(2, () -> new Variant(1).isTrue());
        // the lenient native-argument form never throws
        assertFalse(new Variant(1).getBoolean());
        assertTrue(new Variant(true).getBoolean());
    }

    @Test
    public void arraysGrowInsertRemoveAndResolve() {
        Variant array = new Variant();
        // The array keeps its own value: setting held to 99 afterwards leaves the element at 1.
        Variant held = new Variant(1);
        array.append(held);
        held.setNumber(99);
        assertEquals(1, ((Variant) array.getArray().get(0)).getInt());

        // setAt past the end pads with null elements (type 0) up to size 4. setAt on an existing
        // index writes into the element object itself, so the element fetched earlier reads 5.
        Variant element = (Variant) array.getArray().get(0);
        array.setAt(new Variant(3), new Variant("d"));
        assertEquals(4, array.size());
        assertEquals(0, ((Variant) array.getArray().get(1)).getType());
        array.setAt(new Variant(0), new Variant(5));
        assertEquals(5, element.getInt());

        // putAt inserts at index 1 and shifts later elements. getAt returns the element and also
        // removes it, as the following toString shows.
        array.putAt(new Variant(1), new Variant("b"));
        assertEquals("[5,b,jsnull,jsnull,d]", array.toString());
        assertEquals("b", array.getAt(new Variant(1)).getString());
        assertEquals("[5,jsnull,jsnull,d]", array.toString());

        ObjectList structs = new ObjectList();
        // An int key returns the element, or null when out of range or when the receiver is not an
        // array. A string key on a plain array throws code 4.
        structs.add(new NameIndex("Point", "x, y, z"));
        assertEquals("d", array.resolve(new Variant(3), structs).getString());
        assertNull(array.resolve(new Variant(4), structs));
        assertNull(array.resolve(new Variant(-1), structs));
        assertNull(new Variant(1).resolve(new Variant(0), structs));
        assertThrowsCode(4, () -> array.resolve(new Variant("y"), structs));

        // Once the array is a Point, field names resolve by position: x is element 0 (5) and z
        // element 2 (null). An unknown field w throws code 4.
        array.initArray(structs.indexOf("Point"));
        assertEquals(5, array.resolve(new Variant("x"), structs).getInt());
        assertEquals(0, array.resolve(new Variant("z"), structs).getType());
        assertThrowsCode(4, () -> array.resolve(new Variant("w"), structs));
    }

    @Test
    public void referencesPointStraightAtTheirTarget() {
        // A reference set to another reference points at the final target, so resolve gives target
        // in one step; a non-reference resolves to itself.
        Variant target = new Variant(1);
        Variant ref = new Variant();
        ref.setRef(target);
        Variant refToRef = new Variant();
        refToRef.setRef(ref);
        assertSame(target, refToRef.resolve());
        assertSame(target, target.resolve());

        // Adding through the resolved reference turns target into an array, type 5. Making target
        // refer to a reference back to itself throws code 4.
        refToRef.resolve().getArray().add(new Variant(2));
        assertEquals(5, target.getType());
        Variant back = new Variant();
        back.setRef(target);
        assertThrowsCode(4, () -> target.setRef(back));
    }
}
