package unlimited.core.session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.locks.LockSupport;

/***************************************************************************
 * A UDP socket whose send() is paced to a maximum rate (kbit/s, 0 for no
 * limit); sendPacket() sends at once, for small control packets.
 **************************************************************************/
public class PortSocket extends DatagramSocket {

	/** how far pacing may fall behind and catch up with a burst, in ns */
	private static final long MAX_CREDIT_NANOS = 2000000L;

	private volatile int maxRate;
	private final Object paceLock = new Object();
	private long nextSendNanos = System.nanoTime();

	/** Binds to the given local address and port. */
	public PortSocket(String localAddress, int port, int maxRate) throws SocketException {
		super(new InetSocketAddress(localAddress, port));
		this.maxRate = maxRate;
	}

	/** Binds to the given port on every local address. */
	public PortSocket(int port, int maxRate) throws SocketException {
		super(port);
		this.maxRate = maxRate;
	}

	/** Binds to a free port. */
	public PortSocket(int maxRate) throws SocketException {
		super();
		this.maxRate = maxRate;
	}

	/** @param maxRate kbit/s, 0 for no limit */
	public void setMaxRate(int maxRate) {
		this.maxRate = maxRate;
	}

	/** Sends the packet once the rate allows it. */
	@Override
	public void send(DatagramPacket packet) throws IOException {
		pace(packet.getLength());
		super.send(packet);
	}

	/** Sends the packet at once, outside the pacing. */
	public void sendPacket(DatagramPacket packet) throws IOException {
		// These packets book no slot, so they do not slow the paced data.
		super.send(packet);
	}

	private void pace(int bytes) {
		int rate = maxRate;
		if (rate <= 0) {
			return;
		}
		long wait;
		// Each packet books its own slot. 1500 bytes at 12000 kbit/s books 12000 * 1e6 / 12000 ns,
		// which is 1 ms.
		synchronized (paceLock) {
			long now = System.nanoTime();
			// After an idle spell, at most 2 ms of sending goes out unpaced. At 8000 kbit/s that
			// is 16000 bits, or 2000 bytes.
			if (nextSendNanos < now - MAX_CREDIT_NANOS) {
				nextSendNanos = now - MAX_CREDIT_NANOS;
			}
			// The wait is read before the slot is booked, so this packet waits for the time the
			// earlier packets reserved.
			wait = nextSendNanos - now;
			// kbit/s is bits per ms: bits * 1e6 / rate is ns
			nextSendNanos += bytes * 8L * 1000000L / rate;
		}
		if (wait > 0) {
			// The thread parks outside the lock, so other senders can book their slots meanwhile.
			LockSupport.parkNanos(wait);
		}
	}

}
