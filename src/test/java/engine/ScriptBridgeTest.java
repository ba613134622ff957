/*
 * Checks that drawCustom, given a queued command whose target names no known custom draw, throws
 * EngineException code 3 with that target in the message.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import engine.detail.RenderCommand;

import org.junit.Test;

public class ScriptBridgeTest {
    private final ScriptBridge bridge = new ScriptBridge(null);

    /** A generic call is replayed by the name that RenderEngine.queueGenericCall stored. */
    @Test
    public void unknownQueuedCallIsReportedByName() {
        RenderCommand command = new RenderCommand();
        command.target = "noSuchDraw";
        // The target's name is what the error reports.
        command.extra = new Object();
        try {
            bridge.drawCustom(null, command);
            fail("no EngineException");
        } catch (EngineException e) {
            assertEquals(3, e.code);
            assertEquals("Don't find customDraw: noSuchDraw", e.getMessage());
        }
    }
}
