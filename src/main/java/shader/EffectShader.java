/*
 * Builds shader programs from entries of an effect table: loadEffectParts reads one entry as a
 * list of strings, and loadShaders turns each triple into a program registered with .vs and .fs
 * file names. Subclass constructors call loadShaders again, after this constructor has already
 * loaded effect 1.
 */
package shader;

import common.ObjectList;
import engine.EngineException;
import engine.ItemTable;
import engine.detail.ShaderBatchRenderer;
import engine.detail.Variant;

public class EffectShader extends ShaderBatchRenderer {
    /**
     * Static, so shared by every instance; setEffectFile affects only later loads.
     */
    private static String effectFile = "0039.te";

    public EffectShader() {
        loadShaders(1);
    }

    public static void setEffectFile(String effectFile) {
        EffectShader.effectFile = effectFile;
    }

    /**
     * Takes the array in the second loaded item; any exception while loading or converting is
     * printed to standard output and replaced by an EngineException with code 4.
     */
    public static String[] loadEffectParts(int index) {
        ObjectList list = new ObjectList();

        try {
            ItemTable.getTable(effectFile).loadAll(index, list, false);
            ObjectList array = ((Variant)list.get(1)).getArray();
            String result[] = new String[array.size()];

            for (int i = 0; i < array.size(); i++) {
                result[i] = ((Variant)array.get(i)).getString();
            }

            return result;
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }

        throw new EngineException(4, "Don't parse effect " + index);
    }

    @Override
    public String getName() {
        return "default";
    }

    protected void loadShaders(int effect) {
        String parts[] = loadEffectParts(effect);

        // Each program is described by a name, a vertex shader and a fragment shader
        for (int i = 0; i < parts.length; i += 3) {
            // Parts must come in full triples; one or two leftover strings put parts[i + 1] or
            // parts[i + 2] out of range.
            registerProgram(parts[i], parts[i + 1] + ".vs", parts[i + 2] + ".fs");
        }
    }
}
