package unlimited.fc.transmit;

/***************************************************************************
 * Answers a transmitter's "block done" packet for a block the UDPReceiver
 * has not marked received: it tells the transmitter which packets of the
 * block are missing, or acknowledges a block written before UDP
 * acknowledgements were switched on. The receiver calls it under the
 * block's lock.
 **************************************************************************/
class BlockCheckResponder {

	private final UDPReceiver rx;
	private final int echoId;
	private final int blockIndex;
	private final int totalLength;

	/**
	 * @param echoId the done packet's sequence number; a repeat of it is not answered again
	 * @param totalLength the block's length as sent (compressed length when compressed)
	 */
	BlockCheckResponder(UDPReceiver rx, int echoId, int blockIndex, int totalLength) {
		this.rx = rx;
		this.echoId = echoId;
		this.blockIndex = blockIndex;
		this.totalLength = totalLength;
	}

	void respond() {
		// Recorded first, so a repeat of this done packet is not answered again.
		rx.blockIds[blockIndex] = echoId;
		FileBlock block;
		synchronized (rx.blocks) {
			block = rx.blocks[blockIndex];
		}
		// A freed buffer means the block was already written. It is acknowledged here only when
		// the transmitter is not using per-block acks.
		if (block != null && block.getBuffer() == null && !rx.ackPerBlock) {
			// written while acknowledgements still went to the control channel
			rx.sendAckPackets(blockIndex);
			rx.markBlockReceived(blockIndex);
			return;
		}
		int[] missing;
		if (block == null) {
			int packetSize = rx.config.packetDataSize;
			// No packet of the block has arrived, so all of them are requested: 1048576 bytes in
			// 1400-byte packets make 749.
			missing = new int[(totalLength + packetSize - 1) / packetSize];
			for (int i = 0; i < missing.length; i++) {
				missing[i] = i;
			}
		} else {
			missing = block.missingPackets();
		}
		// Kept for takeMissingPackets. An empty list sends nothing.
		rx.missingPackets[blockIndex] = missing;
		rx.sendMissingPackets(blockIndex, missing);
	}

}
