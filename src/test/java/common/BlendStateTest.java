/*
 * Tests BlendState helpers: the md5 hex format, keyed XOR through decode and its round trip
 * through Base64, seeded random numbers and their ranges, and the digit and range parsers. It also
 * checks the zero padding of ItemTable and Music resource names.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.ItemTable;
import engine.Music;
import engine.detail.Variant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlendStateTest {

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BlendState.md5("abc"));
        assertEquals("aed1dfbc31703955e64806b799b67645", BlendState.md5("\u4e2d"));
    }

    @Test
    public void resourceNamesPadToFourDigits() {
        // Names shorter than four digits are padded with leading zeros, while longer ones keep
        // every digit, as 12345 shows.
        assertEquals("0039.te", ItemTable.getTableName(39));
        assertEquals("0000.wav", Music.getWavName(0));
        assertEquals("0999.wav", Music.getWavName(999));
        assertEquals("1234.wav", Music.getWavName(1234));
        assertEquals("12345.te", ItemTable.getTableName(12345));
    }

    @Test
    public void keyedXorRepeatsTheKeyAndUndoesItself() throws Exception {
        byte[] key = "ab".getBytes("UTF-8");
        byte[] data = {1, 2, 3, 4, 5};
        byte[] out = BlendState.decode(data, key);
        // decode works in place and returns the very array it was given, so the input bytes are
        // overwritten.
        assertTrue(out == data);
        // The key repeats: byte i is XORed with key[i % 2], so the fifth byte uses 'a' again.
        assertArrayEquals(new byte[] {1 ^ 'a', 2 ^ 'b', 3 ^ 'a', 4 ^ 'b', 5 ^ 'a'}, out);
        // The script string round trip: encode, Base64, then decode with the same key.
        byte[] k = "k3y".getBytes("UTF-8");
        // XOR with the same key undoes itself, so a second decode restores the UTF-8 bytes.
        String text = Base64.encode(BlendState.decode("\u4e2d\u6587 text".getBytes("UTF-8"), k), false);
        assertEquals("\u4e2d\u6587 text", new String(BlendState.decode(Base64.decode(text), k), "UTF-8"));
    }

    @Test
    public void randomStaysInRangeAndRepeatsForASeed() {
        // Reseeding with the same value restarts the same sequence, and the two-argument setSeed
        // is checked the same way.
        BlendState.setSeed(42);
        int first = BlendState.random(1000);
        BlendState.setSeed(42);
        assertEquals(first, BlendState.random(1000));
        BlendState.setSeed(1, 2);
        int a = BlendState.random(1000);
        BlendState.setSeed(1, 2);
        assertEquals(a, BlendState.random(1000));

        boolean low = false, high = false;
        for (int i = 0; i < 500; i++) {
            // Both ends are included: over 500 draws, -2 and 1 must each turn up at least once.
            int r = BlendState.randomBetween(-2, 1);
            assertTrue(r >= -2 && r <= 1);
            low |= r == -2;
            high |= r == 1;
            assertTrue(BlendState.random(3) < 3);
        }
        assertTrue(low && high);
        // A bound of 0 gives 0 rather than failing, and equal ends give that end.
        assertEquals(0, BlendState.random(0));
        assertEquals(5, BlendState.randomBetween(5, 5));
    }

    @Test
    public void numberTextRules() {
        // toDigits keeps the digit count in slot 0 and the digits from slot 2 on, without the
        // sign, so -1203 gives 4 and "1203".
        char[] d = BlendState.toDigits(-1203);
        assertEquals(4, d[0]);
        assertEquals("1203", new String(d, 2, d[0]));
        assertEquals(1, BlendState.toDigits(0)[0]);
        // MIN_VALUE has no positive int, yet all ten of its digits come out right.
        assertEquals("2147483648", new String(BlendState.toDigits(Integer.MIN_VALUE), 2, 10));
        assertEquals(3, new Variant(-12).size());
        // The range is start inclusive and end exclusive, so indices 2 and 3 of "$C12x" are read
        // as 12.
        assertEquals(12, BlendState.parseRange("$C12x", 2, 4));
    }
}
