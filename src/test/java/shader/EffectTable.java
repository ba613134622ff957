/*
 * Turns ROWS into the bytes of the effect table and main writes them over FILE. build gives each
 * distinct string an id in the order it is first met, so repeats across and within rows share one
 * id. Each row becomes two columns: the id of its name and the ids of the remaining entries. The
 * string pool and the rows then go to TableFiles.table.
 */
package shader;

import engine.TableFiles;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The readable form of the shipped effect table src/main/assets/0039.te, and its writer
 * (run main to regenerate the file). Row r + 1 is ROWS[r]: column 0 names the effect, column 1 is
 * the list of (program, vertex file, fragment file) triples that EffectShader.loadShaders reads.
 * Rows 5, 7 and 8 are read by no shader; row 9 is ExtShader(9).
 */
public final class EffectTable {
    /**
     * Relative path, so main has to run with the project root as its working directory.
     */
    static final String FILE = "src/main/assets/0039.te";

    /**
     * The "unused" rows hold their places so the rows that follow keep their numbers.
     */
    static final String[][] ROWS = {
        {"default",
            "skeleton1", "skeleton", "texture", "skeleton2", "skeleton", "texture_alpha",
            "mesh1", "mesh", "texture", "mesh2", "mesh", "texture_alpha",
            "quadrangle1", "quadrangle", "texture", "quadrangle2", "quadrangle", "texture_alpha",
            "particle01", "particle0", "texture", "particle02", "particle0", "texture_alpha",
            "particle11", "particle1", "texture", "particle12", "particle1", "texture_alpha",
            "shape", "shape", "shape", "lightmap", "mesh", "texture_fog"},
        {"bright",
            "skeleton1", "skeleton", "bright", "skeleton2", "skeleton", "bright_alpha",
            "mesh1", "mesh", "bright", "mesh2", "mesh", "bright_alpha",
            "quadrangle1", "quadrangle", "bright", "quadrangle2", "quadrangle", "bright_alpha"},
        {"gray",
            "skeleton1", "skeleton", "gray", "skeleton2", "skeleton", "gray_alpha",
            "mesh1", "mesh", "gray", "mesh2", "mesh", "gray_alpha",
            "quadrangle1", "quadrangle", "gray", "quadrangle2", "quadrangle", "gray_alpha"},
        {"outline",
            "skeleton_outline", "skeleton_outline", "outline", "mesh_outline", "mesh_outline", "outline"},
        {"unused"},
        {"fog",
            "skeleton_outline_fog", "skeleton_outline", "outline_fog", "mesh_outline_fog", "mesh_outline", "outline_fog",
            "skeleton1_fog", "skeleton", "texture_fog", "skeleton2_fog", "skeleton", "texture_alpha_fog",
            "mesh1_fog", "mesh", "texture_fog", "mesh2_fog", "mesh", "texture_alpha_fog",
            "quadrangle1_fog", "quadrangle", "texture_fog", "quadrangle2_fog", "quadrangle", "texture_alpha_fog"},
        {"unused"},
        {"unused"},
        {"silhouette",
            "quadrangle1", "quadrangle", "silhouette", "quadrangle2", "quadrangle", "silhouette_alpha"},
    };

    static byte[] build() throws IOException {
        ArrayList<String> strings = new ArrayList<String>();
        int[][][] rows = new int[ROWS.length][2][];
        for (int r = 0; r < ROWS.length; r++) {
            int[] ids = new int[ROWS[r].length];
            for (int i = 0; i < ids.length; i++) {
                // A repeat maps to its first id: in row 0, "default" is 0, "skeleton1" 1,
                // "skeleton" 2, "texture" 3, "skeleton2" 4, and the second "skeleton" is 2 again.
                if (!strings.contains(ROWS[r][i])) {
                    strings.add(ROWS[r][i]);
                }
                ids[i] = strings.indexOf(ROWS[r][i]);
            }
            rows[r][0] = new int[] {ids[0]};
            // Everything after the name, flattened triples included.
            rows[r][1] = java.util.Arrays.copyOfRange(ids, 1, ids.length);
        }
        return TableFiles.table(100, strings.toArray(new String[0]), new int[][] {{0}, {0}}, rows);
    }

    public static void main(String[] args) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(FILE)) {
            out.write(build());
        }
    }
}
