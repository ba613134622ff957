/*
 * Holds an RGBA color as four floats and moves it between packed integers, byte channels and the
 * float array the graphics adapter exposes through getColor and setColor. Red, green and blue
 * arrive on a 0–255 scale and alpha on a 0–100 scale, and all are stored divided down to floats.
 */
package engine.detail;

import adapter.AdaEGL20;

final public class Color {

    public float red;
    public float green;
    public float blue;
    public float alpha;

    /**
     * Every channel starts at 1.0.
     */
    public Color() {
        this.red = 1.0f;
        this.green = 1.0f;
        this.blue = 1.0f;
        this.alpha = 1.0f;
    }

    public Color(final int p) {
        this.setPacked(p);
    }

    public Color(final int r, final int g, final int b, final int a) {
        this.setBytes(r, g, b, a);
    }

    public void set(final float r, final float g, final float b, final float a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = a;
    }

    public void setPacked(final int p) {
        // Alpha is not taken from the packed value; it is fixed at 100, which setBytes turns into
        // 1.0. For 0x336699 this gives 51/255, 102/255 and 153/255.
        this.setBytes((p >>> 16) & 0xFF, (p >>> 8) & 0xFF, (p >>> 0) & 0xFF, 100);
    }

    public void setBytes(final int r, final int g, final int b, final int a) {
        this.red = r / 255.0f;
        this.green = g / 255.0f;
        this.blue = b / 255.0f;
        // Alpha uses a 0–100 scale, not 0–255, so 50 becomes 0.5.
        this.alpha = a / 100.0f;
    }

    public void readFrom(final AdaEGL20 graphics) {
        final float[] src = graphics.getColor();
        this.red = src[0];
        this.green = src[1];
        this.blue = src[2];
        this.alpha = src[3];
    }

    public void setArray(final float[] src) {
        this.red = src[0];
        this.green = src[1];
        this.blue = src[2];
        this.alpha = src[3];
    }

    public void writeTo(final AdaEGL20 graphics) {
        // The adapter's own color array is overwritten in place and then passed back through
        // setColor.
        final float[] dst = graphics.getColor();
        dst[0] = this.red;
        dst[1] = this.green;
        dst[2] = this.blue;
        dst[3] = this.alpha;
        graphics.setColor(dst);
    }

}
