/*
 * Exercises the engine's server connection over loopback. Each test boots a GameEngine through
 * EngineScriptsTest.Host, starts a GameServer and connects to its port; tearDown disconnects and
 * closes the server. Messages are read by next(), which polls handleMessage the way the frame loop
 * does. The tests cover round trips of nested values, server pushes, the dropping of a resent
 * message, and type-0 messages after the connection closes or never opens.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import common.ObjectList;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import engine.detail.Variant;

import network.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server messages through GameEngine's connect, sendRequest and handleMessage, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    private GameEngine game;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        game = EngineScriptsTest.Host.boot();
        server = new GameServer(0);
        game.connect("127.0.0.1", server.getPort(), 2000, 0);
    }

    @After
    public void tearDown() throws Exception {
        game.disconnect();
        server.close();
    }

    /**
     * Wraps each value by its Java type and passes Variants through, so calls can nest to build
     * deep arrays. Any value that is not a Variant, String or Boolean is cast to Integer and
     * throws ClassCastException otherwise.
     */
    static Variant array(Object... values) {
        ObjectList list = new ObjectList();
        for (Object v : values) {
            list.add(v instanceof Variant ? (Variant) v : v instanceof String ? new Variant((String) v)
                    : v instanceof Boolean ? new Variant((Boolean) v) : new Variant((Integer) v));
        }
        return new Variant(list);
    }

    /** Polls as the frame loop does until a message (or the end) comes; "" means none yet. */
    private Variant next() throws InterruptedException {
        // 500 polls 10 ms apart give the reply about five seconds. A type-0 result is returned
        // like any other, which the closed-connection tests rely on.
        Variant message = new Variant();
        for (int i = 0; i < 500; i++) {
            game.handleMessage(message);
            if (message.getType() != 3) {
                return message;
            }
            assertEquals("", message.getString());
            Thread.sleep(10);
        }
        throw new AssertionError("no message");
    }

    @Test
    public void requestsAndPushesRoundTripAndRepeatsAreDropped() throws Exception {
        Variant nothing = new Variant();
        game.handleMessage(nothing);
        assertEquals("", nothing.getString());

        // The reply starts with the request's third argument and then 2, followed by the payload
        // in order. A null element comes back as jsnull.
        assertTrue(game.sendRequest(1, 2, 3, array(-7, "héllo", true, array(false, array("deep", 2147483647)), new Variant())));
        Variant reply = next();
        assertEquals("[3,2,-7,héllo,true,[false,[deep,2147483647]],jsnull]", reply.toString());
        ObjectList items = reply.getArray();
        // Types survive the trip: the string is type 3, the boolean type 1, and the deepest value,
        // Integer.MAX_VALUE, is type 2.
        assertEquals(3, ((Variant) items.get(3)).getType());
        assertEquals(1, ((Variant) items.get(4)).getType());
        assertEquals(2, ((Variant) ((Variant) ((Variant) items.get(5)).getArray().get(1)).getArray().get(1)).getType());

        // A null request goes out as an empty array; the server answers with its codes alone.
        assertTrue(game.sendRequest(4, 5, 6, new Variant()));
        assertEquals("[6,2]", next().toString());

        server.push(0, 0, 9, array("pushed"));
        assertEquals("[9,2,pushed]", next().toString());
        // After resend, the next message read is the push of 10 rather than a second 9, so the
        // repeat is not delivered.
        server.resend();
        server.push(0, 0, 10, new Variant(1));
        assertEquals("[10,2,1]", next().toString());
        assertEquals(4, Settings.getInt("lastReceCode"));
    }

    @Test
    public void aClosedConnectionReadsAsNull() throws Exception {
        assertTrue(game.sendRequest(1, 2, 3, array(0)));
        assertEquals("[3,2,0]", next().toString());
        server.push(0, 0, 8, array(1));
        // The push sent before the close is still delivered. Then one type-0 message marks the
        // end, and later requests return false.
        server.close();
        assertEquals("[8,2,1]", next().toString());
        assertEquals(0, next().getType());
        assertFalse(game.sendRequest(1, 2, 3, array(1)));

        // Nothing is left behind by a restart: no connection reads as no message.
        game.restart();
        Variant message = new Variant();
        // After restart, handleMessage gives the empty-text "nothing yet" answer rather than a
        // type-0 message.
        game.handleMessage(message);
        assertEquals("", message.getString());
    }

    @Test
    public void aFailedConnectReadsAsNull() throws Exception {
        // A port held by an unconnected socket: nothing listens there, and no one else can take it.
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // The socket closes when the block ends, so connect is tried while the port is still
            // held.
            game.connect("127.0.0.1", held.getLocalPort(), 2000, 0);
        }
        assertFalse(game.sendRequest(1, 2, 3, array(1)));
        // A failed connect also produces a type-0 message, and sendRequest returns false.
        assertEquals(0, next().getType());
    }
}
