/*
 * Reassembles the checked-in listing and compares each result byte for byte with the shipped asset
 * of the same name. Editing the listing without regenerating the assets, or the reverse, fails the
 * test.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class ScriptListingTest {
    /** Regenerate with: java engine.ScriptAssembler src/main/scripts/scripts.lst src/main/assets */
    @Test
    public void shippedScriptsAreWhatTheListingGives() throws Exception {
        String listing = new String(Files.readAllBytes(new File("src/main/scripts/scripts.lst").toPath()), StandardCharsets.UTF_8);
        Map<String, byte[]> files = ScriptAssembler.assemble(listing);
        // Pins the set of file names and their listing order, which assemble preserves.
        assertEquals("[edition.cs, config.cs, start.cs]", files.keySet().toString());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File("src/main/assets", file.getKey()).toPath()));
        }
    }
}
