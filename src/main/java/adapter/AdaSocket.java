/*
 * Speaks a length-prefixed TCP protocol in which each message is a 4-byte big-endian length
 * followed by that many bytes. An instance keeps one connection open and hands out its data
 * streams, and the caller frames the messages. The static connect performs a single request and
 * reply on a fresh socket. It reports failures through a static error code. readBytes is the
 * shared helper that reads exactly a given length.
 */
package adapter;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AdaSocket {
    public static final int Error_Security = 1;
    public static final int Error_IO       = 2;

    public static final int ReceiveBufferSize = 65536;
    public static final int SendBufferSize    = 65536;

    /**
     * Static; set by the most recent connect call.
     */
    private static int errorCode;

    private Socket socket;
    private DataInputStream dis;
    private DataOutputStream dos;

    /**
     * Both times are in milliseconds, 0 meaning no limit: how long connecting may take, and how
     * long a read may wait before it fails with a SocketTimeoutException.
     */
    public AdaSocket(String addr,int port,int connectTimeout,int readTimeout) throws SecurityException,IOException {
        socket = new Socket();
        socket.setSendBufferSize(SendBufferSize);
        socket.setReceiveBufferSize(ReceiveBufferSize);
        // addr may be a host name, which InetAddress.getByName resolves before connecting.
        socket.connect(new InetSocketAddress(InetAddress.getByName(addr),port),connectTimeout);
        socket.setSoTimeout(readTimeout);
        // Disables Nagle's algorithm so small writes are sent at once.
        socket.setTcpNoDelay(true);
        dos = new DataOutputStream(socket.getOutputStream());
        dis = new DataInputStream(socket.getInputStream());
    }

    /**
     * Sends one request, reads one reply and closes; timeout (milliseconds) bounds connecting and
     * each read. Each call clears errorCode; failures set it and return null.
     */
    public static byte[] connect(String addr,int port,int timeout,byte[] request) {
        Socket socket;
        errorCode = 0;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(addr),port),timeout);
            socket.setSoTimeout(timeout);
            socket.setTcpNoDelay(true);
        } catch (SecurityException e) {
            errorCode = Error_Security;
            return null;
        } catch (IOException e) {
            errorCode = Error_IO;
            return null;
        }

        DataInputStream dis;
        DataOutputStream dos;
        int length;
        byte[] data = null;
        try {
            dos = new DataOutputStream(socket.getOutputStream());
            // Request framing: the length first, then the payload.
            dos.writeInt(request.length);
            dos.write(request);
            dos.flush();
            dis = new DataInputStream(socket.getInputStream());
            length = dis.readInt();
            data = readBytes(dis,length);
        } catch (Exception e) {
            errorCode = Error_IO;
        }
        try {
            socket.close();
        } catch (IOException e) {
            errorCode = Error_IO;
            return null;
        }
        return data;
    }
    public static int getErrorCode() {
        return errorCode;
    }
    /**
     * Loops because a read may return fewer bytes than asked. For example, length 100000 reads at
     * most 65536, then the remaining 34464. Length 0 returns an empty array.
     */
    public static byte[] readBytes(DataInputStream dis,int length) throws IOException {
        if(length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        int chunkSize = Math.min(length,ReceiveBufferSize);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while(remaining > 0) {
            int n = dis.read(chunk,0,Math.min(remaining,chunk.length));
            if(n < 0) {
                throw new EOFException();
            }
            bos.write(chunk,0,n);
            remaining -= n;
        }
        return bos.toByteArray();
    }
    /**
     * The fields are cleared only if close succeeds, and errors are ignored.
     */
    public void close() {
        try {
            socket.close();
            dis = null;
            dos = null;
            socket = null;
        } catch (Exception e) {}
    }
    public DataInputStream getInputStream() {
        return dis;
    }
    public DataOutputStream getOutputStream() {
        return dos;
    }
}
