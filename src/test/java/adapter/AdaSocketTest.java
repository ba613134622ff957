package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import network.server.GameServer;

import org.junit.Test;

/** The one-shot framed request, on loopback. */
public class AdaSocketTest {
    @Test
    public void oneRequestGetsOneReply() throws Exception {
        GameServer server = new GameServer(0);
        try {
            byte[] request = {0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0, 2, 0, 0, 0, 9};
            byte[] reply = request.clone();
            reply[15] = 1;
            assertArrayEquals(reply, AdaSocket.connect("127.0.0.1", server.getPort(), 2000, request));
        } finally {
            server.close();
        }
    }

    @Test
    public void noReplyGivesNull() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    s.getInputStream().read(new byte[8]);
                } catch (Exception e) {
                }
            });
            peer.start();
            assertNull(AdaSocket.connect("127.0.0.1", listener.getLocalPort(), 2000, new byte[] {1, 2, 3, 4}));
            assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
            peer.join();
        }
    }
}
