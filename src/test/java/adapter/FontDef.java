package adapter;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes src/main/assets/font.def, the glyph metrics AdaFont reads, from the outlines of
 * src/main/assets/font.bin (run main to regenerate it). Glyph 0 ('?') stands for every code outside
 * the ranges; the ranges are printable ASCII and Latin-1. Metrics are measured at the font's 2048
 * units to the em and stored as fractions of the font size.
 */
public final class FontDef {
    static final String FONT = "src/main/assets/font.bin";
    static final String FILE = "src/main/assets/font.def";
    static final int[] RANGES = {32, 127, 0, 160, 256, 95};
    private static final float UNITS = 2048.0f;

    static byte[] build() throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(UNITS);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(RANGES.length);
        for (int value : RANGES) {
            out.writeInt(value);
        }
        int count = 1 + (RANGES[1] - RANGES[0]) + (RANGES[4] - RANGES[3]);
        out.writeInt(count);
        glyph(out, font, frc, '?');
        for (int i = 0; i < RANGES.length; i += 3) {
            for (int ch = RANGES[i]; ch < RANGES[i + 1]; ch++) {
                glyph(out, font, frc, ch);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * present, code, advance, box width, box height, ascent above the baseline, left bearing.
     */
    private static void glyph(DataOutputStream out, Font font, FontRenderContext frc, int ch) throws IOException {
        GlyphVector gv = font.createGlyphVector(frc, new char[] {(char) ch});
        Rectangle2D box = gv.getGlyphOutline(0).getBounds2D();
        out.writeBoolean(font.canDisplay(ch));
        out.writeFloat(ch);
        out.writeFloat(Math.round(gv.getGlyphMetrics(0).getAdvanceX()) / UNITS);
        out.writeFloat(Math.round(box.getWidth()) / UNITS);
        out.writeFloat(Math.round(box.getHeight()) / UNITS);
        out.writeFloat(Math.round(-box.getY()) / UNITS);
        out.writeFloat(Math.round(box.getX()) / UNITS);
    }

    public static void main(String[] args) throws Exception {
        try (FileOutputStream out = new FileOutputStream(FILE)) {
            out.write(build());
        }
    }
}
