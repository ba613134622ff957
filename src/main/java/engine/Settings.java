/*
 * Keeps 100 lazily created color slots and wraps ResourceChecker as a typed key-value store for
 * ints, strings and booleans.
 */
package engine;

import engine.detail.Color;
import engine.detail.Variant;

/**
 * 引擎设置
 */
public final class Settings {
    /**
     * Indices must be 0 to 99; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static Color[] slots = new Color[100];
    /**
     * A single Variant is refilled and passed to ResourceChecker on every put.
     */
    private static Variant store = new Variant();

    /**
     * Both getSlot and setSlot create a missing slot with packed value 0 on first use.
     */
    public static Color getSlot(int index) {
        if (slots[index] == null) {
            slots[index] = new Color(0);
        }
        return slots[index];
    }

    public static void setSlot(int index, int packedColor) {
        if (slots[index] == null) {
            slots[index] = new Color(0);
        }
        slots[index].setPacked(packedColor);
    }

    public static void putInt(String key, int value) {
        store.setNumber(value);
        ResourceChecker.put(key, store);
    }

    public static void putString(String key, String value) {
        store.setString(value);
        ResourceChecker.put(key, store);
    }

    public static void putBoolean(String key, boolean value) {
        store.setBoolean(value);
        ResourceChecker.put(key, store);
    }

    public static boolean getBoolean(String key) {
        Variant variant = ResourceChecker.lookup(key);
        // A missing key gives false here, 0 from getInt and null from getString.
        return variant != null ? variant.getBoolean() : false;
    }

    public static int getInt(String key) {
        Variant variant = ResourceChecker.lookup(key);
        return variant != null ? variant.getInt() : 0;
    }

    public static String getString(String key) {
        Variant variant = ResourceChecker.lookup(key);
        return variant != null ? variant.getString() : null;
    }

    static {
        // Slots 0 and 1 are preset to packed values 0 and 0xffffff.
        slots[0] = new Color(0);
        slots[1] = new Color(0xffffff);
    }
}
