package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** AdaSocket.connect: one framed request and one framed reply, on loopback. */
public class AdaSocketTest {
    @Test
    public void aRequestGetsItsFramedReplyAndAClosedPortGivesNull() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] request = AdaSocket.readBytes(in, in.readInt());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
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
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        assertNull(AdaSocket.connect("127.0.0.1", closed, 2000, "ping".getBytes()));
        assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
    }
}
