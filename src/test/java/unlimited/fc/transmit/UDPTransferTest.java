/*
 * Runs a UDPReceiver and a UDPTransmitter on their own threads over loopback, both built from one
 * TransferConfig and one ServiceVersion, then compares the file written at the receiver byte for
 * byte with the source. The receiver and transmitter helpers set matching ids (7) and hand the
 * receiver's ports to the transmitter, either directly or through a Relay. The Relay sits between
 * the two ends to drop, corrupt or mute datagrams and to count what passes. run waits for the
 * receiver to finish before it marks the transmitter complete, joins it and releases its threads.
 * Source files come from file, whose random generator is seeded by the size, so each run sends the
 * same bytes.
 */
package unlimited.fc.transmit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import unlimited.core.session.ServiceVersion;

/***************************************************************************
 * A UDPTransmitter sends files to a UDPReceiver over 127.0.0.1, set up as
 * the control layer does it.
 **************************************************************************/
@Timeout(60)
class UDPTransferTest {

	private static final ServiceVersion VERSION = new ServiceVersion(true, true, true, false);
	/**
	 * 256 KiB (262144 bytes), the block size every test uses unless it sets its own.
	 */
	private static final int BLOCK = 256 * 1024;

	@TempDir
	Path dir;

	/**
	 * On the scale of the cancel test, where 20000 is 2.5 MB/s, this maxRate of 400000 is 50 MB/s.
	 */
	private static TransferConfig config() {
		TransferConfig cfg = new TransferConfig();
		cfg.blockSize = BLOCK;
		cfg.maxRate = 400000;
		return cfg;
	}

	private Path file(String name, int size, boolean compressible) throws IOException {
		byte[] data = new byte[size];
		Random random = new Random(size);
		random.nextBytes(data);
		// Each byte is cut to its low 3 bits and mapped onto the letters a to h, which leaves the
		// data easy to deflate; the encrypted test relies on this to receive less than half the
		// size.
		if (compressible) {
			for (int i = 0; i < size; i++) {
				data[i] = (byte) ('a' + (data[i] & 7));
			}
		}
		return Files.write(dir.resolve(name), data);
	}

	/** A receiver on two free ports, running. */
	private static UDPReceiver receiver(Path dst, long size, TransferConfig cfg, byte[] key) throws Exception {
		// {-1, -1} asks for two ports of the receiver's choosing; the session id 7 matches the
		// transfer id the transmitter is given.
		UDPReceiver rx = new UDPReceiver(dst, size, new int[] { -1, -1 }, cfg, () -> VERSION);
		rx.setSessionId(7);
		rx.setTransferName("rx");
		if (key != null) {
			rx.setCipherKey(key);
		}
		// Callers read getPorts only after this returns, so the ports they hand on are those of
		// the initialized receiver.
		assertTrue(rx.initialize("rx"));
		return rx;
	}

	/** A transmitter on two free ports sending to the given ports, with acks on. */
	private static UDPTransmitter transmitter(Path src, TransferConfig cfg, int[] remotePorts) throws IOException {
		// The port array is cloned, so the transmitter gets its own copy rather than the
		// receiver's or the relay's array.
		UDPTransmitter tx = new UDPTransmitter("127.0.0.1", src, Files.size(src), 0L, new int[] { -1, -1 },
				remotePorts.clone(), cfg, () -> VERSION);
		tx.setTransferId(7);
		tx.setTransferName("tx");
		tx.setAckEnabled(true);
		return tx;
	}

	private static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	/** Runs both ends to the end, as the control layer does: the receiver's end completes the transmitter. */
	private static void run(UDPReceiver rx, UDPTransmitter tx) throws Exception {
		assertTrue(tx.initialize("tx"));
		Thread rxThread = start(rx);
		Thread txThread = start(tx);
		rxThread.join(30000);
		assertFalse(rxThread.isAlive(), "receiver still running");
		assertTrue(rx.getPendingCompleteAtEnd(), rx.getErrorMessage());
		assertFalse(rx.isFailedAtEnd(), rx.getErrorMessage());
		// The transmitter is marked complete only after the receiver's thread has ended with
		// pending-complete set; its thread is then given 10 s to stop.
		tx.setComplete(true);
		txThread.join(10000);
		assertFalse(txThread.isAlive(), "transmitter still running");
		tx.releaseThreads();
		assertFalse(tx.hasError(), tx.getErrorMessage());
	}

