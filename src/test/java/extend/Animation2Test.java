/*
 * Checks that Animation2.findKeyIndex gives the same float offsets whether its two-float records
 * are few enough to scan or many enough to bisect.
 */
package extend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Animation2Test {

    @Test
    public void keyLookupAnswersAlikeForShortAndLongKeyLists() {
        // Records of two floats keyed 10, 20, 30 …; up to 16 records are scanned, more are bisected.
        for (int n : new int[] {3, 20}) {
            float[] keys = new float[n * 2];
            for (int i = 0; i < n; i++) {
                keys[i * 2] = (i + 1) * 10;
            }
            assertEquals(-2, Animation2.findKeyIndex(keys, 5, 2));
            assertEquals(0, Animation2.findKeyIndex(keys, 10, 2));
            // 25 lies between keys 20 and 30, so the offset of the record keyed 20 is returned,
            // which is 2.
            assertEquals(2, Animation2.findKeyIndex(keys, 25, 2));
            assertEquals(keys.length - 2, Animation2.findKeyIndex(keys, 1000, 2));
        }
    }
}
