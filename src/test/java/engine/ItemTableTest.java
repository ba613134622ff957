/*
 * Writes a small item table file before each test, then checks that ItemTable counts rows, loads
 * whole rows or chosen columns, and raises EngineException codes on bad input. writeTable clears
 * the cache, so each test reads the freshly written file and not rows kept from an earlier test.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.ObjectList;

import engine.detail.Variant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemTableTest {
    // Column 0 is a name, column 1 an int32 and an int16, column 2 a repeated int8.
    private static final String[] STRINGS = {"sword", "shield"};
    /**
     * Each inner array lists the types of one column, and the row data below must match that
     * shape.
     */
    private static final int[][] TYPES = {{0}, {1, 2}, {3}};
    private static final String NAME = ItemTable.getTableName(7);

    @Before
    public void writeTable() throws Exception {
        TableFiles.init();
        ItemTable.clearCache();
        // Version 100 is accepted, while rejectsAnotherVersion writes 101 and gets code 1. Name
        // cells index STRINGS, so 0 reads back as sword and 1 as shield.
        TableFiles.put(NAME, TableFiles.table(100, STRINGS, TYPES, new int[][][] {
                {{0}, {100000, -5}, {1, -2, 3}},
                {{1}, {7, 8}, {}}}));
    }

    /**
     * Wraps each column index in a Variant, as loadItemInto takes them.
     */
    private static ObjectList columns(int... indices) {
        ObjectList list = new ObjectList();
        for (int i : indices) {
            list.add(new Variant(i));
        }
        return list;
    }

    @Test
    public void answersRowAndColumnQueries() {
        assertEquals("0007.te", NAME);
        assertEquals(2, ItemTable.countRows(NAME));
        // Rows count from 1: row 1 is the sword row and row 2 the shield row.
        assertEquals("[[sword],[100000,-5],[1,-2,3]]", ItemTable.loadItem(NAME, 1, false).toString());
        assertEquals("[[shield],[7,8],[]]", ItemTable.loadItem(NAME, 2, true).toString());
        assertEquals("[[sword],[1,-2,3]]", ItemTable.loadItemInto(NAME, 1, columns(0, 2), false).toString());
        assertEquals("[[7,8]]", ItemTable.loadItemInto(NAME, 2, columns(1), true).toString());
    }

    @Test
    public void aFailedQueryLeavesLaterQueriesRight() {
        try {
            // Column 5 lies past the three columns, giving code 2; the shield row must still load
            // whole afterwards.
            ItemTable.loadItemInto(NAME, 1, columns(0, 5), true);
            fail();
        } catch (EngineException expected) {
            assertEquals(2, expected.code);
        }
        assertEquals("[[shield],[7,8],[]]", ItemTable.loadItem(NAME, 2, true).toString());
    }

    @Test
    public void rejectsAnotherVersion() throws Exception {
        TableFiles.put("0008.te", TableFiles.table(101, STRINGS, TYPES, new int[][][] {{{0}, {1, 2}, {}}}));
        try {
            ItemTable.countRows("0008.te");
            fail();
        } catch (EngineException expected) {
            assertEquals(1, expected.code);
        }
    }
}
