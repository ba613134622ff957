/*
 * Holds one perspective camera's eye, center and up vectors, field of view and clip planes, and
 * turns them into matrices. apply hands the adapter a projection built from fov times the static
 * zoom, passes the eye position to the shader batch renderer, sets a lookAt view matrix and resets
 * the modelview. computeProjection builds the same kind of view-projection into a caller's matrix
 * without touching the adapter. zoom, perspectiveScale and the tmpView scratch matrix are static,
 * so every camera shares them. save and load round-trip fov, clip planes, eye and center as
 * integers.
 */
package extend;

import adapter.AdaEGL20;

/**
 * Perspective camera holding eye / center / up and clip planes;
 * {@link #apply} installs a projection + view pair on the
 * {@link AdaEGL20} adapter and updates {@link #perspectiveScale}.
 */
public class Camera {

    /**
     * Stays 0 until the first apply, then holds the value from the most recent apply of any
     * camera.
     */
    private static float perspectiveScale = 0.0f;
    /**
     * Shared by every camera; it multiplies fov in both apply and computeProjection, so 1 leaves
     * fov unchanged and 2 doubles it.
     */
    private static float zoom = 1.0f;
    /**
     * Scratch view matrix that apply and computeProjection overwrite on each call; its contents
     * only matter within one call.
     */
    private static ext.Matrix tmpView = new ext.Matrix();

    private ext.Vector3 eye;
    private ext.Vector3 center;
    private ext.Vector3 up;
    /** Vertical field of view in degrees. */
    public float fov;
    public float nearPlane;
    public float farPlane;

    public Camera() {
        this.eye = new ext.Vector3();
        this.center = new ext.Vector3();
        this.up = new ext.Vector3();
        reset();
    }

    public static float getPerspectiveScale() {
        return perspectiveScale;
    }

    public static void setZoom(float value) {
        zoom = value;
    }

    private static void updatePerspectiveScale(float fovDeg) {
        // Half the zoomed fov, as a sine, scaled down by 1000; for the default fov 35 at zoom 1,
        // sin(17.5°) ≈ 0.3007 gives ≈ 0.0003007.
        perspectiveScale = (float) Math.sin(
                Math.toRadians(fovDeg / 2.0f)) / 1000.0f;
    }

    public void setClipPlanes(float nearPlane, float farPlane) {
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ,
                         float centerX, float centerY, float centerZ) {
        this.eye.set(eyeX, eyeY, eyeZ);
        this.center.set(centerX, centerY, centerZ);
    }

    /**
     * Installs the camera's perspective projection and view matrix on
     * {@code adp}, then resets the modelview to identity.
     */
    public void apply(AdaEGL20 adp) {
        adp.usePerspectiveProjection(this.fov * zoom, this.nearPlane, this.farPlane);
        engine.detail.ShaderBatchRenderer.setVec3Arg(adp, this.eye.x, this.eye.y, this.eye.z);
        tmpView.lookAt(this.eye.x, this.eye.y, this.eye.z,
                this.center.x, this.center.y, this.center.z,
                this.up.x, this.up.y, this.up.z);
        adp.setViewMatrix(tmpView);
        // Runs after setViewMatrix, so the view is kept separately and model transforms drawn
        // afterwards start from identity.
        adp.loadIdentity();
        updatePerspectiveScale(this.fov * zoom);
    }

    /**
     * Restores this camera from a saved list (same shape as
     * {@link #save} produces): [fov, nearPlane, farPlane, eye.xyz,
     * center.xyz].
     */
    public void load(engine.detail.Variant data) {
        common.ObjectList list = data.getArray();
        // Indices follow save: 0 fov, 1–2 near and far, 3–5 eye, 6–8 center; up is not stored, so
        // it keeps its current value.
        setLookAt(((engine.detail.Variant) list.get(3)).getInt(),
                ((engine.detail.Variant) list.get(4)).getInt(),
                ((engine.detail.Variant) list.get(5)).getInt(),
                ((engine.detail.Variant) list.get(6)).getInt(),
                ((engine.detail.Variant) list.get(7)).getInt(),
                ((engine.detail.Variant) list.get(8)).getInt());
        setClipPlanes(((engine.detail.Variant) list.get(1)).getInt(),
                ((engine.detail.Variant) list.get(2)).getInt());
        setFov(((engine.detail.Variant) list.get(0)).getInt());
    }

    public void computeProjection(ext.Matrix outViewProj, float screenW, float screenH) {
        tmpView.lookAt(this.eye.x, this.eye.y, this.eye.z,
                this.center.x, this.center.y, this.center.z,
                this.up.x, this.up.y, this.up.z);
        // Half-height of the near plane; with the defaults near 10 and fov 35, tan(17.5°) ≈ 0.3153
        // gives top ≈ 3.15, and an 800×480 screen gives right ≈ 5.26.
        float top = this.nearPlane
                * (float) Math.tan(Math.toRadians((this.fov * zoom) / 2.0f));
        float right = (screenW / screenH) * top;
        outViewProj.fromFrustum(-right, right, -top, top, this.nearPlane, this.farPlane, false);
        // Combines the frustum with the lookAt view, so outViewProj maps world space straight to
        // clip space.
        outViewProj.mult(tmpView);
    }

    public void accept(SingleModel m) {
        m.getModel().applyCamera(this, m.frame, m.time);
    }

    public void reset() {
        this.eye.set(0.0f, 0.0f, 10.0f);
        this.center.set(0.0f, 0.0f, 0.0f);
        this.up.set(0.0f, 1.0f, 0.0f);
        this.fov = 35.0f;
        this.nearPlane = 10.0f;
        this.farPlane = 10000.0f;
    }

    public void setFov(float value) {
        this.fov = value;
    }

    public common.ObjectList save() {
        common.ObjectList list = new common.ObjectList();
        // Each value is cast to int, so fractions are lost; a near plane of 10.7 is saved and
        // reloaded as 10.
        list.add(new engine.detail.Variant((int) this.fov));
        list.add(new engine.detail.Variant((int) this.nearPlane));
        list.add(new engine.detail.Variant((int) this.farPlane));
        list.add(new engine.detail.Variant((int) this.eye.x));
        list.add(new engine.detail.Variant((int) this.eye.y));
        list.add(new engine.detail.Variant((int) this.eye.z));
        list.add(new engine.detail.Variant((int) this.center.x));
        list.add(new engine.detail.Variant((int) this.center.y));
        list.add(new engine.detail.Variant((int) this.center.z));
        return list;
    }
}
