/*
 * Checks AdaFont's metrics and draw data after AdaResource is initialized with the test
 * application's assets. Widths are a glyph's advance in font units scaled to the font size, and a
 * code with no glyph falls back to glyph zero.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaFontTest {

    @Test
    public void metricsScaleWithTheSizeAndUnmappedCodesUseGlyphZero() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaFont font = new AdaFont(20, 512, 512, 64);
        // 'A' advances 1401 of 2048 units, '?' 1087.
        assertEquals(1401 * 20 / 2048.0f, font.charWidth('A'), 1e-4f);
        // 0x4E00 lies outside both ranges FontDef writes (printable ASCII and Latin-1), so it
        // takes glyph 0's advance, the same as '?'.
        assertEquals(1087 * 20 / 2048.0f, font.charWidth(0x4E00), 1e-4f);
        assertEquals(1087 * 20 / 2048.0f, font.charWidth('?'), 1e-4f);
    }

    @Test
    public void aCharacterCodeDrawsItsOneGlyph() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaFont font = new AdaFont(20, 512, 512, 64);
        // Six vertices per glyph: 'A' is one glyph, not the two digits of 65.
        assertEquals(6, font.getDrawData(new AdaEGL20(512, 512), 'A')[3]);
    }
}
