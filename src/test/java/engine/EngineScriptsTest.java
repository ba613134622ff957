package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaContext;
import adapter.AdaManager;
import adapter.AdaResource;

import emulator.Emulator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's own scripts run through the VM as the GameEngine constructor starts them. */
@RunWith(RobolectricTestRunner.class)
public class EngineScriptsTest {
    public static class Host extends Emulator {
        public GameEngine game;

        @Override
        public AdaManager getAdaManager(AdaContext context) {
            return game = (GameEngine) super.getAdaManager(context);
        }

        /** Boots the engine as AdaApplication.onCreate does, without the frame thread. */
        public static GameEngine boot() {
            Host host = Robolectric.buildActivity(Host.class).get();
            AdaResource.initialize(host);
            new AdaContext(host);
            return host.game;
        }
    }

    private GameEngine game;

    @Before
    public void setUp() {
        game = Host.boot();
    }

    @Test
    public void startRunsTheConfigScriptsAndTicksTheStartScene() {
        assertEquals(1280, Settings.getInt("MaxScreenW"));
        assertEquals(540, Settings.getInt("MinScreenH"));
        assertEquals(30, game.getFramePerSecond());
        assertEquals(65536, Settings.getInt("TotalMemory"));
        assertEquals("", Settings.getString("UploadKey"));
        game.updateFrame();
        game.updateFrame();
        assertEquals(2, Settings.getInt("startFrames"));

        // A state pushed by a temporary switch comes back, its scene going on where it stopped.
        ScriptBridge start = game.getCurrentState();
        game.switchState("Game", true);
        game.updateFrame();
        assertEquals(1, Settings.getInt("startFrames"));
        game.nextState();
        game.updateFrame();
        assertSame(start, game.getCurrentState());
        assertEquals(2, Settings.getInt("startFrames"));
        assertTrue(start.currentScene.isForeground());
        // The dropped state's scene is released; with nothing to go back to, the game goes on.
        assertEquals(1, ResourceChecker.getTotalCount());
        game.nextState();
        game.updateFrame();
        assertEquals(3, Settings.getInt("startFrames"));
        // A restart releases every state it drops, a stacked one too, and starts one scene.
        game.switchState("Game", true);
        game.restart();
        assertEquals(1, ResourceChecker.getTotalCount());
    }

    @Test
    public void aScriptErrorReportsTheCallStack() throws Exception {
        ResourceCheckerTest.install("file e.cs\nfunc Main_0\n int 3\n call Fail_1\n pop\n ret\nend\n"
                + "func Fail_1 v\n load v\n str \"x\"\n lt\n retv\nend\n");
        Settings.putString("sceneScript", "e.cs");
        game.switchState("Game", false);
        try {
            game.updateFrame();
            fail();
        } catch (EngineException e) {
            assertEquals(4, e.code);
            assertTrue(e.getMessage(), e.getMessage().startsWith("Call function stack :\r\ne.cs:Main_0\r\ne.cs:Fail_1\r\n"));
        }
    }
}
