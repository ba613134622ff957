/*
 * Compresses 16-bit little-endian PCM into 4-bit ADPCM codes using the standard IMA step table,
 * after scaling each sample by a gain. encode writes a six-byte header, then calls encodeSample
 * for each pair of samples and packs the two codes into one byte. encodeSample reads and updates
 * the predictor, stepIndex and step fields, so encode resets them first and each code depends on
 * all earlier ones.
 */
package game;

/**
 * Adpcm encoder.
 */
public class AdpcmEncoder {
    private int predictor, stepIndex, step;
    /**
     * 89 entries, so stepIndex must stay within 0..88.
     */
    public static int stepSizes[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
        37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
        157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
        494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
        1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
        4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
        11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
        27086, 29794, 32767
    };
    /**
     * Indexed by the whole 4-bit code; both halves match, so the sign bit never changes the
     * adjustment: magnitudes 0-3 lower the index by one, 4-7 raise it.
     */
    public static int indexAdjust[] = {
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
    };

    private int encodeSample(int sample, float mult) {
        int diff, mask, vpdiff, step;
        int bits = 0;

        // Compound assignment truncates the scaled value back to int, and the clamps keep it in
        // 16-bit range.
        sample *= mult;
        if (sample < -32768) sample = -32768;
        if (sample > 32767) sample = 32767;

        diff = sample - predictor;
        if (diff < 0) {
            bits = 8;
            diff = -diff;
        }

        mask = 4;
        step = this.step;

        // Sets bits 4, 2 and 1 by comparing against step, step/2 and step/4; with step 7 and diff
        // 10, bit 4 is set (rest 3), then bit 2 (3 >= 3), giving code 6.
        for (int i = 0; i < 3; i++) {
            if (diff >= step) {
                bits |= mask;
                diff -= step;
            }
            step >>= 1;
            mask >>= 1;
        }

        // Rebuilds the difference a decoder would get from the code, with step/8 as rounding; code
        // 6 at step 7 gives 0+3+7=10, and the predictor follows this value rather than the exact
        // sample.
        vpdiff = this.step >> 3;
        if ((bits & 2) > 0) vpdiff += this.step >> 1;
        if ((bits & 1) > 0) vpdiff += this.step >> 2;
        if ((bits & 4) > 0) vpdiff += this.step;

        predictor += ((bits & 8) > 0) ? -vpdiff : vpdiff;
        if (predictor < -32768) predictor = -32768;
        if (predictor > 32767) predictor = 32767;

        // Code 6 moves stepIndex up by 6, so the next step is 13.
        stepIndex += indexAdjust[bits];
        if (stepIndex > 88) stepIndex = 88;
        if (stepIndex < 0) stepIndex = 0;

        this.step = stepSizes[stepIndex];
        return bits;
    }

    private short readShort(byte data[], int start) {
        // Signed 16-bit little-endian read.
        return (short)(((data[start]&255)) | ((data[start+1]&255))<<8);
    }

    /**
     * Stores the int big-endian, while writeShort stores little-endian.
     */
    private void writeInt(byte data[], int start, int value) {
        data[start+3] = (byte)(value & 255);
        data[start+2] = (byte)((value & 65280)>>8);
        data[start+1] = (byte)((value & 16711680)>>16);
        data[start+0] = (byte)((value & 4278190080L)>>24);
    }

    private void writeShort(byte data[], int start, int value) {
        data[start + 0] = (byte)(value & 255);
        data[start + 1] = (byte)((value & 65280)>>8);
    }

    public byte[] encode(byte data[], int predict, float mult) {
        // Six header bytes plus one byte per 4 input bytes; a 1000-byte input gives 256 bytes, and
        // trailing bytes past a multiple of 4 are never read.
        int length = data.length / 4 + 2 + 4;
        byte result[] = new byte[length];
        int index = 0;

        // The first sample seeds the predictor and goes raw into the header; index is not
        // advanced, so it is also encoded as the first code.
        predictor = readShort(data, index);
        writeInt(result, 0, predict);
        writeShort(result, 4, predictor);

        int pos = 6;
        stepIndex = 0;
        step = stepSizes[stepIndex];

        while (pos < length) {
            byte high = (byte)encodeSample(readShort(data, index), mult);
            index += 2;
            byte low = (byte)encodeSample(readShort(data, index), mult);
            index += 2;
            // The first sample of each pair takes the high nibble.
            result[pos++] = (byte)((high << 4) | (low & 0xF));
        }
        return result;
    }
}
