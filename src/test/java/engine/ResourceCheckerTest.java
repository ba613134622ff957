/*
 * Assembles a text listing into script files and runs them through ScriptBridge and
 * ResourceChecker, checking return values, native calls, writes by reference, yielding scenes and
 * the release of scenes. setUp clears every checker, installs the listing and builds a bridge
 * whose dispatchFunction records each native call. Hold_0 can pause the calling scene, and Probe_2
 * calls back into the running script. Globals stored by the scripts are read back through
 * Settings, so a tick's effect shows in a counter such as ticks or Stage.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adapter.AdaResource;

import engine.detail.Variant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceCheckerTest {
    /**
     * t.cs holds a Main_0 that counts ticks in a global and yields each pass, plus functions for
     * values, structs, arrays and reference arguments; c.cs holds a Main_0 that yields once
     * between two writes of Stage.
     */
    private static final String LISTING = String.join("\n",
            "file t.cs",
            "struct Point x,y",
            "func Main_0",
            "    int 0",
            "    gstore ticks",
            "next:",
            "    call Hold_0",
            "    pop",
            "    gload ticks",
            "    int 1",
            "    add",
            "    gstore ticks",
            "    yield",
            "    jmp next",
            "end",
            // [0+..+(p-1), q, null, "end"], built through a struct and the array instructions
            "func Sum_2 p q",
            "    var s i pt list",
            "    int 0",
            "    store s",
            "    int 0",
            "    store i",
            "loop:",
            "    load i",
            "    load p",
            "    lt",
            "    jf done",
            "    load s",
            "    load i",
            "    add",
            "    store s",
            "    load i",
            "    int 1",
            "    add",
            "    store i",
            "    jmp loop",
            "done:",
            "    new Point",
            "    store pt",
            "    load pt",
            "    str \"y\"",
            "    load q",
            "    set",
            "    new",
            "    load s",
            "    append",
            "    int 0",
            "    load pt",
            "    str \"x\"",
            "    get",
            "    insert",
            "    load pt",
            "    str \"y\"",
            "    get",
            "    append",
            "    store list",
            "    load list",
            "    int 0",
            "    remove",
            "    pop",
            "    load list",
            "    int 3",
            "    str \"end\"",
            "    set",
            "    load list",
            "    retv",
            "end",
            "func Ask_1 v",
            "    var out",
            "    load v",
            "    ref out",
            "    call Probe_2",
            "    load v",
            "    ref out",
            "    call Probe_2",
            "    add",
            "    load out",
            "    add",
            "    retv",
            "end",
            "func Twice_1 v",
            "    load v",
            "    load v",
            "    add",
            "    retv",
            "end",
            "func Nothing_0",
            "    ret",
            "end",
            "file c.cs",
            "func Main_0",
            "    int 1",
            "    gstore Stage",
            "    yield",
            "    int 2",
            "    gstore Stage",
            "    ret",
            "end");

    /**
     * Each native call as its name followed by its argument count, such as Probe_22 for Probe_2
     * with two arguments.
     */
    private final List<String> natives = new ArrayList<String>();
    /**
     * When set, Hold_0 pauses the scene that called it.
     */
    private boolean hold;
    private ScriptBridge bridge;

    @Before
    public void setUp() throws Exception {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaResource.usePatch(true);
        // Drops every scene from the previous test, so counts and ticks start from nothing.
        ResourceChecker.clearAll();
        install(LISTING);
        bridge = new ScriptBridge(null) {
            @Override
            public Variant dispatchFunction(ResourceChecker scene, String name, Variant[] args) {
                natives.add(name + args.length);
                if (name.equals("Hold_0")) {
                    if (hold) {
                        pauseScene();
                    }
                    return null;
                }
                // Probe_2: its by-reference result is Twice_1 of its first argument, called back
                // into the running script; it returns "r" and the count of calls.
                args[1].resolve().assign(callFunction("Twice_1", new Variant[] { args[0] }));
                // Writes into the bridge's result, which the next native call reuses;
                // natives.size() makes the first call r1 and the second r2.
                result.setString("r" + natives.size());
                return result;
            }
        };
    }

    /**
     * Assembles the listing into one byte array per file name and writes each into the update
     * directory, replacing any file of the same name.
     */
    static void install(String listing) throws Exception {
        for (Map.Entry<String, byte[]> file : ScriptAssembler.assemble(listing).entrySet()) {
            Files.write(new File(AdaResource.getBaseDirectory() + AdaResource.UpdateDirectory, file.getKey()).toPath(),
                    file.getValue());
        }
    }

    @Test
    public void functionsReturnTheirValues() {
        bridge.loadScene("t.cs", 16, 32, 256);
        Variant[] args = { new Variant(4), new Variant(1000) };
        // Sum_2(4, 1000): s = 0+1+2+3 = 6. The list [6] gets x, never set and so null, inserted at
        // 0 and y 1000 appended, giving [null, 6, 1000]. Removing index 0 leaves [6, 1000], and
        // setting index 3 pads with null.
        assertEquals("[6,1000,jsnull,end]", bridge.callFunction("Sum_2", args).toString());
        // An argument passed by value keeps 4 after the call.
        assertEquals(4, args[0].getInt());
        // A function ending in ret without a value returns null.
        assertNull(bridge.callFunction("Nothing_0", null));
    }

    @Test
    public void nativesGetArgumentsAndWriteByReference() {
        bridge.loadScene("t.cs", 16, 32, 256);
        // Each shared result is copied at once ("r1" survives the second call); out holds 2 * 4.
        assertEquals("r1r28", bridge.callFunction("Ask_1", new Variant[] { new Variant(4) }).toString());
        // Only the Probe_2 calls are recorded; Twice_1, called back from the native, runs inside
        // the script.
        assertEquals("[Probe_22, Probe_22]", natives.toString());
    }

    @Test
    public void scenesTickUntilSuspendedAndGoOnWhenResumed() {
        bridge.loadScene("t.cs", 16, 32, 256);
        // The first tick runs Main_0 from the start: ticks is set to 0, Hold_0 returns, ticks
        // becomes 1 and the scene yields.
        ResourceChecker.tick();
        assertEquals(1, Settings.getInt("ticks"));
        // A native that suspends its own scene stops the thread right after it.
        hold = true;
        // The first of these ticks stops right after Hold_0, and the second finds the scene
        // paused, so ticks stays 1.
        ResourceChecker.tick();
        ResourceChecker.tick();
        assertEquals(1, Settings.getInt("ticks"));
        hold = false;
        // The scene goes on after Hold_0, adds one and yields again, bringing ticks to 2.
        bridge.resumeScene();
        ResourceChecker.tick();
        assertEquals(2, Settings.getInt("ticks"));
        // A new scene releases the one before it.
        bridge.loadScene("start.cs", 16, 32, 256);
        ResourceChecker.tick();
        // t.cs no longer runs, start.cs's first tick sets startFrames to 1, and only one checker
        // remains.
        assertEquals(2, Settings.getInt("ticks"));
        assertEquals(1, Settings.getInt("startFrames"));
        assertEquals(1, ResourceChecker.getTotalCount());
    }

    @Test
    public void immediateCheckerRunsWhatItsCallLeft() {
        // Created with the flag true, the checker's call runs Main_0 up to its yield, setting
        // Stage to 1, and returns null; run() then finishes it.
        ResourceChecker checker = ResourceChecker.create(bridge, 0, 0, 0, true);
        checker.load("c.cs");
        assertNull(checker.call("Main_0", null));
        assertEquals(1, Settings.getInt("Stage"));
        checker.run();
        assertEquals(2, Settings.getInt("Stage"));
        // This checker is not counted in the total.
        assertEquals(0, ResourceChecker.getTotalCount());
    }

    @Test
    public void clearAllReleasesScenesAndRereadsScripts() throws Exception {
        bridge.loadScene("t.cs", 16, 32, 256);
        // Replaces t.cs on disk while the old scene is loaded; after clearAll, loading again reads
        // the new file, whose Nothing_0 returns 5.
        install("file t.cs\nfunc Nothing_0\n int 5\n retv\nend\n");
        ResourceChecker.clearAll();
        assertEquals(0, ResourceChecker.getTotalCount());
        bridge.loadScene("t.cs", 16, 32, 256);
        assertEquals(5, bridge.callFunction("Nothing_0", null).getInt());
    }
}
