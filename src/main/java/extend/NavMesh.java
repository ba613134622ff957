/*
 * Loads a triangle navigation mesh with a quadtree index and plans walking paths over it. A static
 * current mesh, chosen by load, serves the static requestPath and pickGround calls. pickGround
 * casts a ray from the screen onto the y=0 plane, using matrices stored earlier by
 * captureMatrices. tracePath finds the start and goal triangles through findTriangle, searchPath
 * runs a best-first search with per-triangle state, and buildPath plus funnel turn the parent
 * chain into corner points. Temporary points come from a 256-entry static vector pool that each
 * request resets, and results collect in a shared list that writeVertices copies out as integer
 * pairs.
 */
package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import ext.Matrix;
import ext.Ray;
import ext.Vector2;
import ext.Vector3;

import java.io.DataInputStream;
import java.io.IOException;

public class NavMesh {

    /**
     * Five (dx, dy) probe offsets in units of r: the point itself, then left, right, down and up.
     */
    private static final int[] neighborOffsets = new int[]{0, 0, -1, 0, 1, 0, 0, -1, 0, 1};
    private static Vector3 planeNormal = new Vector3();
    private static Vector3 tmpPoint = new Vector3();
    /**
     * nextVector hands out these vectors in order, and only requestPath and pickGround reset
     * poolIndex. One request must take fewer than 256, or the index runs past the array. Points
     * left in sharedPoints are pool entries and stay valid only until the next reset.
     */
    private static Vector2[] vectorPool;
    private static int poolIndex;
    /**
     * Points from the last request: the destination or hit first, then any path points.
     */
    private static common.ObjectList sharedPoints;
    private static String loadedPath;
    private static NavMesh current;
    private static Ray pickRay;
    private static Matrix projection;
    private static Matrix modelView;
    private static int[] viewport;

    static {
        vectorPool = new Vector2[0x100];
        for (int i = 0; i < vectorPool.length; ++i) {
            vectorPool[i] = new Vector2();
        }
        NavMesh.poolIndex = 0;
        NavMesh.sharedPoints = new common.ObjectList();
        NavMesh.pickRay = new Ray();
        NavMesh.projection = new Matrix();
        NavMesh.modelView = new Matrix();
        NavMesh.viewport = new int[4];
    }

    private common.ObjectList corridor;
    private common.ObjectList openSet;
    private int memorySize;
    /**
     * Incremented for each search, so a triangle whose stamp differs counts as unvisited and
     * per-triangle state never needs clearing.
     */
    private int searchStamp;
    private NavTriangle[] triangles;
    /**
     * Quadtree slots, four per node in quadrant order; findLeaf decodes them.
     */
    private short[] nodes;
    /**
     * Leaf cell lists, each a count followed by that many triangle indices.
     */
    private short[] cellTriangles;
    private float centerX;
    private float centerY;
    /**
     * Root cell center and half-extent; a child is centered half a size away and gets half the
     * size.
     */
    private float sizeX;
    private float sizeY;

    /**
     * Reads in order: a short triangle count and the triangles, a short node count and the node
     * shorts, a short cell-list length and its shorts, then four floats for the root center and
     * size. memorySize is an estimate of 80 bytes per triangle and 2 per short.
     */
    public NavMesh(DataInputStream source) throws IOException {
        this.corridor = new common.ObjectList();
        this.openSet = new common.ObjectList();
        this.searchStamp = 0;
        //<editor-fold defaultstate="collapsed" desc="triangleCount">
        int triangleCount = source.readShort();
        this.triangles = new NavTriangle[triangleCount];
        for (int i = 0; i < triangles.length; ++i) {
            this.triangles[i] = new NavTriangle(source);
        }
        this.memorySize += triangleCount * 80;
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="nodeCount">
        int nodeCount = source.readShort();
        this.nodes = new short[nodeCount];
        for (int i = 0; i < nodes.length; ++i) {
            this.nodes[i] = source.readShort();
        }
        this.memorySize += nodeCount * 2;
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="cellCount">
        int cellCount = source.readShort();
        this.cellTriangles = new short[cellCount];
        for (int i = 0; i < cellTriangles.length; ++i) {
            this.cellTriangles[i] = source.readShort();
        }
        this.memorySize += cellCount * 2;
        //</editor-fold>
        this.centerX = source.readFloat();
        this.centerY = source.readFloat();
        this.sizeX = source.readFloat();
        this.sizeY = source.readFloat();
    }

