package network;

import engine.detail.Variant;

/**
 * An incoming message: its code, serial number and Variant payload.
 * The wire format is the subject of issue 9; until then every call throws.
 */
public class InMessage {

	public InMessage(int capacity) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public int getCode() {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public int getSerial() {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void read(Variant value) {
		throw new UnsupportedOperationException("network: issue 9");
	}
}
