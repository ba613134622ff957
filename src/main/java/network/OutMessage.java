package network;

import engine.detail.Variant;

import extend.DataStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An outgoing message: main, sub and message codes, then the Variant payload.
 *
 * The message form, the same in both directions, is the content of one adapter.AdaSocket frame
 * (a 4-byte big-endian length, then that many bytes), all numbers big-endian:
 *
 *   int mainCode, int subCode, int msgCode, int serial, then the payload
 *
 * The payload is empty (no value) or one value tagged as extend.DataStore tags them: byte 0 null;
 * 1 boolean (one byte); 2 number (int); 3 string (short length + modified UTF-8, as writeUTF);
 * 5 array (short count, then each element tagged the same way). Other values go as null.
 * The client numbers nothing (serial 0); the server's messages carry a positive message code and a
 * rising serial (0 for a message that is never dropped as a repeat), see InMessage.
 *
 * setMainCode begins a message; write, or setDataType and setDataLength, then give its payload.
 * Example: codes 1, 2, 3 and the array [7, "a"] are the 28 bytes
 * 00000001 00000002 00000003 00000000 05 0002 02 00000007 03 0001 61.
 */
public class OutMessage {

	static final int HeaderSize = 16;

	final byte[] buffer;
	int length = HeaderSize;
	private final DataOutputStream out;

	public OutMessage(int capacity) {
		buffer = new byte[capacity];
		out = new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (length >= buffer.length) {
					throw new IOException("Message over " + buffer.length + " bytes");
				}
				buffer[length++] = (byte) b;
			}
		});
	}

	private void putInt(int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	public void setMainCode(int code) {
		length = HeaderSize;
		putInt(0, code);
	}

	public void setSubCode(int code) {
		putInt(4, code);
	}

	public void setMsgCode(int code) {
		putInt(8, code);
	}

	public void write(Variant value) throws IOException {
		DataStore.writeValue(value, out);
	}

	/** The payload's tag, written by hand; 5 is an array. */
	public void setDataType(int type) throws IOException {
		out.writeByte(type);
	}

	/** The element count of an array payload written by hand. */
	public void setDataLength(int length) throws IOException {
		out.writeShort(length);
	}
}