	@Test
	void multiBlockFileArrivesWholeThroughTwoSocketsEachSide() throws Exception {
		int size = 3000007; // 11 blocks and a short one
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		UDPReceiver rx = receiver(dst, size, cfg, null);
		UDPTransmitter tx = transmitter(src, cfg, rx.getPorts());
		assertTrue(tx.initialize("tx"));
		Thread rxThread = start(rx);
		Thread txThread = start(tx);

		// every block is acknowledged to the transmitter over UDP
		long deadline = System.currentTimeMillis() + 30000;
		// Rounds up: (3000007 + 262143) / 262144 = 12, which is eleven full blocks and one of
		// 116423 bytes.
		int blocks = (size + BLOCK - 1) / BLOCK;
		int acked = 0;
		// Polls every 20 ms, recounting from zero on each pass, until all 12 blocks are
		// acknowledged or 30 s pass; the assert below then fails on any shortfall.
		while (acked < blocks && System.currentTimeMillis() < deadline) {
			acked = 0;
			for (int i = 0; i < blocks; i++) {
				acked += tx.isBlockComplete(i) ? 1 : 0;
			}
			Thread.sleep(20);
		}
		assertEquals(blocks, acked);
		rxThread.join(10000);
		assertTrue(rx.getPendingCompleteAtEnd(), rx.getErrorMessage());
		tx.setComplete(true);
		txThread.join(10000);
		tx.releaseThreads();
		assertFalse(tx.hasError(), tx.getErrorMessage());
		assertEquals(100, rx.getPercentComplete());
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
	}

	@Test
	void encryptedCompressedCheckedFileArrivesWhole() throws Exception {
		int size = 1500001;
		Path src = file("src", size, true);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		// The same 16 bytes go to the receiver as its cipher key and to the transmitter as its
		// encryption key.
		byte[] key = "0123456789abcdef".getBytes("US-ASCII");
		UDPReceiver rx = receiver(dst, size, cfg, key);
		UDPTransmitter tx = transmitter(src, cfg, rx.getPorts());
		tx.setEncryptionKey(key);
		tx.setMd5Enabled(true);
		tx.setRateLimited(true); // compression is used when rate limited
		run(rx, tx);
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
		// The compressible letters from file() shrink on the wire, so fewer than 750000 bytes may
		// arrive for 1500001.
		assertTrue(rx.getTotalBytesReceived() < size / 2, "sent compressed: " + rx.getTotalBytesReceived());
	}

	@Test
	void lastBlockOfAFewBytesReadInChunksArrives() throws Exception {
		// 524293 bytes: two full blocks and a last block of 5, while readChunkSize makes full
		// blocks read 16384 bytes at a time, 16 chunks each.
		int size = 2 * BLOCK + 5;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		cfg.readChunkSize = BLOCK / 16;
		UDPReceiver rx = receiver(dst, size, cfg, null);
		run(rx, transmitter(src, cfg, rx.getPorts()));
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
	}

