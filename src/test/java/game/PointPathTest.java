/*
 * Builds an item table of waypoint rows, each holding "x,y,z,group" and its linked rows, and loads
 * it as a PointPath. Paths come back as x, y, z triples, and a link to a missing row fails the
 * load with code 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.ObjectList;

import engine.EngineException;
import engine.ItemTable;
import engine.TableFiles;
import engine.detail.Variant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointPathTest {
    // Column 0 of each row: a label, "x,y,z,group" and the linked rows.
    private static final int[][] TYPES = {{0, 0, 0}};

    @Before
    public void setUp() {
        TableFiles.init();
        ItemTable.clearCache();
    }

    /**
     * Nodes come in pairs, one row each; every row points first at the label "p" stored after
     * them, then at its own pair of strings.
     */
    private static String waypoints(String... nodes) throws Exception {
        int[][][] rows = new int[nodes.length / 2][][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new int[][] {{nodes.length, r * 2, r * 2 + 1}};
        }
        String[] strings = new String[nodes.length + 1];
        System.arraycopy(nodes, 0, strings, 0, nodes.length);
        strings[nodes.length] = "p";
        String name = ItemTable.getTableName(nodes.length);
        TableFiles.put(name, TableFiles.table(100, strings, TYPES, rows));
        return name;
    }

    private static String values(Variant out, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(i > 0 ? "," : "").append(((Variant) out.getArray().get(i)).getInt());
        }
        return s.toString();
    }

    @Test
    public void findsAPathThroughTheLinkedPoints() throws Exception {
        // 1 -> 2 -> 4 is shorter than 1 -> 3 -> 4; 5 stands alone.
        PointPath path = new PointPath(waypoints(
                "0,0,0,1", "2,3",
                "100,0,0,1", "1,4",
                "0,0,300,2", "1,4",
                "100,0,100,2", "2,3",
                "500,0,500,3", "5"));
        Variant out = new Variant(new ObjectList());
        // 1 -> 2 -> 4 is 100 + 100 = 200 long against 300 + 223.6 via 3, so three points, nine
        // values, come back.
        assertEquals(9, path.findPath(1, 4, out));
        assertEquals("0,0,0,100,0,0,100,0,100", values(out, 9));
        // From 3, going via 4 costs 223.6 + 100 = 323.6 and going via 1 costs 300 + 100 = 400.
        assertEquals(9, path.findPath(3, 2, out));
        assertEquals("0,0,300,100,0,100,100,0,0", values(out, 9));
        assertEquals(0, path.findPath(4, 4, out));
        // Rows are numbered from 1: point 3 is the third row, with its group kept as the fourth
        // value.
        assertEquals("[0,0,300,2]", new Variant(path.getPoint(3)).toString());
    }

    @Test
    public void aLinkToAMissingPointFailsTheLoad() throws Exception {
        try {
            // Only two rows exist, so the link to row 3 points nowhere.
            new PointPath(waypoints("0,0,0,1", "2", "10,0,0,1", "3"));
            fail();
        } catch (EngineException expected) {
            assertEquals(4, expected.code);
        }
    }
}
