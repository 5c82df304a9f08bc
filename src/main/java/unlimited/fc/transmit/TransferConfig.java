package unlimited.fc.transmit;

/***************************************************************************
 * Settings of one UDP transfer, read by the UDPTransmitter (sizes, readers,
 * block senders, rate) and by the UDPReceiver (sizes, writers, processors).
 * Both ends of a transfer must use the same blockSize and packetDataSize.
 **************************************************************************/
public class TransferConfig {

	/** bytes per block; the last block of a file may be shorter */
	public int blockSize = 1024 * 1024;

	/** data bytes per datagram; a datagram is 18 header bytes plus these */
	public int packetDataSize = 1400;

	/** transmitter: send rate in kbit/s, 0 for no limit */
	public int maxRate = 0;

	/** transmitter: threads (and file channels) reading blocks */
	public int readerCount = 2;

	/** transmitter: blocks held in memory and sent at the same time */
	public int blockSenderCount = 4;

	/** transmitter: bytes per file read, 0 to read a block at once */
	public int readChunkSize = 0;

	/** transmitter: whether a rate controller adjusts the send rate */
	public boolean rateControlEnabled = false;

	/** transmitter: rate the rate controller aims at, in kbit/s (0: none) */
	public int rateTarget = 0;

	/** transmitter: passed to the rate controller thread */
	public boolean rateControlFlag = false;

	/** transmitter: 1 for paced (loss reactive) rate control, else token rate control */
	public int rateMode = 0;

	/** receiver: bytes per file write, must be more than 0 */
	public int writeChunkSize = 64 * 1024;

	/** receiver: blocks being received at the same time */
	public int windowSize = 8;

	/** receiver: threads writing blocks */
	public int writerThreads = 1;

	/** receiver: threads handling received packets */
	public int packetProcessorCount = 2;

	/** receiver: first wait for data, in ms */
	public int initialTimeout = 5000;

	/**
	 * Lists every setting on one line for logs. With the defaults, a full 1048576-byte block goes
	 * out as 749 datagrams of at most 1418 bytes and is written in 16 chunks.
	 */
	@Override
	public String toString() {
		return "TransferConfig[blockSize=" + blockSize + ", packetDataSize=" + packetDataSize
				+ ", maxRate=" + maxRate + ", readerCount=" + readerCount
				+ ", blockSenderCount=" + blockSenderCount + ", readChunkSize=" + readChunkSize
				+ ", rateControlEnabled=" + rateControlEnabled + ", rateTarget=" + rateTarget
				+ ", rateControlFlag=" + rateControlFlag + ", rateMode=" + rateMode
				+ ", writeChunkSize=" + writeChunkSize + ", windowSize=" + windowSize
				+ ", writerThreads=" + writerThreads + ", packetProcessorCount=" + packetProcessorCount
				+ ", initialTimeout=" + initialTimeout + "]";
	}

}
