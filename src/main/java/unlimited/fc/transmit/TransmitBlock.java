package unlimited.fc.transmit;

import java.nio.ByteBuffer;
import java.util.TreeSet;
import java.util.zip.Deflater;

import unlimited.core.util.zip.Result;

/***************************************************************************
 * One block slot of a UDPTransmitter: a reader loads a block of the file
 * into it, a block sender cuts it into packets (compressed first, if asked)
 * and resends the packets the receiver reports missing, and once the block
 * is acknowledged the slot is unloaded for the next block.
 **************************************************************************/
public class TransmitBlock {

	public enum State {
		NEW, LOADING, LOADED, SENDERBUSY, MD5, COMPRESSING, RETRANSMIT, COMPLETE, ENDOFFILE
	}

	/** data bytes per packet */
	public int packetLength;

	/**
	 * Volatile because the reader that loads a slot and the sender that sends it run on different
	 * threads.
	 */
	private volatile State state = State.NEW;
	private volatile int blockNumber = -1;
	private volatile ByteBuffer buffer;
	private volatile int length;
	private volatile byte[] compressedData;
	private volatile int compressedLength;
	private final TreeSet<Integer> missing = new TreeSet<Integer>();

	/**
	 * @param blockSize bytes a block holds
	 * @param packetDataSize data bytes per packet
	 */
	public TransmitBlock(int blockSize, int packetDataSize) {
		// Allocated once for the slot and reused for every block it loads, until release().
		this.buffer = ByteBuffer.allocate(blockSize);
		this.packetLength = packetDataSize;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(int blockNumber) {
		this.blockNumber = blockNumber;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/** @param length bytes of the file loaded into the block */
	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public boolean isCompressed() {
		return compressedData != null;
	}

	public int getCompressedLength() {
		return compressedLength;
	}

	/** @return the packets the block is sent in (of its compressed bytes when compressed) */
	public int getPacketCount() {
		// Rounded up over the bytes actually sent: 1048576 bytes in 1400-byte packets give 749.
		return (sentLength() + packetLength - 1) / packetLength;
	}

	private int sentLength() {
		return isCompressed() ? compressedLength : length;
	}

	/** Copies the data of packet index into dest at destOffset. */
	public void fillPacket(int index, byte[] dest, int destOffset) {
		int offset = index * packetLength;
		int n = Math.min(packetLength, sentLength() - offset);
		// Read once, so the check and the copy use the same array.
		byte[] compressed = compressedData;
		if (compressed != null) {
			System.arraycopy(compressed, offset, dest, destOffset, n);
		} else {
			// An absolute get does not move the buffer's position, so packets can be filled in any
			// order.
			buffer.get(offset, dest, destOffset, n);
		}
	}

	/** @return a copy of the data of packet index */
	public byte[] getPacketData(int index) {
		if (index < 0 || index >= getPacketCount()) {
			throw new IndexOutOfBoundsException("packet " + index + " of " + getPacketCount());
		}
		// The last packet holds only what is left, e.g. 1376 bytes for packet 748 of a
		// 1048576-byte block.
		byte[] data = new byte[Math.min(packetLength, sentLength() - index * packetLength)];
		fillPacket(index, data, 0);
		return data;
	}

	/** Queues packets to send again. */
	public void addMissingPackets(int[] packets) {
		synchronized (missing) {
			for (int packet : packets) {
				missing.add(packet);
			}
		}
	}

	public boolean hasMissingPackets() {
		synchronized (missing) {
			return !missing.isEmpty();
		}
	}

	/** @return the packets queued to send again, in order; the queue is emptied */
	public int[] getMissingPackets() {
		// TreeSet order: ascending packet numbers, each listed once however often it was reported.
		synchronized (missing) {
			int[] packets = new int[missing.size()];
			int i = 0;
			for (Integer packet : missing) {
				packets[i++] = packet;
			}
			missing.clear();
			return packets;
		}
	}

	/**
	 * Deflates the loaded bytes; the block is sent compressed only when that
	 * made it smaller.
	 *
	 * @param window not used: the JDK's deflater has a fixed window
	 */
	public Result compress(int level, int strategy, int window) {
		long start = System.nanoTime();
		Deflater deflater = new Deflater(level);
		try {
			deflater.setStrategy(strategy);
			// A duplicate, so the slot buffer's own position and limit stay as they were.
			ByteBuffer input = buffer.duplicate();
			input.position(0);
			input.limit(length);
			deflater.setInput(input);
			deflater.finish();
			// The output is no larger than the input. If the compressed form does not fit, deflate
			// stops unfinished and the block is sent uncompressed.
			byte[] output = new byte[length];
			int outputLength = deflater.deflate(output);
			if (deflater.finished() && outputLength < length) {
				compressedLength = outputLength;
				compressedData = output;
			} else {
				// Reported as 1:1 when the compressed form is not kept.
				outputLength = length;
			}
			return new Result(System.nanoTime() - start, length, outputLength);
		} finally {
			deflater.end();
		}
	}

	/** Empties the slot for the next block. */
	public void unload() {
		synchronized (missing) {
			missing.clear();
		}
		compressedData = null;
		compressedLength = 0;
		length = 0;
		blockNumber = -1;
		ByteBuffer buf = buffer;
		if (buf != null) {
			buf.clear();
		}
		// Set last: this volatile write means a thread that reads NEW also sees the cleared
		// fields.
		state = State.NEW;
	}

	/** Drops the slot's memory at the end of the transfer. */
	public void release() {
		// unload() still works after this, since it checks the buffer for null.
		buffer = null;
		compressedData = null;
	}

}
