/*
 * Builds raw resource bytes for loader tests. init points AdaResource at the patch folder and put
 * stores bytes under ResourceDirectory. table packs an item table from readable values, and sprite
 * returns the smallest sprite whose pixels are gzip data. Each builder returns a plain byte array
 * and touches no shared state.
 */
package engine;

import adapter.AdaResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Writes loose resource files for the loaders, and item tables (".te") from readable values.
 */
public final class TableFiles {

    /** Sets up AdaResource so that names are read from the patch folder first. */
    public static void init() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaResource.usePatch(true);
    }

    public static void put(String name, byte[] bytes) {
        AdaResource.setFileContent(AdaResource.ResourceDirectory + "/" + name, bytes, false);
    }

    /**
     * types[c] is column c's field-type tuple; rows[r][c] are the values of row r + 1's column c,
     * a string index for type 0.
     */
    public static byte[] table(int version, String[] strings, int[][] types, int[][][] rows) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        // The offsets array holds pairs of (row id, byte offset into the data block), with row ids
        // starting at 1. Two rows give {1, 0, 2, n}, where n is row 1's size.
        int[] offsets = new int[rows.length * 2];
        for (int r = 0; r < rows.length; r++) {
            offsets[r * 2] = r + 1;
            offsets[r * 2 + 1] = d.size();
            // A row starts with one short per column giving that column's byte size. The type
            // tuple repeats across the values, so tuple {1, 3} with four values is 4 + 1 + 4 + 1 =
            // 10 bytes.
            for (int c = 0; c < types.length; c++) {
                int size = 0;
                for (int i = 0; i < rows[r][c].length; i++) {
                    size += width(types[c][i % types[c].length]);
                }
                d.writeShort(size);
            }
            for (int c = 0; c < types.length; c++) {
                for (int i = 0; i < rows[r][c].length; i++) {
                    // Type 1 writes an int, 3 a byte, and 0 or 2 a short. Any other type writes
                    // nothing, matching its width of 0.
                    int type = types[c][i % types[c].length], v = rows[r][c][i];
                    if (type == 1) d.writeInt(v);
                    else if (type == 3) d.writeByte(v);
                    else if (type == 0 || type == 2) d.writeShort(v);
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The file layout, big-endian: version; string count, with each string as a char count and
        // UTF-16 chars; column count and each type tuple; offset count and offsets; then the data
        // length and the data block.
        out.writeInt(version);
        out.writeInt(strings.length);
        for (String s : strings) {
            out.writeShort(s.length());
            out.writeChars(s);
        }
        out.writeInt(types.length);
        for (int[] tuple : types) {
            out.writeShort(tuple.length);
            for (int t : tuple) out.writeShort(t);
        }
        out.writeInt(offsets.length);
        for (int o : offsets) out.writeInt(o);
        out.writeInt(data.size());
        data.writeTo(out);
        return file.toByteArray();
    }

    /** A 4 x 4 RGBA sprite with one region, one frame and one plain part. */
    public static byte[] sprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt('n');
        out.write(new byte[17]);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        for (int v : new int[] {1, 1, 1, 0, 0, 4, 4, 0, 0, 0, 4, 4, 1}) out.writeShort(v);
        for (float v : new float[] {0, 0, 0, 1, 1, 0, 1}) out.writeFloat(v);
        out.writeInt(4);
        out.writeInt(4);
        out.writeInt(0);
        // The 64 zero bytes are the 4 x 4 RGBA pixels, gzip-compressed into the same stream.
        // finish writes the gzip trailer without closing the underlying stream.
        GZIPOutputStream pixels = new GZIPOutputStream(out);
        pixels.write(new byte[64]);
        pixels.finish();
        return bytes.toByteArray();
    }

    private static int width(int type) {
        // Byte width of one value of a field type; an unknown type takes 0 bytes.
        return type == 1 ? 4 : type == 3 ? 1 : (type == 0 || type == 2) ? 2 : 0;
    }
}