	@Test
	void cancelStopsBothEndsAndKeepsTheWrittenBlocks() throws Exception {
		int size = 40 * BLOCK + 100;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		cfg.maxRate = 20000; // 2.5 MB/s: about 4 s for the file
		UDPReceiver rx = receiver(dst, size, cfg, null);
		UDPTransmitter tx = transmitter(src, cfg, rx.getPorts());
		assertTrue(tx.initialize("tx"));
		Thread rxThread = start(rx);
		Thread txThread = start(tx);
		// Waits, with no deadline of its own beyond the class's 60 s timeout, until two blocks are
		// written, then cancels both ends.
		while (rx.getCompletedBytes() < 2 * BLOCK) {
			Thread.sleep(10);
		}
		tx.cancel(true);
		rx.setAborted(true);
		txThread.join(10000);
		rxThread.join(10000);
		assertFalse(txThread.isAlive() || rxThread.isAlive(), "still running");
		tx.releaseThreads();
		assertTrue(tx.isAborted());
		assertTrue(rx.isAbortedAtEnd());
		assertFalse(rx.getPendingCompleteAtEnd());
		// the file is cut back to the first block not written
		long kept = Files.size(dst);
		// kept must be a whole number of blocks below 10485860, for example 5 × 262144 = 1310720,
		// and must match the source's first kept bytes.
		assertTrue(kept < size && kept % BLOCK == 0, "kept " + kept);
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(src), (int) kept), Files.readAllBytes(dst));
	}

	@Test
	void receiverWithoutDataReportsTimeout() throws Exception {
		UDPReceiver rx = receiver(dir.resolve("dst"), 1000000, config(), null);
		// No transmitter runs at all, so the receiver gives up after 1500 ms and must report that
		// no data was received.
		rx.setReceiveTimeout(1500);
		Thread rxThread = start(rx);
		rxThread.join(10000);
		assertFalse(rxThread.isAlive(), "receiver still waiting");
		assertTrue(rx.isFailedAtEnd());
		assertFalse(rx.getPendingCompleteAtEnd());
		assertTrue(rx.getErrorMessage().contains("no data received"), rx.getErrorMessage());
	}

	@Test
	void droppedPacketIsAskedForAgain() throws Exception {
		int size = 3 * BLOCK + 777;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		UDPReceiver rx = receiver(dst, size, cfg, null);
		// The relay drops the first copy of packet 3 of block 1 and forwards everything else to
		// the receiver's ports.
		try (Relay relay = new Relay(rx.getPorts(), 1, 3, false)) {
			run(rx, transmitter(src, cfg, relay.ports()));
			assertEquals(1, relay.dropped.get());
			assertTrue(relay.asked.get() > 0, "receiver did not ask for the packet");
			assertTrue(relay.resent.get() > 0, "transmitter did not send it again");
		}
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
		// The dropped copy shows in the receiver's loss figure.
		assertTrue(rx.getLossPercent() > 0);
	}

	@Test
	void corruptBlockFailsItsMd5AndIsSentAgain() throws Exception {
		int size = 3 * BLOCK + 777;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		UDPReceiver rx = receiver(dst, size, cfg, null);
		// With corrupt set to true, packet 3 of block 1 is forwarded once with one byte changed,
		// and the MD5 check enabled below must catch it.
		try (Relay relay = new Relay(rx.getPorts(), 1, 3, true)) {
			UDPTransmitter tx = transmitter(src, cfg, relay.ports());
			tx.setMd5Enabled(true);
			run(rx, tx);
			assertEquals(1, relay.dropped.get());
			assertTrue(relay.resent.get() > 0, "transmitter did not send the block again");
		}
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
	}

	@Test
	void rateControlSendsAtTheTarget() throws Exception {
		int size = 3000007;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		cfg.rateControlEnabled = true;
		// The transmitter's max rate must end at this target rather than at config's 400000.
		cfg.rateTarget = 40000;
		UDPReceiver rx = receiver(dst, size, cfg, null);
		UDPTransmitter tx = transmitter(src, cfg, rx.getPorts());
		run(rx, tx);
		assertEquals(40000, tx.getMaxRate());
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
	}

	@Test
	void sendersOnOneSocketSendBlocksBeforeTheFirstAck() throws Exception {
		int size = 8 * 32 * 1024;
		Path src = file("src", size, false);
		Path dst = dir.resolve("dst");
		TransferConfig cfg = config();
		cfg.blockSize = 32 * 1024; // sent in under 1 ms: the wait between senders rounds to 0
		UDPReceiver rx = receiver(dst, size, cfg, null);
		// The drop check compares against -1 for both block and packet, so this relay serves to
		// mute the receiver for 1.5 s and to record the block numbers the transmitter sends
		// meanwhile.
		try (Relay relay = new Relay(rx.getPorts(), -1, -1, false)) {
			relay.muteUntil = System.currentTimeMillis() + 1500;
			UDPTransmitter tx = transmitter(src, cfg, relay.ports());
			// There is one local port, so all senders share one socket; more than one distinct
			// block seen while no ack can arrive shows they do not wait for the first ack.
			tx.setLocalPorts(new int[] { -1 });
			run(rx, tx);
			assertTrue(relay.blocksWhileMuted.size() > 1, "sent before an ack: " + relay.blocksWhileMuted);
		}
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
	}

	@Test
	void readErrorInAChunkFailsTheTransmitter() throws Exception {
		Path src = Files.createDirectory(dir.resolve("folder")); // reading it fails with an IOException
		TransferConfig cfg = config();
		cfg.readChunkSize = BLOCK / 16;
		// No receiver is set up; the test only waits for the read error.
		UDPTransmitter tx = new UDPTransmitter("127.0.0.1", src, 2 * BLOCK, 0L, new int[] { -1 }, new int[] { 9 },
				cfg, () -> VERSION);
		assertTrue(tx.initialize("tx"));
		Thread txThread = start(tx);
		// Polls for up to 100 × 50 ms = 5 s for the error, then cancels, so the thread ends either
		// way.
		for (int i = 0; i < 100 && !tx.hasError(); i++) {
			Thread.sleep(50);
		}
		boolean failed = tx.hasError();
		tx.cancel(true);
		txThread.join(10000);
		tx.releaseThreads();
		assertTrue(failed, "read error not reported");
	}

	@Test
	void fullBlockInflatesWhenItsTrailerComesInALaterChunk() throws Exception {
		byte[] data = Files.readAllBytes(file("src", BLOCK, true));
		// Deflates one compressible block at level 4 into a BLOCK-sized array; the n packed bytes
		// are placed at the start of buf for FileBlock to inflate in place, and the assertion
		// compares the whole backing array with the original.
		Deflater deflater = new Deflater(4);
		deflater.setInput(data);
		deflater.finish();
		byte[] packed = new byte[BLOCK];
		int n = deflater.deflate(packed);
		deflater.end();
		ByteBuffer buf = ByteBuffer.allocate(BLOCK).put(packed, 0, n);
		new FileBlock(buf, n, 1400, 0).decompress(n - 2); // the last 2 checksum bytes come alone
		assertArrayEquals(data, buf.array());
	}

	/**
	 * Forwards datagrams between a transmitter and the receiver's ports, and
	 * drops (or corrupts) the first copy of one data packet.
	 */
	private static class Relay implements AutoCloseable {

		/** copies dropped or corrupted */
		final AtomicInteger dropped = new AtomicInteger();
		/**
		 * Receiver requests that name the dropped packet's number within the dropped packet's
		 * block.
		 */
		final AtomicInteger asked = new AtomicInteger();
		/**
		 * Copies of the dropped packet that arrive after the first one.
		 */
		final AtomicInteger resent = new AtomicInteger();
		/** until then the receiver's datagrams are dropped; the blocks sent meanwhile */
		volatile long muteUntil;
		final Set<Integer> blocksWhileMuted = ConcurrentHashMap.newKeySet();
		/**
		 * One relay socket per receiver port; socket i forwards to rxPorts[i].
		 */
		private final DatagramSocket[] sockets;
		private final int[] rxPorts;
		private final int block;
		private final int packet;
		private final boolean corrupt;
		/**
		 * The last address the transmitter sent from, on any relay socket; receiver datagrams are
		 * sent there, and they are dropped while it is still null.
		 */
		private volatile SocketAddress transmitter;

		Relay(int[] rxPorts, int block, int packet, boolean corrupt) throws IOException {
			this.rxPorts = rxPorts;
			this.block = block;
			this.packet = packet;
			this.corrupt = corrupt;
			sockets = new DatagramSocket[rxPorts.length];
			for (int i = 0; i < sockets.length; i++) {
				sockets[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				int rxPort = rxPorts[i];
				DatagramSocket socket = sockets[i];
				// Each socket gets its own daemon thread, so a relay left running cannot keep the
				// JVM alive; close() ends the threads by closing the sockets.
				Thread t = new Thread(() -> forward(socket, rxPort));
				t.setDaemon(true);
				t.start();
			}
		}

		int[] ports() {
			int[] ports = new int[sockets.length];
			for (int i = 0; i < ports.length; i++) {
				ports[i] = sockets[i].getLocalPort();
			}
			return ports;
		}

		/**
		 * Tells the direction by source port alone: any datagram from one of the receiver's ports
		 * counts as coming from the receiver.
		 */
		private boolean fromReceiver(DatagramPacket p) {
			return Arrays.stream(rxPorts).anyMatch(port -> port == p.getPort());
		}

		private void forward(DatagramSocket socket, int rxPort) {
			byte[] buf = new byte[65536];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			InetSocketAddress receiver = new InetSocketAddress(InetAddress.getLoopbackAddress(), rxPort);
			while (!socket.isClosed()) {
				try {
					// Restores the full 65536-byte length, since each receive shrinks the packet's
					// length to that of the datagram just read.
					p.setData(buf);
					socket.receive(p);
					ByteBuffer bb = ByteBuffer.wrap(buf, 0, p.getLength());
					boolean muted = System.currentTimeMillis() < muteUntil;
					if (fromReceiver(p)) {
						if (muted) {
							continue;
						}
						// A receiver datagram whose first byte is 1 is read as a block number at
						// offset 5, a count at offset 9 and that many 4-byte packet numbers from
						// offset 13; each number equal to the dropped packet counts as a request.
						if (bb.get(0) == 1 && bb.getInt(5) == block) {
							for (int i = 0; i < bb.getInt(9); i++) {
								if (bb.getInt(13 + 4 * i) == packet) {
									asked.incrementAndGet();
								}
							}
						}
						if (transmitter != null) {
							socket.send(new DatagramPacket(buf, p.getLength(), transmitter));
						}
						continue;
					}
					transmitter = p.getSocketAddress();
					// A transmitter datagram whose first byte is 0 is read as carrying its block
					// at offset 5 and its packet number at offset 14.
					if (muted && bb.get(0) == 0) {
						blocksWhileMuted.add(bb.getInt(5));
					}
					if (bb.get(0) == 0 && bb.getInt(5) == block && bb.getInt(14) == packet) {
						// Only the first matching copy is dropped or corrupted; each later one is
						// counted as resent and forwarded unchanged.
						if (dropped.get() == 0) {
							dropped.incrementAndGet();
							if (!corrupt) {
								continue;
							}
							// Changes one byte of the payload and still forwards the datagram, so
							// it arrives but fails its MD5 check.
							buf[100]++;
						} else {
							resent.incrementAndGet();
						}
					}
					socket.send(new DatagramPacket(buf, p.getLength(), receiver));
				} catch (IOException ex) {
					// closed
				}
			}
		}

		@Override
		public void close() {
			for (DatagramSocket socket : sockets) {
				socket.close();
			}
		}

	}

}
