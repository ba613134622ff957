/*
 * Before each test, writes an L-shaped nav mesh into TableFiles as two binary files: a module that
 * names the mesh file, and the mesh file itself. It then loads the mesh with NavMesh.load. The
 * tests ask for paths and read their points back through NavMesh.writeVertices. They cover a path
 * bending at the inner corner, a goal off the mesh that stops at the nearest reachable point, and
 * a goal picked through a camera from a screen press.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaEGL20;

import common.ObjectList;

import engine.InputQueue;
import engine.TableFiles;
import engine.detail.Variant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavMeshTest {
    // An L of three 100 x 100 squares: x 0..200 at y 0..100, and x 100..200 at y 100..200.
    // Triangles run clockwise (x right, y up), the winding the funnel's sides assume.
    private static final float[][] VERTICES = {{0, 0}, {100, 0}, {200, 0}, {0, 100}, {100, 100},
            {200, 100}, {100, 200}, {200, 200}};
    private static final int[][] TRIANGLES = {{0, 4, 1}, {0, 3, 4}, {1, 5, 2}, {1, 4, 5}, {4, 7, 5},
            {4, 6, 7}};

    /** A module naming the mesh file, and the mesh file holding the nav mesh. */
    @Before
    public void writeMesh() throws Exception {
        TableFiles.init();
        ByteArrayOutputStream module = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(module);
        m.writeInt(120);
        m.writeBoolean(false);
        m.writeBoolean(true);
        // The mesh file is stored below under this same name, so loading the module can lead to
        // it.
        m.writeUTF("ground.mesh");
        m.writeShort(0);
        TableFiles.put("ground.mdl", module.toByteArray());

        ByteArrayOutputStream mesh = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mesh);
        d.writeInt(0x78);
        d.writeBoolean(true);
        d.writeShort(TRIANGLES.length);
        for (int[] t : TRIANGLES) {
            for (int i = 0; i < 3; i++) {
                d.writeFloat(VERTICES[t[i]][0]);
                d.writeFloat(VERTICES[t[i]][1]);
                d.writeFloat(50.0f);
                // The triangle across edge i and the index of that edge inside it.
                int neighbor = -1, edge = -1;
                // Edge i runs from t[i] to t[i + 1]. The neighbour is the triangle holding the
                // same two vertices in the opposite order, which the shared clockwise winding
                // ensures. An outer edge keeps -1 for both values.
                for (int u = 0; u < TRIANGLES.length; u++) {
                    for (int j = 0; j < 3; j++) {
                        if (TRIANGLES[u][j] == t[(i + 1) % 3] && TRIANGLES[u][(j + 1) % 3] == t[i]) {
                            neighbor = u;
                            edge = j;
                        }
                    }
                }
                d.writeShort(neighbor);
                d.writeByte(edge);
            }
            // Each triangle record ends with its centroid; for {0, 4, 1} that is (66.67, 33.33).
            d.writeFloat((VERTICES[t[0]][0] + VERTICES[t[1]][0] + VERTICES[t[2]][0]) / 3);
            d.writeFloat((VERTICES[t[0]][1] + VERTICES[t[1]][1] + VERTICES[t[2]][1]) / 3);
        }
        // One quadtree level whose four leaves share the cell of all triangles.
        d.writeShort(4);
        for (int i = 0; i < 4; i++) {
            d.writeShort(-1);
        }
        d.writeShort(TRIANGLES.length + 1);
        d.writeShort(TRIANGLES.length);
        for (int i = 0; i < TRIANGLES.length; i++) {
            d.writeShort(i);
        }
        d.writeFloat(100);
        d.writeFloat(100);
        d.writeFloat(100);
        d.writeFloat(100);
        TableFiles.put("ground.mesh", mesh.toByteArray());
        // Loading goes through the module name, not the mesh name.
        NavMesh.load("ground.mdl");
    }

    /**
     * Joins as integers the values writeVertices put into the list, taking as many as the count it
     * returns.
     */
    private static String points() {
        Variant out = new Variant(new ObjectList());
        int n = NavMesh.writeVertices(out);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(i > 0 ? "," : "").append(((Variant) out.getArray().get(i)).getInt());
        }
        return s.toString();
    }

    @Test
    public void findsAPathAroundTheCorner() {
        // (150, 150) lies in the upper square; (50, 150) lies in the gap beside it, above the left
        // square.
        assertTrue(NavMesh.hasTriangleAt(150, 150));
        assertFalse(NavMesh.hasTriangleAt(50, 150));
        // The goal comes first, then the start, the corner and the goal.
        NavMesh.requestPath(20, 80, 170, 190, 0);
        // The straight line from (20, 80) to (170, 190) would cross that gap, so the path bends at
        // (100, 100).
        assertEquals("170,190,20,80,100,100,170,190", points());
        NavMesh.requestPath(20, 80, 60, 40, 0);
        // Both ends lie in the left square, so no corner is added.
        assertEquals("60,40,20,80,60,40", points());
    }

    @Test
    public void anOffMeshGoalEndsAtTheClosestReachablePoint() {
        // The crossing of the top edge of the lower right square is closest to (50, 180).
        NavMesh.requestPath(20, 80, 50, 180, 0);
        assertEquals("50,180,20,80,108,100", points());
    }

    @Test
    public void picksTheGroundUnderTheCursorAndWalksThere() {
        AdaEGL20 egl = new AdaEGL20(800, 480);
        Camera camera = new Camera();
        camera.setLookAt(150, 300, 450, 150, 0, 150);
        camera.apply(egl);
        // The matrices the camera just applied are captured before the press that picks through
        // them.
        NavMesh.captureMatrices(egl);
        // The press is at the centre of the 800 x 480 surface, the point the camera looks toward.
        InputQueue.enqueue(400, 240, 1);
        InputQueue.consume();
        assertTrue(NavMesh.pickGround(20, 80, 0, true));
        String[] p = points().split(",");
        // Eight values: goal, start, corner and goal again, as in the path around the corner.
        assertEquals(8, p.length);
        for (int i : new int[] {0, 1, 6, 7}) {
            assertEquals(150, Integer.parseInt(p[i]), 1);
        }
        assertEquals("20,80,100,100", p[2] + "," + p[3] + "," + p[4] + "," + p[5]);
    }
}