    private float cross(Vector2 from, Vector2 to, Vector2 point) {
        // Twice the signed area of the triangle (point, from, to). Its sign tells which side of
        // the line from-to the point lies on, and it is zero when they are collinear.
        return (from.x - point.x) * (to.y - point.y) - (from.y - point.y) * (to.x - point.x);
    }

    // Descends the quadtree to the leaf cell that contains the point.
    private int findLeaf(int index, float px, float py, float cx, float cy, float sx, float sy) {
        // Bit 1 is set when x is at or right of center and bit 2 when y is at or above it.
        // Example: center (0,0), point (30,-10) gives quadrant 1, so the child is searched at
        // center (sx/2, -sy/2).
        int quadrant = (py >= cy ? 2 : 0) + (px >= cx ? 1 : 0);
        short n = this.nodes[index + quadrant];
        float hsx = sx / 2.0f;
        float hsy = sy / 2.0f;
        // A negative slot is a leaf whose cellTriangles offset is stored as -(offset+1): -1 means
        // offset 0 and -5 means offset 4.
        if (n < 0) {
            return (-n) - 1;
        }
        if (n > 0) {
            if (quadrant == 0) {
                return this.findLeaf(n, px, py, cx - hsx, cy - hsy, hsx, hsy);
            }
            if (quadrant == 1) {
                return this.findLeaf(n, px, py, cx + hsx, cy - hsy, hsx, hsy);
            }
            if (quadrant == 2) {
                return this.findLeaf(n, px, py, cx - hsx, cy + hsy, hsx, hsy);
            }
            if (quadrant == 3) {
                return this.findLeaf(n, px, py, cx + hsx, cy + hsy, hsx, hsy);
            }
        }
        // A zero slot marks an empty quadrant, which findTriangle reports as no triangle.
        return -1;
    }

    public static int writeVertices(engine.detail.Variant dst) {
        common.ObjectList array = dst.getArray();
        int count = NavMesh.sharedPoints.size();
        for (int off = 0, i = 0; i < count; ++i) {
            Vector2 v = (Vector2) sharedPoints.get(i);
            // Coordinates are truncated to int. Elements past count*2 keep their old values, so
            // callers must go by the returned length.
            ensureElement(array, off++).setNumber((int) v.x);
            ensureElement(array, off++).setNumber((int) v.y);
        }
        return count * 2;
    }

    private static engine.detail.Variant ensureElement(common.ObjectList list, int offset) {
        while (list.size() < offset + 1) {
            list.add(new engine.detail.Variant());
        }
        return (engine.detail.Variant) list.get(offset);
    }

    private static Vector2 intersectGround(Ray pickRay, float pointX, float pointY, float pointZ) {
        float dirDot = NavMesh.planeNormal.set(0.0f, 1.0f, 0.0f).dot(pickRay.direction);
        // A ray nearly parallel to the horizontal plane has no usable hit.
        if (Math.abs(dirDot) < Ray.FLT_EPSILON) {
            return null;
        }
        // Distance along the ray to the horizontal plane through the given point; a negative value
        // means the plane lies behind the ray origin.
        float dist = (NavMesh.planeNormal.dot(NavMesh.tmpPoint.set(pointX, pointY, pointZ)) - NavMesh.planeNormal.dot(pickRay.origin)) / dirDot;
        if (dist < 0.0f) {
            return null;
        }
        // planeNormal is reused as scratch for the hit point and is set again at the top of each
        // call. The result keeps x and z, which map the ground onto the mesh's 2D plane.
        NavMesh.planeNormal.set(pickRay.direction).mult(dist).add(pickRay.origin);
        return nextVector().set(NavMesh.planeNormal.x, NavMesh.planeNormal.z);
    }

