package network;

import adapter.AdaSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A connection to the game server that sends OutMessages and receives InMessages, each message one
 * adapter.AdaSocket frame (a 4-byte big-endian length, then the message; the form is written down
 * in OutMessage).
 *
 * The constructor connects at once, waiting at most connectTimeout milliseconds; a failed connect
 * leaves a closed connection. A reader thread then takes the server's frames and queues them, so
 * receive never waits; readTimeout milliseconds without a frame (0: no limit), a read error or the
 * server closing ends the connection. receive hands over the queued messages first, then reports
 * the end (code -1). send writes on the calling thread; a failed write closes the connection.
 */
public class Connection implements Runnable {

	private AdaSocket socket;
	private final ConcurrentLinkedQueue<byte[]> received = new ConcurrentLinkedQueue<byte[]>();
	private volatile boolean closed;

	public Connection(String host, int port, int connectTimeout, int readTimeout) {
		try {
			socket = new AdaSocket(host, port, connectTimeout, readTimeout);
			Thread reader = new Thread(this, "Connection " + host + ":" + port);
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			closed = true;
		}
	}

	@Override
	public void run() {
		try {
			DataInputStream in = socket.getInputStream();
			while (!closed) {
				received.add(AdaSocket.readBytes(in, in.readInt()));
			}
		} catch (Exception e) {
			// The server closing (end of stream) is no error.
			if (!closed && !(e instanceof EOFException)) {
				e.printStackTrace(System.out);
			}
		}
		close();
	}

	public boolean send(OutMessage message) {
		if (closed) {
			return false;
		}
		try {
			DataOutputStream out = socket.getOutputStream();
			out.writeInt(message.length);
			out.write(message.buffer, 0, message.length);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			close();
			return false;
		}
	}

	public void receive(InMessage message) {
		// The end is read before the queue: frames queued before it are handed over first.
		boolean ended = closed;
		message.take(received.poll(), ended);
	}

	public void close() {
		closed = true;
		if (socket != null) {
			socket.close();
		}
	}
}
