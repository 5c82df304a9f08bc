package unlimited.fc.net;

import java.io.IOException;
import java.net.DatagramPacket;

/***************************************************************************
 * Encodes the packets a UDP receiver sends back to its transmitter. The one
 * encoding is padding: with the system property
 * unlimited.fc.net.min_packet_size set, short packets are filled with zeros
 * up to that size (for links that drop very small datagrams). The
 * transmitter reads its fields from the front, so it ignores the padding.
 **************************************************************************/
public final class PacketEncoder {

	private PacketEncoder() {
	}

	private static int minPacketSize() {
		// Read again on every call, so a change to the property applies from the next packet. A
		// missing or non-numeric value gives 0, which turns padding off.
		return Integer.getInteger("unlimited.fc.net.min_packet_size", 0);
	}

	/** @return true when packets are to be encoded before they are sent */
	public static boolean isEnabled() {
		return minPacketSize() > 0;
	}

	/** @return the packet to send in place of the given one */
	public static DatagramPacket encode(DatagramPacket packet) throws IOException {
		int size = minPacketSize();
		// With a size of 0 or less, every packet passes through unchanged.
		if (packet.getLength() >= size) {
			return packet;
		}
		byte[] padded = new byte[size];
		// Copies from the packet's own offset; the rest of the new array stays zero, e.g. a 5-byte
		// packet padded to 64 ends in 59 zero bytes.
		System.arraycopy(packet.getData(), packet.getOffset(), padded, 0, packet.getLength());
		return new DatagramPacket(padded, size, packet.getSocketAddress());
	}

}
