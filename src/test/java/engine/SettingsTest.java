/*
 * Checks palette slots. setSlot(42, 0x336699) reads back as red 0x33 / 255 = 0.2 and blue 0x99 /
 * 255 = 0.6 with full alpha, while slot 43 still reads 0 green.
 */
package engine;

import static org.junit.Assert.assertEquals;

import engine.detail.Color;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void paletteSlotsHoldPackedColours() {
        assertEquals(1.0f, Settings.getSlot(1).blue, 0f);
        assertEquals(0.0f, Settings.getSlot(0).red, 0f);

        Settings.setSlot(42, 0x336699);
        Color c = Settings.getSlot(42);
        assertEquals(0.2f, c.red, 1e-6f);
        assertEquals(0.6f, c.blue, 1e-6f);
        assertEquals(1.0f, c.alpha, 0f);
        assertEquals(0.0f, Settings.getSlot(43).green, 0f);
    }
}
