package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.detail.Color;

import org.junit.Test;

public class SettingsTest {

    /** Every put goes through one scratch value, so each global must keep its own copy. */
    @Test
    public void readsBackWhatWasPut() {
        Settings.putInt("SettingsTestW", 800);
        Settings.putString("settingsTestScene", "start.cs");
        Settings.putBoolean("SettingsTestDebug", true);
        Settings.putInt("SettingsTestW2", 480);

        assertEquals(800, Settings.getInt("SettingsTestW"));
        assertEquals("start.cs", Settings.getString("settingsTestScene"));
        assertTrue(Settings.getBoolean("SettingsTestDebug"));
        assertEquals(800, ResourceChecker.lookup("SettingsTestW").getInt());

        Settings.putString("SettingsTestW", "text");
        assertEquals("text", Settings.getString("SettingsTestW"));
        assertFalse(Settings.getBoolean("SettingsTestW"));

        assertEquals(0, Settings.getInt("SettingsTestMissing"));
        assertNull(Settings.getString("SettingsTestMissing"));
        assertFalse(Settings.getBoolean("SettingsTestMissing"));
    }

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
