package network;

import engine.detail.Variant;

/**
 * An outgoing message: main, sub and message codes, then the Variant payload.
 * The wire format is the subject of issue 9; until then every call throws.
 */
public class OutMessage {

	public OutMessage(int capacity) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void setMainCode(int code) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void setSubCode(int code) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void setMsgCode(int code) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void write(Variant value) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void setDataType(int type) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void setDataLength(int length) {
		throw new UnsupportedOperationException("network: issue 9");
	}
}