    private NavTriangle popCheapest(common.ObjectList list) {
        // Linear scan for the lowest totalCost, so the list must not be empty. The winner is
        // swapped with the last entry and popped, so the open-set order is not kept.
        int count = list.size(), best = -1;
        float bestPriority = Float.MAX_VALUE;
        for (int i = 0; i < count; ++i) {
            float priority = ((NavTriangle) list.get(i)).totalCost;
            if (priority < bestPriority) {
                bestPriority = priority;
                best = i;
            }
        }
        NavTriangle cheapest = (NavTriangle) list.get(best);
        if (best < --count) {
            list.set(best, list.peekLast());
        }
        list.pop();
        return cheapest;
    }

    public static void requestPath(float x0, float y0, float x1, float y1, float r) {
        NavMesh.sharedPoints.clear();
        // Resetting the pool means vectors from the previous request must no longer be in use.
        NavMesh.poolIndex = 0;
        NavMesh.sharedPoints.add(nextVector().set(x1, y1));
        // current must already have been set by load.
        current.tracePath(x0, y0, x1, y1, r, NavMesh.sharedPoints);
    }

    public static void captureMatrices(AdaEGL20 gl) {
        // This must run before pickGround so the pick ray uses the current matrices.
        gl.glGetIntegerv(GLES20.GL_VIEWPORT, NavMesh.viewport, 0);
        NavMesh.projection.fromMatrix(gl.getProjectionMatrix());
        NavMesh.modelView.fromMatrix(gl.getViewModelMatrix());
    }

    // Pulls a straight path through the portals of the triangle corridor.
    private void funnel(Vector2 start, Vector2 end, common.ObjectList out) {
        // apex is a copy, so moving the corner never changes start.
        Vector2 apex = nextVector().set(start);
        Vector2 left = null, right = null, edgeL, edgeR;
        boolean expectApex = true;
        int ai = 0, li = 0, ri = 0;
        // The corridor runs from the goal at index 0 to the start at the end. The start triangle
        // has no entry portal, so the walk begins at size-2. Each portal is a triangle's entry
        // edge, taken as vertices entryEdge and entryEdge+1, and index 0 uses the end point for
        // both sides.
        for (int i = this.corridor.size() - 2; i >= 0; --i) {
            NavTriangle triangle = (NavTriangle) this.corridor.get(i);
            if (i > 0) {
                edgeL = triangle.vertices[triangle.entryEdge];
                edgeR = triangle.vertices[(triangle.entryEdge + 1) % 3];
            } else {
                edgeR = end;
                edgeL = end;
            }
            if (!expectApex) {
                // The new right side crossed the left boundary, so left becomes a corner. i is set
                // to li and then decremented by the loop, so the scan resumes at the portal after
                // that corner.
                if (this.cross(apex, left, edgeR) < 0.0f) {
                    apex.set(left);
                    i = li;
                    expectApex = true;
                } else if (this.cross(apex, right, edgeL) > 0.0f) {
                    apex.set(right);
                    i = ri;
                    expectApex = true;
                } else {
                    // Each side narrows only when the new vertex differs from the current one and
                    // does not widen the funnel.
                    if ((left.x != edgeL.x || left.y != edgeL.y) && this.cross(apex, left, edgeL) >= 0.0f) {
                        left = edgeL;
                        li = i;
                    }
                    if ((right.x != edgeR.x || right.y != edgeR.y) && this.cross(apex, right, edgeR) <= 0.0f) {
                        right = edgeR;
                        ri = i;
                    }
                }
            } else if ((apex.x != edgeL.x || apex.y != edgeL.y) && (apex.x != edgeR.x || apex.y != edgeR.y)) {
                expectApex = false;
                out.add(nextVector().set(apex));
                ai = i;
                ri = ai;
                li = ri;
                right = edgeR;
                left = edgeL;
            }
        }
        out.add(nextVector().set(end));
    }

    private void buildPath(NavTriangle triangle, boolean inclusive) {
        this.corridor.clear();
        // The goal triangle goes in twice. funnel uses index 0 for the end point, so the goal's
        // real entry portal is still read at index 1.
        if (inclusive) {
            this.corridor.add(triangle);
        }
        do {
            this.corridor.add(triangle);
        } while ((triangle = triangle.parent) != null);
    }

