package ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathTest {
    private static final float EPS = 1e-3f;

    private static void assertVec(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    /** The camera Camera.computeProjection sets up by default: eye at z 10, 35 degrees, 10..10000. */
    private static Matrix projection(float w, float h) {
        float top = 10f * (float) Math.tan(Math.toRadians(17.5));
        return new Matrix().fromFrustum(-top * w / h, top * w / h, -top, top, 10f, 10000f, false);
    }

    @Test
    public void rayFromScreenPicksWhatTheCameraShows() {
        Matrix proj = projection(800, 480);
        Matrix view = new Matrix().lookAt(0, 0, 10, 0, 0, 0, 0, 1, 0);
        int[] viewport = {0, 0, 800, 480};
        Ray ray = new Ray();
        Vector3 hit = new Vector3();

        // The screen centre looks straight down -z from the near plane at z 0.
        ray.fromScreen(proj, view, viewport, 400, 240);
        assertVec(0, 0, 0, ray.origin);
        assertVec(0, 0, -1, ray.direction);
        assertEquals(2, ray.collideWith(new Vector3(0, 0, -50), 5, hit));
        assertVec(0, 0, -45, hit);
        assertEquals(2, ray.collideWith(new Vector3(0, 0, -50), 2, 2, 3, hit));
        assertVec(0, 0, -47, hit);

        // A model-view with a translation: the pixel a point projects to picks that point.
        view.mult(translation(30, -20, -100));
        Vector4 p = proj.mult(view, new Matrix()).mult(new Vector4().set(5, 5, 0, 1)).scalar();
        float sx = (p.x + 1) * 400, sy = 480 - (p.y + 1) * 240;
        ray.fromScreen(proj, view, viewport, sx, sy);
        assertEquals(2, ray.collideWith(new Vector3(5, 5, 0), 0.5f, hit));
        assertEquals(0, ray.collideWith(new Vector3(-5, 5, 0), 0.5f, hit));
        // Screen y grows downward: a pixel above the centre looks up.
        ray.fromScreen(proj, new Matrix(), viewport, 400, 100);
        assertTrue(ray.direction.y > 0);
    }

    private static Matrix translation(float x, float y, float z) {
        Matrix m = new Matrix();
        m.setTranslation(x, y, z);
        return m;
    }

    @Test
    public void matrixProductOrderInverseAndLayout() {
        Matrix rot = new Matrix();
        rot.setRotation(0, 0, 90);
        // a.mult(b) applies b to points first: rotate (1,0,0) to (0,1,0), then move.
        Matrix m = translation(10, 0, 0).mult(rot);
        assertVec(10, 1, 0, m.transform(new Vector3(1, 0, 0)));
        // mult(Vector3) turns directions only; transform adds the translation.
        assertVec(0, 1, 0, m.mult(new Vector3(1, 0, 0)));
        // store may be the argument (Skeleton multiplies into it).
        Matrix b = new Matrix().fromMatrix(rot);
        translation(10, 0, 0).mult(b, b);
        assertVec(10, 1, 0, b.transform(new Vector3(1, 0, 0)));

        Matrix inv = new Matrix().fromMatrix(m).invert();
        assertVec(1, 0, 0, inv.transform(m.transform(new Vector3(1, 0, 0))));
        assertEquals(1f, inv.m33, 0f);
        // A perspective matrix inverts too (Ray unprojects through it).
        Matrix proj = projection(4, 3);
        Vector4 v = new Vector4().set(1, 2, -30, 1);
        new Matrix().fromMatrix(proj).invert().mult(proj.mult(v)).scalar();
        assertEquals(2f, v.y, EPS);
        assertEquals(-30f, v.z, EPS);

        // transform is affine: the m33 = 0 marker of RenderEngine.projectPointer changes nothing.
        inv.m33 = 0;
        assertVec(0, 10, 0, inv.transform(new Vector3(0, 0, 0)));

        // Column-major floats put the translation at 12..14 and read back the same matrix.
        float[] f = new float[20];
        m.toFloatArray(f, 4, true);
        assertEquals(10f, f[16], 0f);
        assertEquals(1f, f[5], EPS); // m10
        assertEquals(-1f, f[8], EPS); // m01
        Matrix back = new Matrix().fromArray(f, 4, true);
        assertVec(10, 1, 0, back.transform(new Vector3(1, 0, 0)));
    }

    @Test
    public void eulerScaleAndQuaternionRotations() {
        Matrix m = translation(1, 2, 3);
        m.setRotation(30, -40, 50);
        m.mult(scaling(2, 3, 4));
        assertVec(30, -40, 50, m.getRotation(new Vector3()));
        assertVec(2, 3, 4, m.getScale());
        assertVec(1, 2, 3, m.getTranslation(new Vector3()));
        // scale() scales rows: a scale applied after the matrix, as ScriptBridge divides by the host scale.
        Matrix s = translation(8, 8, 0);
        s.setRotation(0, 0, 90);
        s.scale(0.5f, 0.25f, 1);
        s.m03 *= 0.5f;
        s.m13 *= 0.25f;
        assertVec(4, 2.5f, 0, s.transform(new Vector3(2, 0, 0)));

        Quaternion q = new Quaternion().fromAngleNormalAxis((float) Math.PI / 2, 0, 0, 1);
        Matrix r = translation(7, 7, 7);
        r.setRotation(q);
        assertVec(7, 8, 7, r.transform(new Vector3(1, 0, 0)));
        // nlerp halfway from identity gives 45 degrees; a negated target takes the short arc too.
        Matrix half = new Matrix();
        new Quaternion().nlerp(q, 0.5f).toRotationMatrix(half);
        float c = (float) Math.sqrt(0.5);
        assertVec(c, c, 0, half.mult(new Vector3(1, 0, 0)));
        new Quaternion().nlerp(new Quaternion().set(-q.x, -q.y, -q.z, -q.w), 0.5f).toRotationMatrix(half);
        assertVec(c, c, 0, half.mult(new Vector3(1, 0, 0)));
    }

    private static Matrix scaling(float x, float y, float z) {
        Matrix m = new Matrix();
        m.m00 = x;
        m.m11 = y;
        m.m22 = z;
        return m;
    }

    @Test
    public void frustumCullsEyeSpaceSpheres() {
        Frustum frustum = new Frustum();
        frustum.fromMatrix(projection(800, 480));
        assertTrue(frustum.check(new Vector3(0, 0, -100), 1));
        assertFalse(frustum.check(new Vector3(0, 0, 5), 1));
        assertFalse(frustum.check(new Vector3(0, 0, -20000), 1));
        assertFalse(frustum.check(new Vector3(100, 0, -100), 1));
        // Centre outside the left plane, but the radius reaches in.
        assertTrue(frustum.check(new Vector3(-60, 0, -100), 10));
    }
}
