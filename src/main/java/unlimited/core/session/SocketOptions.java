package unlimited.core.session;

import java.io.IOException;
import java.net.DatagramSocket;

/***************************************************************************
 * Socket options for the UDP sockets of a transfer.
 **************************************************************************/
public final class SocketOptions {

	/** IP type of service asking for high throughput (RFC 1349) */
	private static final int IPTOS_THROUGHPUT = 0x08;

	private SocketOptions() {
	}

	/** Marks the socket's traffic as bulk data. */
	public static void apply(DatagramSocket socket) throws IOException {
		// setTrafficClass is only a hint: the OS or the network may ignore it.
		socket.setTrafficClass(IPTOS_THROUGHPUT);
	}

}