    public static void load(String path) {
        // Loading the path that is already loaded does nothing.
        if (path.equals(NavMesh.loadedPath)) {
            return;
        }
        engine.detail.Mesh mesh = new engine.detail.Mesh(engine.Module.load(path).getMeshName());
        if (NavMesh.current != null) {
            // The old mesh's memory estimate is released before the new one is charged.
            engine.MemoryManager.free(NavMesh.current.getMemorySize());
        }
        NavMesh.current = mesh.getSkeleton();
        engine.MemoryManager.allocate(NavMesh.current.getMemorySize());
        NavMesh.loadedPath = path;
    }

    public static boolean hasTriangleAt(float x, float y) {
        // Needs a mesh already set by load.
        return NavMesh.current.findTriangle(x, y) >= 0;
    }

    public static boolean pickGround(float x, float y, float r, boolean goTo) {
        // The ray comes from the current input position; x and y are the walker's start on the
        // mesh, not screen coordinates.
        NavMesh.pickRay.fromScreen(NavMesh.projection, NavMesh.modelView, NavMesh.viewport, engine.InputQueue.getCurrentX(), engine.InputQueue.getCurrentY());
        NavMesh.poolIndex = 0;
        Vector2 hit = NavMesh.intersectGround(NavMesh.pickRay, 0.0f, 0.0f, 0.0f);
        // A miss leaves the previous sharedPoints in place even though the pool has been reset.
        if (hit == null) {
            return false;
        }
        NavMesh.sharedPoints.clear();
        NavMesh.sharedPoints.add(hit);
        if (goTo) {
            NavMesh.current.tracePath(x, y, hit.x, hit.y, r, NavMesh.sharedPoints);
        }
        return true;
    }

    private static Vector2 nextVector() {
        return NavMesh.vectorPool[NavMesh.poolIndex++];
    }

    public int getMemorySize() {
        return this.memorySize;
    }

    public void tracePath(float x0, float y0, float x1, float y1, float r, common.ObjectList out) {
        int start = -1;
        // Takes the first probe offset that lands inside a triangle.
        for (int ni = 0; ni < neighborOffsets.length; ni += 2) {
            start = this.findTriangle(neighborOffsets[ni + 0] * r + x0, neighborOffsets[ni + 1] * r + y0);
            if (start >= 0) {
                break;
            }
        }
        // No probe lands on the mesh, so out is left unchanged.
        if (start < 0) {
            return;
        }
        int target = this.findTriangle(x1, y1);
        Vector2 startPoint = nextVector().set(x0, y0);
        Vector2 endPoint = nextVector().set(x1, y1);
        // The search still starts from (x0, y0) even when the triangle came from an offset probe.
        // A goal outside the mesh is passed as a null target.
        this.searchPath(this.triangles[start], startPoint, (target < 0) ? null : this.triangles[target], endPoint, r, out);
    }

