/*
 * Encodes little-endian 16-bit samples with AdpcmEncoder and checks the four-bit codes the output
 * holds from byte 6 on, with the first code in the high nibble.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdpcmEncoderTest {

    /**
     * Each value is written low byte first, two bytes a sample.
     */
    private static byte[] samples(int... values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[i * 2] = (byte) values[i];
            data[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        return data;
    }

    @Test
    public void codesCarryTheSignAndTheStepBits() {
        // Predictor starts at the first sample (0); step 7: +10 gives code 6, then the predictor
        // is 10 and step 9 (index 2), so -10 gives 8 | 4 | 2 = 14.
        byte[] out = new AdpcmEncoder().encode(samples(0, 10, -10, 0), 0, 1f);
        assertEquals(0x0, (out[6] >> 4) & 0xF);
        assertEquals(0x6, out[6] & 0xF);
        assertEquals(0xE, (out[7] >> 4) & 0xF);
    }

    @Test
    public void multiplierScalesAndClampsTheInput() {
        // 30000 times 4 is 120000, past 32767, so after clamping the first code must match the one
        // 32767 gives at a multiplier of 1.
        byte[] loud = new AdpcmEncoder().encode(samples(0, 30000, 0, 0), 0, 4f);
        byte[] plain = new AdpcmEncoder().encode(samples(0, 32767, 0, 0), 0, 1f);
        assertEquals(plain[6], loud[6]);
    }
}
