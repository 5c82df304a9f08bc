package unlimited.fc.transmit;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import unlimited.core.util.compression.ZipStats;

/***************************************************************************
 * A block a UDPReceiver assembles from its packets, in a pooled buffer,
 * until it is complete, checked and written.
 **************************************************************************/
public class FileBlock {

	/** The end-of-queue marker: index -1. */
	public static class PoisonBlock extends FileBlock {

		/**
		 * A packetSize of 1 keeps packetCount's division defined: (0 + 1 - 1) / 1 = 0 packets. The
		 * null buffer makes acceptsPackets false. Index -1 is what writers and the verifier check
		 * for.
		 */
		public PoisonBlock() {
			super(null, 0, 1, -1);
		}

	}

	/** the block's bytes; null once the block is written and the buffer is back in the pool */
	public volatile ByteBuffer buffer;

	private final int length;
	private final int packetSize;
	private final int index;
	private final int packetCount;
	private final BitSet received;
	private int receivedCount;
	private int highestPacket = -1;
	private int sourceCount = 1;
	private boolean statusDue;
	private boolean compressed;

	/**
	 * @param buffer the buffer to assemble the block in
	 * @param length bytes the block is sent as (its compressed length when compressed)
	 * @param packetSize data bytes per packet
	 * @param index the block's index in the file
	 */
	public FileBlock(ByteBuffer buffer, int length, int packetSize, int index) {
		this.buffer = buffer;
		this.length = length;
		this.packetSize = packetSize;
		this.index = index;
		// Rounded up: 1048576 bytes in 1400-byte packets give 749 packets, the last one holding
		// 1376 bytes. A zero-length block is complete from the start.
		this.packetCount = (length + packetSize - 1) / packetSize;
		this.received = new BitSet(packetCount);
	}

	public int getIndex() {
		return index;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * @param sourceCount the sockets and processors packets come through: how
	 *            far out of order packets may arrive without being lost
	 */
	public synchronized void setSourceCount(int sourceCount) {
		this.sourceCount = sourceCount;
	}

	/** @return true while the block still takes packets */
	public synchronized boolean acceptsPackets() {
		return buffer != null && receivedCount < packetCount;
	}

	/**
	 * Copies a packet's data from src[offset..] into the block.
	 *
	 * @return true for a packet the block did not have yet
	 */
	public synchronized boolean addPacket(byte[] src, int offset, int packetNum) {
		// Read once: a writer may null the field without taking this lock, and the null check and
		// the put must see the same buffer.
		ByteBuffer buf = buffer;
		if (buf == null || packetNum < 0 || packetNum >= packetCount || received.get(packetNum)) {
			return false;
		}
		int start = packetNum * packetSize;
		// An absolute put leaves the buffer's position alone, so packets can land in any order.
		// The last packet is shorter, length - start bytes.
		buf.put(start, src, offset, Math.min(packetSize, length - start));
		received.set(packetNum);
		receivedCount++;
		if (packetNum > highestPacket) {
			// Skipping more packets than the sources can reorder hints at loss. With highest
			// packet 10 and a source count of 4, packet 16 skips five and sets statusDue.
			if (packetNum - highestPacket - 1 > sourceCount) {
				statusDue = true;
			}
			highestPacket = packetNum;
		}
		return true;
	}

	/**
	 * @return true once after packets were skipped by more than reordering
	 *         explains (a hint of loss)
	 */
	public synchronized boolean shouldReportStatus() {
		boolean due = statusDue;
		statusDue = false;
		return due;
	}

	public synchronized boolean isComplete() {
		return receivedCount == packetCount;
	}

	/** @return the packets not received yet */
	public synchronized int[] missingPackets() {
		int[] missing = new int[packetCount - receivedCount];
		int n = 0;
		// nextClearBit returns packetCount or higher once every lower bit is set, which ends the
		// loop.
		for (int i = received.nextClearBit(0); i < packetCount; i = received.nextClearBit(i + 1)) {
			missing[n++] = i;
		}
		return missing;
	}

	/** @param compressed whether the block was sent compressed */
	public synchronized void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public synchronized boolean isCompressed() {
		return compressed;
	}

	/** @return the bytes the block holds */
	public synchronized long getPendingBytes() {
		// Counts a full packetSize for every packet, capped at length because the last one may be
		// short. The long cast avoids int overflow.
		return Math.min((long) receivedCount * packetSize, length);
	}

	public synchronized int getPercentComplete() {
		return packetCount == 0 ? 100 : receivedCount * 100 / packetCount;
	}

	/** Forgets the packets received, to take them all again. */
	public synchronized void reset() {
		// The buffer's bytes are kept; packets that arrive again overwrite them.
		received.clear();
		receivedCount = 0;
		highestPacket = -1;
		statusDue = false;
	}

	/**
	 * Inflates the block in place.
	 *
	 * @param readAhead compressed bytes given to the inflater at a time; 0
	 *            for all at once
	 */
	public synchronized ZipStats decompress(int readAhead) throws DataFormatException {
		long start = System.nanoTime();
		ByteBuffer buf = buffer;
		// Inflating in place overwrites the compressed bytes, so they are copied out first.
		byte[] input = new byte[length];
		buf.get(0, input);
		// The output gets its own position and limit, from 0 to capacity; buf's own position and
		// limit stay as they are.
		ByteBuffer output = buf.duplicate();
		output.clear();
		int step = readAhead > 0 ? readAhead : length;
		Inflater inflater = new Inflater();
		try {
			int fed = 0;
			while (!inflater.finished()) {
				if (inflater.needsInput()) {
					// All input has been given and the inflater still wants more, so the
					// compressed stream was cut short.
					if (fed == length) {
						throw new DataFormatException("block " + index + " ends before its compressed data");
					}
					int n = Math.min(step, length - fed);
					inflater.setInput(input, fed, n);
					fed += n;
				}
				// a call that only takes (part of) the trailer writes nothing to a full buffer
				if (inflater.inflate(output) == 0 && !output.hasRemaining() && !inflater.finished()
						&& !inflater.needsInput()) {
					throw new DataFormatException("block " + index + " inflates past its buffer");
				}
			}
			return new ZipStats(System.nanoTime() - start, inflater.getBytesWritten(), length);
		} finally {
			// Frees the inflater's native memory on every path.
			inflater.end();
		}
	}

}
