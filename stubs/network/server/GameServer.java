/*
 * Stand-in for the game server, which is not rebuilt here: a small TCP server on this machine's
 * loopback address that speaks the client's framing and message form (adapter.AdaSocket frames
 * holding the messages network.OutMessage describes). It answers each request, to the client that
 * sent it, with a reply that carries the request's three codes and payload and the next serial
 * (1, 2, 3, ...), and can push a message unasked to every connected client, or send the last
 * message again to every client.
 *
 * Start: java -cp <classes> network.server.GameServer [port]
 * It prints the port (an ephemeral one when none is given) and pushes each line typed on its
 * input, "<msgCode> <text>", as a message whose payload is [text]; it stops on Ctrl-C.
 */
package network.server;

import engine.detail.Variant;

import extend.DataStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements Runnable {
	private static final int HeaderSize = 16;

	private final ServerSocket listener;
	private final List<DataOutputStream> clients = new ArrayList<DataOutputStream>();
	private int serial;
	private byte[] last;

	public GameServer(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "GameServer " + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = listener.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket socket) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(socket.getOutputStream());
			synchronized (this) {
				if (listener.isClosed()) {
					throw new IOException("closed");
				}
				clients.add(out);
			}
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				if (request.length < HeaderSize) {
					break;
				}
				send(request, out);
			}
		} catch (IOException e) {
			// the client went away
		}
		synchronized (this) {
			clients.remove(out);
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Sends the message with the next serial, which it returns, to the client to, or to all if null. */
	private synchronized int send(byte[] message, DataOutputStream to) {
		serial++;
		message[12] = (byte) (serial >>> 24);
		message[13] = (byte) (serial >>> 16);
		message[14] = (byte) (serial >>> 8);
		message[15] = (byte) serial;
		last = message;
		if (to == null) {
			resend();
		} else {
			write(to, message);
		}
		return serial;
	}

	/** Pushes a message unasked; returns its serial. */
	public int push(int mainCode, int subCode, int msgCode, Variant payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(mainCode);
		out.writeInt(subCode);
		out.writeInt(msgCode);
		out.writeInt(0);
		DataStore.writeValue(payload, out);
		return send(bytes.toByteArray(), null);
	}

	/** Sends the last message again, with its serial, as a server repeating itself would. */
	public synchronized void resend() {
		if (last == null) {
			return;
		}
		for (DataOutputStream out : clients) {
			write(out, last);
		}
	}

	private static void write(DataOutputStream out, byte[] message) {
		try {
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		} catch (IOException e) {
			// serve drops the client
		}
	}

	/** Stops listening and closes every client's connection. */
	public synchronized void close() throws IOException {
		listener.close();
		for (DataOutputStream out : clients) {
			out.close();
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("GameServer on 127.0.0.1:" + server.getPort());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = input.readLine()) != null) {
			String[] parts = line.trim().split(" ", 2);
			try {
				Variant payload = new Variant();
				payload.append(new Variant(parts.length > 1 ? parts[1] : ""));
				System.out.println("pushed serial " + server.push(0, 0, Integer.parseInt(parts[0]), payload));
			} catch (NumberFormatException e) {
				System.out.println("usage: <msgCode> <text>");
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