    public void searchPath(NavTriangle from, Vector2 start, NavTriangle to, Vector2 goal, float r, common.ObjectList out) {
        NavTriangle bestTriangle = from;
        // Start and goal in the same triangle need no search: the path is the two points.
        if (from == to) {
            out.add(nextVector().set(start));
            out.add(nextVector().set(goal));
            return;
        }
        this.openSet.clear();
        // A new stamp starts a fresh search without resetting any other triangle.
        from.stamp = ++this.searchStamp;
        NavTriangle current = null;
        from.parent = null;
        from.entryEdge = -1;
        from.inOpen = true;
        from.totalCost = 0.0f;
        from.costSoFar = 0.0f;
        this.openSet.add(from);
        // Without any crossing, the funnel ends at the start point.
        Vector2 bestOffPoint = nextVector().set(start);
        Vector2 off = nextVector();
        float bestOff = Float.MAX_VALUE;
        boolean reached = false;
        int missed = 0;
        while (true) {
            if (this.openSet.size() <= 0 || reached) {
                // An off-mesh goal keeps the triangle that owns the closest crossing.
                bestTriangle = reached ? current : bestTriangle;
                break;
            }
            current = this.popCheapest(this.openSet);
            current.inOpen = false;
            // For an off-mesh goal, each popped triangle finds where the line from its center
            // toward the goal crosses one of its edges, and the closest crossing so far is kept.
            if (to == null && current.findEdgeHit(goal.x, goal.y, off)) {
                float offDistance = off.distance(goal);
                if (offDistance > bestOff) {
                    // missed is checked before it is incremented and is never reset, so the fifth
                    // crossing farther than the best one ends the search.
                    if (missed++ > 3) {
                        break;
                    }
                } else {
                    bestOffPoint.set(off);
                    bestTriangle = current;
                    bestOff = offDistance;
                }
            }
            for (int e = 0; e < current.neighbors.length; ++e) {
                // A negative neighbor index means no triangle across that edge.
                if (current.neighbors[e] < 0) {
                    continue;
                }
                NavTriangle neighbor = this.triangles[current.neighbors[e]];
                // The target ends the search as soon as it is seen as a neighbor, not when it is
                // popped, so it keeps the first route found to it.
                if (neighbor == to) {
                    neighbor.parent = current;
                    // edgeFlags holds the matching edge index on the neighbor's side, which funnel
                    // later reads as that triangle's portal.
                    neighbor.entryEdge = current.edgeFlags[e];
                    current = neighbor;
                    reached = true;
                    break;
                }
                // Triangles already popped in this search are skipped.
                if (neighbor.stamp != this.searchStamp || neighbor.inOpen) {
                    // ecost is the cost so far through current plus the cost of crossing current
                    // from its entry edge to edge e.
                    float ecost = current.getEdgeCost(e);
                    if (neighbor.stamp != this.searchStamp) {
                        neighbor.stamp = this.searchStamp;
                        neighbor.parent = current;
                        neighbor.entryEdge = current.edgeFlags[e];
                        neighbor.inOpen = true;
                        // The heuristic is the straight-line distance from the center to the goal,
                        // computed once when the triangle is first seen.
                        neighbor.heuristic = neighbor.center.distance(goal);
                        neighbor.totalCost = neighbor.heuristic + ecost;
                        neighbor.costSoFar = ecost;
                        this.openSet.add(neighbor);
                    } else if (neighbor.inOpen && neighbor.costSoFar > ecost) {
                        neighbor.parent = current;
                        neighbor.entryEdge = current.edgeFlags[e];
                        neighbor.totalCost = neighbor.heuristic + ecost;
                        neighbor.costSoFar = ecost;
                    }
                }
            }
        }
        if (to == null) {
            // Overwrites the caller's goal with the closest crossing, so the path ends at the mesh
            // edge.
            goal.set(bestOffPoint);
        } else if (!reached) {
            // The target could not be reached: out is cut down to its first two entries and no
            // path is added.
            while (out.size() > 2) {
                out.pop();
            }
            return;
        }
        this.buildPath(bestTriangle, true);
        this.funnel(start, goal, out);
    }

    public int findTriangle(float x, float y) {
        int offset = this.findLeaf(0, x, y, this.centerX, this.centerY, this.sizeX, this.sizeY);
        if (offset < 0) {
            return -1;
        }
        // First entry of a cell list is its triangle count; the indices follow.
        int count = this.cellTriangles[offset];
        for (int i = 0; i < count; ++i) {
            int index = this.cellTriangles[++offset];
            if (this.triangles[index].containsPoint(x, y)) {
                return index;
            }
        }
        return -1;
    }

    private static class NavTriangle {

        /**
         * Maps the sum of two different edge indices to a cost slot: edges 0 and 1 (sum 1) use
         * slot 0, edges 0 and 2 (sum 2) slot 2, edges 1 and 2 (sum 3) slot 1.
         */
        public static final int[] edgeNext = new int[]{0, 0, 1 + 1, 0 + 1};
        /**
         * Shared by every triangle, so each containsPoint call overwrites them.
         */
        private static Vector2[] scratch = new Vector2[3];

        static {
            for (int i = 0; i < NavMesh.NavTriangle.scratch.length; ++i) {
                NavMesh.NavTriangle.scratch[i] = new Vector2();
            }
        }

        public Vector2[] vertices;
        public float[] edgeCosts;
        public short[] neighbors;
        public Vector2 center;
        /**
         * Per edge, the index of the same edge on the neighbor; findEdgeHit skips edges whose
         * value is negative.
         */
        public byte[] edgeFlags;
        /**
         * Search fields below are meaningful only while stamp matches the mesh's current
         * searchStamp.
         */
        public float totalCost;
        public float costSoFar;
        public float heuristic;
        public int stamp;
        public NavTriangle parent;
        public byte entryEdge;
        public boolean inOpen;

