package engine;

import adapter.AdaEGL20;
import adapter.AdaFont;

import engine.detail.Color;
import engine.detail.DrawCommand;
import engine.detail.ShaderBatchRenderer;

import java.util.HashMap;

/**
 * The shared text renderer on adapter.AdaFont glyph caches. Its style is four values that
 * configure sets (-1 keeps a value): the font size in pixels, the colour slot (Settings.getSlot),
 * the extra advance after each character and the baseline offset. Text is laid out y down from
 * its anchor point (the anchors of Sprite). In the opaque pass a draw is queued with a snapshot of
 * the style and replayed by RenderEngine through drawText or drawValue.
 */
public class Buffer2 {
    /**
     * AdaFont stages one glyph cell in 4096 bytes, so cells stay below 45 pixels; larger sizes
     * draw the largest cached size scaled up.
     */
    private static final int MAX_CACHED_SIZE = 40;
    private static final int TEXTURE_SIZE = 512;
    private static final int STRING_BUFFER = 4096;

    private static Buffer2 instance;

    private HashMap<Integer, AdaFont> fonts = new HashMap<Integer, AdaFont>();
    private DrawCommand command = new DrawCommand();

    private int size = 18;
    private int slot = 1;
    private int spacing;
    private int baseline;
    private int anchor;

    public static Buffer2 getInstance() {
        if (instance == null) {
            instance = new Buffer2();
        }
        return instance;
    }

    /**
     * Once a paint: drops the cached string buffers of every font when they ran over budget.
     */
    public static void prepare(AdaEGL20 gl) {
        if (instance != null) {
            for (AdaFont font : instance.fonts.values()) {
                font.checkStrMap(gl);
            }
        }
    }

    /**
     * The surface is gone: glyph textures and buffers are rebuilt on next use.
     */
    public static void releaseGl(AdaEGL20 gl) {
        if (instance != null) {
            for (AdaFont font : instance.fonts.values()) {
                font.clearTexture(gl);
            }
        }
    }

    public void configure(int size, int slot, int spacing, int baseline) {
        if (size != -1) this.size = size;
        if (slot != -1) this.slot = slot;
        if (spacing != -1) this.spacing = spacing;
        if (baseline != -1) this.baseline = baseline;
    }

    /**
     * Pixel advance of ch, as drawing moves the pen: half the size for a space, nothing for a
     * control character.
     */
    public float charWidth(int ch) {
        if (ch == ' ') {
            return size / 2 + spacing;
        }
        if (ch < 32) {
            return 0.0f;
        }
        return getFont().charWidth(ch) * getScale() + spacing;
    }

    public float measure(String text) {
        float width = 0.0f;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public void drawString(AdaEGL20 egl, String text, float x, float y, int anchor) {
        this.anchor = anchor;
        egl.pushMatrix();
        egl.translate(x, y, 0.0f);
        if (RenderEngine.isOpaquePass()) {
            RenderEngine.queueDrawText(egl, this, text);
        } else {
            drawText(egl, text);
        }
        egl.popMatrix();
    }

    public void drawNumber(AdaEGL20 egl, int value, float x, float y, int anchor) {
        this.anchor = anchor;
        egl.pushMatrix();
        egl.translate(x, y, 0.0f);
        if (RenderEngine.isOpaquePass()) {
            RenderEngine.queueDrawValue(egl, this, value);
        } else {
            drawValue(egl, value);
        }
        egl.popMatrix();
    }

    /**
     * Draws text at the origin with the current style.
     */
    public void drawText(AdaEGL20 egl, String text) {
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        AdaFont font = getFont();
        draw(egl, text, spacing == 0 ? font.getDrawData(egl, text) : null);
    }

    /**
     * Draws the number value at the origin with the current style.
     */
    public void drawValue(AdaEGL20 egl, int value) {
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        AdaFont font = getFont();
        draw(egl, String.valueOf(value), spacing == 0 ? font.getDrawData(egl, String.valueOf(value)) : null);
    }

    /**
     * The style and anchor, for a queued draw to restore.
     */
    public byte[] snapshot() {
        int[] values = { size, slot, spacing, baseline, anchor };
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        return data;
    }

    public void restore(byte[] data) {
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xFF) << 16)
                    | ((data[i * 4 + 2] & 0xFF) << 8) | (data[i * 4 + 3] & 0xFF);
        }
        size = values[0];
        slot = values[1];
        spacing = values[2];
        baseline = values[3];
        anchor = values[4];
    }

    /**
     * whole is the font's buffer set for the whole text, or null to draw it a character at a
     * time (with extra spacing).
     */
    private void draw(AdaEGL20 egl, String text, int[] whole) {
        ShaderBatchRenderer renderer = ShaderRegistry.getCurrentShader();
        float scale = getScale();
        float[] rgba = egl.getColor();
        float red = rgba[0];
        float green = rgba[1];
        float blue = rgba[2];
        Color c = Settings.getSlot(slot);
        rgba[0] = c.red;
        rgba[1] = c.green;
        rgba[2] = c.blue;
        egl.setColor(rgba);

        egl.pushMatrix();
        egl.translate(Sprite.getAnchorOffsetX(anchor, measure(text)),
                Sprite.getAnchorOffsetY(anchor, size) + baseline, 0.0f);
        egl.scale(scale, scale, 1.0f);
        if (whole != null) {
            drawData(egl, renderer, whole);
        } else {
            AdaFont font = getFont();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch > ' ') {
                    drawData(egl, renderer, font.getDrawData(egl, String.valueOf(ch)));
                }
                egl.translate(charWidth(ch) / scale, 0.0f, 0.0f);
            }
        }
        egl.popMatrix();

        rgba[0] = red;
        rgba[1] = green;
        rgba[2] = blue;
        egl.setColor(rgba);
    }

    private void drawData(AdaEGL20 egl, ShaderBatchRenderer renderer, int[] data) {
        command.textureId = data[0];
        command.positionBuffer = data[1];
        command.textureCoordBuffer = data[2];
        command.elementCount = data[3];
        if (command.elementCount > 0) {
            renderer.drawQuadrangle(egl, command);
        }
    }

    private float getScale() {
        return size > MAX_CACHED_SIZE ? size / (float) MAX_CACHED_SIZE : 1.0f;
    }

    private AdaFont getFont() {
        int cached = Math.min(size, MAX_CACHED_SIZE);
        AdaFont font = fonts.get(cached);
        if (font == null) {
            font = new AdaFont(cached, TEXTURE_SIZE, TEXTURE_SIZE, STRING_BUFFER);
            fonts.put(cached, font);
        }
        return font;
    }
}
