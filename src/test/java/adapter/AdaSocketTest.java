/*
 * Exercises AdaSocket.connect against loopback peers: a hand-written echo peer, a port that was
 * just closed, a GameServer, and a listener that accepts at the socket level but never answers.
 * Requests and replies are framed as a 4-byte length followed by that many bytes. Failures return
 * null and set a static error code that a later success clears.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import network.server.GameServer;

import org.junit.Test;

/** AdaSocket.connect: one framed request and one framed reply, on loopback. */
public class AdaSocketTest {
    @Test
    public void aRequestGetsItsFramedReplyAndAClosedPortGivesNull() throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 on loopback keeps the peer local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads the length prefix, then exactly that many request bytes.
                    byte[] request = AdaSocket.readBytes(in, in.readInt());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The reply frame is one byte longer than the request, so "ping" comes back as
                    // "ping!".
                    out.writeInt(request.length + 1);
                    out.write(request);
                    out.write('!');
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            peer.start();
            assertArrayEquals("ping!".getBytes(), AdaSocket.connect("127.0.0.1", server.getLocalPort(), 2000, "ping".getBytes()));
            peer.join();
        }

        int closed;
        // Opening and then closing a server socket yields a port that refuses connections, at
        // least until something else takes it.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        assertNull(AdaSocket.connect("127.0.0.1", closed, 2000, "ping".getBytes()));
        assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
    }

    /**
     * The 10-second limit ends the run if a connect blocks past its own timeout.
     */
    @Test(timeout = 10000)
    public void aDroppedOrSilentPeerGivesNullAndALaterSuccessClearsTheError() throws Exception {
        GameServer server = new GameServer(0);
        // The stand-in drops a request shorter than its 16-byte header unanswered.
        assertNull(AdaSocket.connect("127.0.0.1", server.getPort(), 2000, "ping".getBytes()));
        assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
        // A 16-byte request gets a 16-byte reply, and the error code left by the previous failure
        // goes back to 0.
        assertEquals(16, AdaSocket.connect("127.0.0.1", server.getPort(), 2000, new byte[16]).length);
        assertEquals(0, AdaSocket.getErrorCode());
        server.close();
        // Connected by the backlog but never answered: the reply read times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connection completes through the listen backlog without accept, so only the 200
            // ms read timeout ends the call.
            assertNull(AdaSocket.connect("127.0.0.1", silent.getLocalPort(), 200, new byte[16]));
        }
    }
}
