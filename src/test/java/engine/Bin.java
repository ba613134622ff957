/*
 * Builds test asset bytes through chained writers that append values to a DataOutputStream in
 * big-endian order. Count-prefixed helpers write lists of names, shorts and floats, and raw and
 * gzip add whole blocks. save registers the bytes under a name with TableFiles. Calls must follow
 * the field order the matching loader reads.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes test asset files field by field, big-endian as the loaders read them, and saves them as
 * loose files (see TableFiles).
 */
public final class Bin {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * out writes straight into bytes, so bytes() sees every value written so far.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);

    public Bin i(int... values) throws IOException {
        for (int v : values) out.writeInt(v);
        return this;
    }

    public Bin s(int... values) throws IOException {
        for (int v : values) out.writeShort(v);
        return this;
    }

    public Bin b(int... values) throws IOException {
        for (int v : values) out.writeByte(v);
        return this;
    }

    public Bin f(float... values) throws IOException {
        for (float v : values) out.writeFloat(v);
        return this;
    }

    public Bin z(boolean... values) throws IOException {
        for (boolean v : values) out.writeBoolean(v);
        return this;
    }

    public Bin utf(String... values) throws IOException {
        // writeUTF prefixes each string with a two-byte length and writes modified UTF-8.
        for (String v : values) out.writeUTF(v);
        return this;
    }

    /** A short count, then the names. */
    public Bin names(String... values) throws IOException {
        // writeShort keeps only the low 16 bits, so each count must fit in a short.
        return s(values.length).utf(values);
    }

    /** A short count, then the shorts. */
    public Bin shorts(int... values) throws IOException {
        return s(values.length).s(values);
    }

    /** A short count, then the floats. */
    public Bin floats(float... values) throws IOException {
        return s(values.length).f(values);
    }

    public Bin raw(byte[] data) throws IOException {
        out.write(data);
        return this;
    }

    public Bin gzip(byte[] data) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(data);
        // Closing writes the gzip trailer; without it the copied bytes would be an incomplete
        // stream.
        gz.close();
        return raw(zipped.toByteArray());
    }

    public byte[] bytes() {
        return bytes.toByteArray();
    }

    public void save(String name) {
        // toByteArray copies the buffer, so writes after save do not change the saved file.
        TableFiles.put(name, bytes());
    }
}
