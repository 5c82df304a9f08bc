package unlimited.core.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/***************************************************************************
 * Opens UDP sockets.
 **************************************************************************/
public final class DatagramSockets {

	private DatagramSockets() {
	}

	/**
	 * @param port local port
	 * @param address local address; null or empty for every address
	 * @return a socket bound to the port on that address
	 */
	public static DatagramSocket bind(int port, String address) throws IOException {
		// A null or empty address binds the wildcard address. Port 0 lets the OS pick a free port.
		if (address == null || address.isEmpty()) {
			return new DatagramSocket(port);
		}
		// An address that does not resolve makes the bind fail.
		return new DatagramSocket(new InetSocketAddress(address, port));
	}

}
