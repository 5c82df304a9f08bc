package unlimited.core.util;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************
 * Receive packets shared by the UDP receivers of the process, reused once
 * given back. Each can hold the largest UDP datagram; their number stays
 * within a quarter of the heap, past which take() answers null.
 **************************************************************************/
public class PacketPool {

	static final int PACKET_BYTES = 65536;

	/**
	 * A quarter of the heap divided by 64 KiB per packet; e.g. a 1 GiB heap allows 4096 packets.
	 */
	private static final PacketPool instance =
			new PacketPool((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4 / PACKET_BYTES));

	private final int maxPackets;
	private final AtomicInteger created = new AtomicInteger();
	private final ConcurrentLinkedQueue<DatagramPacket> free = new ConcurrentLinkedQueue<DatagramPacket>();

	PacketPool(int maxPackets) {
		this.maxPackets = maxPackets;
	}

	public static PacketPool getInstance() {
		return instance;
	}

	/** @return a packet ready to receive into, or null when all are in use */
	public DatagramPacket take() {
		DatagramPacket packet = free.poll();
		if (packet == null) {
			// The slot is reserved before allocating and given back on overshoot, so concurrent
			// callers never create more than maxPackets in total.
			if (created.incrementAndGet() > maxPackets) {
				created.decrementAndGet();
				return null;
			}
			byte[] buf = new byte[PACKET_BYTES];
			return new DatagramPacket(buf, buf.length);
		}
		// A receive shrinks the length to the datagram's size, so the full length is restored
		// before reuse.
		packet.setData(packet.getData(), 0, PACKET_BYTES);
		return packet;
	}

	public void release(DatagramPacket packet) {
		if (packet != null) {
			free.offer(packet);
		}
	}

}
