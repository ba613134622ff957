/*
 * Finds the tracked sprite nearest the viewer under the current input position. During drawing,
 * track stores each sprite's current model-view matrix and offset and adds it to one static list.
 * The first track after clearAll also captures the viewport and projection that every sprite in
 * the list then shares. pick builds a ray from the input coordinates for each sprite and tests it
 * against that sprite's shape, keeping the hit with the smallest depth. All instances share the
 * static list, matrices and scratch vectors.
 */
package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ObjectList;
import engine.InputQueue;

import ext.Matrix;
import ext.Ray;
import ext.Vector3;
import ext.Vector4;

public class PickableSprite {

    private static ObjectList instances = new ObjectList();
    private static Matrix projection = new Matrix();
    private static int[] viewport = new int[4];

    private static Vector3 tmpPoint = new Vector3();
    private static Vector3 tmpHit = new Vector3();
    private static Vector4 tmpVec4 = new Vector4();
    private static Ray pickRay = new Ray();

    public Matrix transform = new Matrix();
    public int id;
    public float radius;
    public Vector3 center = new Vector3();
    public Vector3 offset = new Vector3();
    /**
     * Kind 0 tests the ray with center and radius only; kind 1 also passes halfHeight and
     * halfDepth to collideWith.
     */
    public int kind;
    public float halfHeight;
    public float halfDepth;

    public PickableSprite(int id, float cx, float cy, float cz, float r) {
        this.id = id;
        center.set(cx, cy, cz);
        radius = r;
        kind = 0;
    }

    public PickableSprite(int id, float cx, float cy, float cz, float r, float h, float d) {
        this.id = id;
        center.set(cx, cy, cz);
        radius = r;
        halfHeight = h;
        halfDepth = d;
        kind = 1;
    }

    /**
     * Returns 0 on a miss, and pick treats 0 as no hit.
     */
    private float pickDistance(Ray ray) {
        // The test point is the center moved by the offset given to track.
        tmpPoint.set(offset).add(center);
        boolean hit;
        if (kind == 1) {
            hit = ray.collideWith(tmpPoint, radius, halfHeight, halfDepth, tmpHit) > 0;
        } else {
            hit = ray.collideWith(tmpPoint, radius, tmpHit) > 0;
        }
        if (!hit) {
            return 0.0f;
        }
        return depthOf(tmpHit);
    }

    /**
     * Depth is the absolute z of the hit point after the transform stored by track is applied.
     */
    private float depthOf(Vector3 pos) {
        tmpVec4.set(pos.x, pos.y, pos.z, 1.0f);
        transform.mult(tmpVec4);
        return Math.abs(tmpVec4.z);
    }

    public static void clearAll() {
        instances.clear();
    }

    /**
     * The ray is rebuilt for each sprite because fromScreen takes that sprite's own transform. The
     * comparison is strict, so on equal depths the earlier tracked sprite wins. Returns null when
     * nothing is tracked or nothing is hit.
     */
    public static PickableSprite pick() {
        float minDist = Float.MAX_VALUE;
        PickableSprite best = null;
        for (int i = 0; i < instances.size(); i++) {
            PickableSprite sprite = (PickableSprite) instances.get(i);
            pickRay.fromScreen(projection, sprite.transform, viewport,
                    InputQueue.getCurrentX(), InputQueue.getCurrentY());
            float dist = sprite.pickDistance(pickRay);
            if (dist > 0.0f && dist < minDist) {
                minDist = dist;
                best = sprite;
            }
        }
        return best;
    }

    public void track(AdaEGL20 egl, float ox, float oy, float oz) {
        // Viewport and projection are read only when the list is empty, so every sprite in one
        // list uses the values from the first track.
        if (instances.size() == 0) {
            egl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            projection.fromMatrix(egl.getProjectionMatrix());
        }
        transform.fromMatrix(egl.getViewModelMatrix());
        offset.set(ox, oy, oz);
        instances.add(this);
    }
}
