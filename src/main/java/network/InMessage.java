package network;

import engine.detail.Variant;

import extend.DataStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An incoming message: its code, serial number and Variant payload, filled by Connection.receive.
 *
 * The message form is OutMessage's (int mainCode, int subCode, int msgCode, int serial, then an
 * empty payload or one value tagged as extend.DataStore tags them). getCode gives the message's
 * msgCode, which a server keeps positive: 0 means no message was waiting, -1 that the connection
 * is closed or failed, or that the message was not in this form or over the capacity. getSerial
 * gives the serial, rising from 1 for the server's messages.
 *
 * read appends the payload to the given array: an array payload's elements one by one, another
 * value as one element, an empty payload nothing. So [7, 2] and the payload ["a", true] give
 * [7, 2, "a", true].
 */
public class InMessage {

	private final byte[] buffer;
	private int length;
	private int code;

	public InMessage(int capacity) {
		buffer = new byte[capacity];
	}

	/** Takes a received frame, or null with whether the connection has ended. */
	void take(byte[] frame, boolean ended) {
		length = 0;
		if (frame == null) {
			code = ended ? -1 : 0;
		} else if (frame.length < OutMessage.HeaderSize || frame.length > buffer.length) {
			code = -1;
		} else {
			System.arraycopy(frame, 0, buffer, 0, frame.length);
			length = frame.length;
			code = getInt(8);
		}
	}

	private int getInt(int offset) {
		return (buffer[offset] << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	public int getCode() {
		return code;
	}

	public int getSerial() {
		return length > 0 ? getInt(12) : 0;
	}

	public void read(Variant value) throws IOException {
		if (length <= OutMessage.HeaderSize) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, OutMessage.HeaderSize, length - OutMessage.HeaderSize));
		Variant payload = new Variant();
		DataStore.readValue(payload, in);
		if (payload.getType() == 5) {
			for (int i = 0; i < payload.getArray().size(); i++) {
				value.append((Variant) payload.getArray().get(i));
			}
		} else {
			value.append(payload);
		}
	}
}