        /**
         * Reads per vertex: x, y, the edge cost, the neighbor index and the edge flag; then the
         * center x and y.
         */
        public NavTriangle(DataInputStream source) throws IOException {
            this.vertices = new Vector2[3];
            this.edgeCosts = new float[3];
            this.neighbors = new short[3];
            this.edgeFlags = new byte[3];
            for (int i = 0; i < 3; ++i) {
                this.vertices[i] = new Vector2(source.readFloat(), source.readFloat());
                this.edgeCosts[i] = source.readFloat();
                this.neighbors[i] = source.readShort();
                this.edgeFlags[i] = source.readByte();
            }
            this.center = new Vector2(source.readFloat(), source.readFloat());
        }

        public float getEdgeCost(int edge) {
            int entryEdge = this.entryEdge;
            if (entryEdge < 0) {
                // The search start has no entry edge, so it counts as entered on (edge+1)%3, which
                // makes the lookup pick edgeCosts[edge]: edge 0 gives sum 1 and slot 0, edge 1 sum
                // 3 and slot 1, edge 2 sum 2 and slot 2. Entry and exit edges must differ, since
                // entry 2 with edge 2 would index past the four-entry table.
                entryEdge = (1 + edge) % 3;
            }
            return this.costSoFar + this.edgeCosts[NavMesh.NavTriangle.edgeNext[entryEdge + edge]];
        }

        // Barycentric point-in-triangle test.
        public boolean containsPoint(float x, float y) {
            Vector2 v0 = NavMesh.NavTriangle.scratch[0].set(this.vertices[2]).sub(this.vertices[0]);
            Vector2 v1 = NavMesh.NavTriangle.scratch[1].set(this.vertices[1]).sub(this.vertices[0]);
            Vector2 v2 = NavMesh.NavTriangle.scratch[2].set(x, y).sub(this.vertices[0]);
            float dot00 = v0.dot(v0);
            float dot01 = v0.dot(v1);
            float dot02 = v0.dot(v2);
            float dot11 = v1.dot(v1);
            float dot12 = v1.dot(v2);
            float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
            // bu weights vertex 2 and bv weights vertex 1. The bounds are inclusive, so a point on
            // a shared edge matches both triangles and findTriangle returns the first one listed.
            float bu = (dot11 * dot02 - dot01 * dot12) * invDenom;
            if (bu < 0.0f || bu > 1.0f) {
                return false;
            }
            float bv = (dot00 * dot12 - dot01 * dot02) * invDenom;
            return bv >= 0.0f && bv <= 1.0f && bu + bv <= 1.0f;
        }

        // Intersects the segment from the center to (x, y) with the flagged edges.
        public boolean findEdgeHit(float x, float y, Vector2 out) {
            float cx = this.center.x;
            float cy = this.center.y;
            for (int e = 0; e < 3; ++e) {
                if (this.edgeFlags[e] < 0) {
                    continue;
                }
                float vx = this.vertices[(e + 1) % 3].x;
                float vy = this.vertices[(e + 1) % 3].y;
                float ax = this.vertices[e].x;
                float ay = this.vertices[e].y;
                float rayX = x - cx;
                float edgeX = ax - vx;
                float rayY = y - cy;
                float edgeY = ay - vy;
                float denom = rayX * edgeY - edgeX * rayY;
                // Zero means the line and the edge are parallel, so that edge is skipped.
                if (denom == 0.0f) {
                    continue;
                }
                float invDenom = 1.0f / denom;
                float toEdgeX = ax - cx;
                float toEdgeY = ay - cy;
                // s is the fraction along the line from center to target, and t the fraction from
                // vertex e toward vertex e+1. Both must lie in [0,1] for the crossing to be on
                // both segments.
                float s = (edgeY * toEdgeX - edgeX * toEdgeY) * invDenom;
                if (s < 0.0f || s > 1.0f) {
                    continue;
                }
                float t = (toEdgeY * rayX - toEdgeX * rayY) * invDenom;
                if (t < 0.0f || t > 1.0f) {
                    continue;
                }
                // Both expressions give the same crossing point, one from each parameter. The
                // first edge in index order that passes is used.
                out.x = cx + rayX * s;
                out.y = ay + (vy - ay) * t;
                return true;
            }
            return false;
        }
    }
}
