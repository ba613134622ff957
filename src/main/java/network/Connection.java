package network;

/**
 * A connection to the game server that sends OutMessages and receives InMessages.
 * The transport is the subject of issue 9; until then every call throws.
 */
public class Connection {

	public Connection(String host, int port, int connectTimeout, int readTimeout) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public boolean send(OutMessage message) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void receive(InMessage message) {
		throw new UnsupportedOperationException("network: issue 9");
	}

	public void close() {
		throw new UnsupportedOperationException("network: issue 9");
	}
}
