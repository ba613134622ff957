package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.ObjectList;

import engine.EngineScriptsTest;
import engine.ScriptBridge;
import engine.detail.Variant;

import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string, date and geometry helpers that the script natives of the running scene call. */
@RunWith(RobolectricTestRunner.class)
public class SceneScriptTest {
    private final ScriptBridge scene = EngineScriptsTest.Host.boot().getCurrentState();

    private Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(scene, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String values(Object list) {
        return new Variant((ObjectList) list).toString();
    }

    /** Rows of numbers; a negative number stands for an empty value. */
    private static ObjectList rows(int[]... rows) {
        ObjectList list = new ObjectList();
        for (int[] row : rows) {
            ObjectList values = new ObjectList();
            for (int v : row) {
                values.add(v < 0 ? new Variant() : new Variant(v));
            }
            list.add(new Variant(values));
        }
        return list;
    }

    @Test
    public void splitReplaceDateTurnHitAndLineHelpers() throws Exception {
        // Split and replace take their separators as plain text, regex characters included.
        String star = (String) call(ScriptBridge.class, "escapeRegex", "*");
        assertArrayEquals(new String[] { "a", "b", "c" }, "a*b*c".split(star));
        assertArrayEquals(new String[] { "a", "b", "c" }, "a^b^c".split((String) call(ScriptBridge.class, "escapeRegex", "^")));
        assertEquals("a$.b$.", "a?b?".replaceAll((String) call(ScriptBridge.class, "escapeRegex", "?"),
                (String) call(ScriptBridge.class, "escapeRegex", "$.")));
        // Bit fields: 44 is 101100, its 3 bits from bit 2 are 011; writing 5 there gives 110100.
        assertEquals(3, call(ScriptBridge.class, "getBits", 44, 2, 7));
        assertEquals(52, call(ScriptBridge.class, "setBits", 44, 2, 7, 5));

        // The date fields of the last second an int holds, in the device's zone.
        ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(Integer.MAX_VALUE), ZoneId.systemDefault());
        assertEquals("[" + t.getYear() + "," + t.getMonthValue() + "," + t.getDayOfMonth() + "," + t.getHour() + ","
                + t.getMinute() + "," + t.getSecond() + "]", values(call(SceneScript.class, "getDateTime", Integer.MAX_VALUE)));

        // Turning from (0, 0) towards (10, 0) faces 90 degrees; radius 4 stops 4 short of it.
        assertEquals("[90,270,6,0]", values(call(SceneScript.class, "computeTurn", 0, 0, 10, 0, 4)));
        // 90 degrees in 1/256 degrees turns (10, 0) into (0, 10).
        assertEquals("[0,10]", values(call(SceneScript.class, "rotatePoint", 10, 0, 23040)));

        // Circles of diameter 20 (radius 10): a skipped row, one whose rim (10 away) misses, a hit.
        ObjectList circles = rows(new int[] { -1, 0, 20 }, new int[] { 10, 20, 20 }, new int[] { 12, 3, 20 });
        assertEquals(2, call(SceneScript.class, "findHit", 10, 10, circles));
        assertEquals(-1, call(SceneScript.class, "findHit", 100, 100, circles));

        // A line in 1/256 units from (0, 0) to (10, 10) crosses the segment (0, 10)-(10, 0), and
        // runs beside the parallel one.
        ObjectList crossing = rows(new int[] { 0, 10, 10, 0 });
        ObjectList parallel = rows(new int[] { 0, 1, 10, 11 });
        assertTrue((Boolean) call(SceneScript.class, "hitTestLine", 0f, 0f, 2560f, 2560f, crossing));
        assertFalse((Boolean) call(SceneScript.class, "hitTestLine", 0f, 0f, 2560f, 2560f, parallel));
    }

    @Test
    public void aTargetWithinOneStepIsReachedInOneStep() throws Exception {
        // (3, 0, 4) is 5 away, under one step of 10; a step count of 0 also takes one step.
        ObjectList motion = ((Variant) rows(new int[9]).get(0)).getArray();
        call(SceneScript.class, "setMotion3D", motion, 3f, 0f, 4f, 10);
        assertEquals("[0,0,0,3,0,4,36,0,1]", values(motion));
        motion = ((Variant) rows(new int[7]).get(0)).getArray();
        call(SceneScript.class, "setMotion2D", motion, 3f, 4f, 0);
        assertEquals("[0,0,3,4,36,0,1]", values(motion));
    }
}
