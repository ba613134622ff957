/*
 * Keeps named key/value slots in a static in-memory cache and persists each one as a binary file
 * through AdaResource. selectData chooses the slot name, and every other operation except
 * readValue and writeValue works on that slot. checkSelected throws if nothing has been selected.
 * The file holds an int entry count, then for each entry a UTF key and a tagged value. Tag 1 is a
 * boolean, 2 an int, 3 a UTF string, and 5 a short count followed by that many child values. Any
 * other type is written as tag 0, and reading an unknown tag yields null.
 */
package extend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent key/value store backed by a cache + on-disk byte file.
 * Each "data slot" is selected via {@link #selectData} and then read/
 * written with {@link #putValue} / {@link #getValue}. The cache holds
 * an in-memory mirror; {@link #saveData} flushes it to disk and
 * {@link #loadData} rebuilds it.
 */
public class DataStore {
    /**
     * Null until selectData; shared by all callers, so selecting a new name redirects every later
     * call.
     */
    private static String dataName;
    /**
     * Maps a slot name to its own ChainedHashMap of String keys to Variant values.
     */
    private static common.ChainedHashMap cache = new common.ChainedHashMap();

    /**
     * Removes the current data slot from both cache and disk.
     */
    public static void deleteData() {
        try {
            // Every exception is swallowed, so calling this with no slot selected or with no file
            // present does nothing.
            checkSelected();
            cache.remove(dataName);
            adapter.AdaResource.deleteFile(dataName);
        } catch (Exception e) {
        }
    }

    public static void readValue(engine.detail.Variant value, DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 1:
                value.setBoolean(in.readBoolean());
                break;
            case 2:
                value.setNumber(in.readInt());
                break;
            case 3:
                value.setString(in.readUTF());
                break;
            case 5:
                // Children are read recursively with the same tag rules, so arrays may nest.
                int count = in.readShort();
                common.ObjectList list = new common.ObjectList();
                for (int i = 0; i < count; i++) {
                    engine.detail.Variant child = new engine.detail.Variant();
                    readValue(child, in);
                    list.add(child);
                }
                value.setArray(list);
                break;
            default:
                // Covers tag 0, which writeValue emits for unsupported types, and any unknown tag.
                value.setNull();
                break;
        }
    }

    public static void writeValue(engine.detail.Variant value, DataOutputStream out) throws IOException {
        switch (value.getType()) {
            case 1:
                out.writeByte(1);
                out.writeBoolean(value.getBoolean());
                break;
            case 2:
                out.writeByte(2);
                out.writeInt(value.getInt());
                break;
            case 3:
                out.writeByte(3);
                out.writeUTF(value.getString());
                break;
            case 5:
                out.writeByte(5);
                common.ObjectList list = value.getArray();
                out.writeShort(list.size());
                for (int i = 0; i < list.size(); i++) {
                    writeValue((engine.detail.Variant) list.get(i), out);
                }
                break;
            default:
                // Only the tag byte is written with no payload, which reads back as null.
                out.writeByte(0);
                break;
        }
    }

    public static void putValue(String key, engine.detail.Variant value) {
        checkSelected();
        common.ChainedHashMap slot = (common.ChainedHashMap) cache.get(dataName);
        // The slot's map is created lazily on the first put, so a fresh slot needs no loadData.
        if (slot == null) {
            slot = new common.ChainedHashMap();
            cache.put(dataName, slot);
        }
        slot.put(key, new engine.detail.Variant(value));
    }

    /**
     * Selects a data slot by file path. Returns whether the backing
     * file already exists so the caller can decide between
     * {@link #loadData} and a fresh slot.
     */
    public static boolean selectData(String name) {
        if (name == null) {
            throw new engine.EngineException(2, "Data name isn't null");
        }
        dataName = name;
        // Only records the name; the cache is not filled until loadData is called.
        return adapter.AdaResource.fileIsExist(name);
    }

    public static engine.detail.Variant getValue(String key) {
        checkSelected();
        common.ChainedHashMap slot = (common.ChainedHashMap) cache.get(dataName);
        // Relies on putValue or loadData having already created this slot's map.
        return (engine.detail.Variant) slot.get(key);
    }

    public static boolean loadData() {
        checkSelected();
        return readFile(dataName);
    }

    public static void removeValue(String key) {
        checkSelected();
        common.ChainedHashMap slot = (common.ChainedHashMap) cache.get(dataName);
        slot.remove(key);
    }

    public static boolean saveData() {
        checkSelected();
        return writeFile(dataName);
    }

    private static void checkSelected() {
        if (dataName == null) {
            throw new engine.EngineException(2, "Haven't select data");
        }
    }

    private static boolean readFile(String name) {
        // Replaces any cached map for this name before reading, so values put since the last save
        // are dropped even when the file is missing.
        common.ChainedHashMap slot = new common.ChainedHashMap();
        cache.put(name, slot);
        if (!adapter.AdaResource.fileIsExist(name)) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                adapter.AdaResource.getFileContent(name)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                engine.detail.Variant value = new engine.detail.Variant();
                readValue(value, in);
                slot.put(key, value);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean writeFile(String name) {
        // If no map exists for this name, the iterator call below throws inside the try and false
        // is returned.
        common.ChainedHashMap slot = (common.ChainedHashMap) cache.get(name);
        try {
            // The whole slot is serialized into memory and written in one call; 7168 is only the
            // starting buffer capacity, not a limit.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(7168);
            DataOutputStream out = new DataOutputStream(bytes);
            common.ChainedHashMap.HashIterator iter = slot.keyIterator();
            out.writeInt(slot.size());
            while (iter.hasNext()) {
                String key = (String) iter.next();
                out.writeUTF(key);
                writeValue((engine.detail.Variant) slot.get(key), out);
            }
            adapter.AdaResource.setFileContent(name, bytes.toByteArray(), false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
