/*
 * Keeps override records keyed by a string and an index in a common.ObjectList and resolves a
 * requested key and index through them. The upsert helpers create the list when null, update the
 * matching record or append a new one, and return the list so callers can keep it. Name-only
 * helpers store index and size as -1. lookup starts the target slot from the requested key and
 * index, then lets matching records redirect the key, and for indexed records the index too, to
 * their text and size.
 */
package engine.detail;

public class Slot {
    public String key;
    public int    index;
    public String text;
    public int    size;
    public Variant style;
    public String label;
    public String hint;

    public Slot() {
    }

    public Slot(final String key, final int index, final String text, final int size, final Variant style, final String label, final String hint) {
        this.key   = key;
        this.index = index;
        this.text  = text;
        this.size  = size;
        this.style = style;
        this.label = label;
        this.hint  = hint;
    }

    public static common.ObjectList upsert(common.ObjectList vector, final String key, final int index, final String text, final int size) {
        return Slot.upsertFull(vector, key, index, text, size, null, null, null);
    }

    /**
     * A record matches only on an equal key and the same index. Both the update and the append
     * wrap style in a new Variant, even when style is null.
     */
    public static common.ObjectList upsertFull(common.ObjectList vector, final String key, final int index, final String text, final int size, final Variant style, final String label, final String hint) {
        if (vector == null) {
            vector = new common.ObjectList();
        }
        for (int i = 0; i < vector.size(); ++i) {
            final Slot data = (Slot) vector.get(i);
            if (data.key.equals(key) && data.index == index) {
                data.text  = text;
                data.size  = size;
                data.style = new Variant(style);
                data.label = label;
                data.hint  = hint;
                return vector;
            }
        }
        vector.add(new Slot(key, index, text, size, new Variant(style), label, hint));
        return vector;
    }

    public static common.ObjectList upsertByName(final common.ObjectList vector, final String name, final String text) {
        return Slot.upsertFull(vector, name, -1, text, -1, null, null, null);
    }

    public static common.ObjectList upsertWithStyle(final common.ObjectList vector, final String key, final String text, final Variant style, final String label, final String hint) {
        return Slot.upsertFull(vector, key, -1, text, -1, style, label, hint);
    }

    /**
     * asset.text and asset.size are left untouched. The key must be non-null, since equals is
     * called on it.
     */
    public static void lookup(final String key, final int index, final common.ObjectList vector, final Slot asset) {
        asset.key   = key;
        asset.index = index;
        asset.style = null;
        asset.label = null;
        asset.hint  = null;
        if (vector == null || vector.size() < 1) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            final Slot data = (Slot) vector.get(i);
            // Keys match by value. The loop never stops early, so every matching entry applies
            // and the last one wins; later checks still use the original key.
            if (key.equals(data.key)) {
                // Records with index 0 or above must match the requested index and redirect both
                // key and index; negative-index records match any index and redirect only the key.
                // With ("a", -1, text "b") followed by ("a", 2, text "c", size 5), lookup("a", 2)
                // first sets key "b", then key "c" and index 5.
                if (data.index >= 0) {
                    if (data.index != index) {
                        continue;
                    }
                    asset.key   = data.text;
                    asset.index = data.size;
                } else {
                    asset.key   = data.text;
                }
                asset.style = data.style;
                asset.label = data.label;
                asset.hint  = data.hint;
            }
        }
    }
}
