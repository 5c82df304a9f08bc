package unlimited.core.session;

/***************************************************************************
 * What the service at the other end of a UDP transfer understands. Both
 * ends of a transfer must be given alike versions: the stats packets they
 * exchange are sized by them, and the wire length of a file's last block
 * is a whole block when it usesFullBlocks().
 **************************************************************************/
public class ServiceVersion {

	/**
	 * All fields are final, so a version never changes after it is built.
	 */
	private final boolean stats;
	private final boolean extendedStats;
	private final boolean rateLimit;
	private final boolean fullBlocks;

	/**
	 * @param stats transmitter and receiver exchange stats packets
	 * @param extendedStats the stats hold MD5 and compression figures
	 * @param rateLimit the stats hold the rate limits (they then hold the
	 *            extended figures too)
	 * @param fullBlocks the last block is announced at the full block size
	 */
	public ServiceVersion(boolean stats, boolean extendedStats, boolean rateLimit, boolean fullBlocks) {
		this.stats = stats;
		// Rate limits imply extended stats, so the stats packet has room for the extended figures
		// too.
		this.extendedStats = extendedStats || rateLimit;
		this.rateLimit = rateLimit;
		this.fullBlocks = fullBlocks;
	}

	public boolean supportsStats() {
		return stats;
	}

	public boolean supportsExtendedStats() {
		return extendedStats;
	}

	/** the receiver's name for supportsExtendedStats() */
	public boolean hasExtendedMetrics() {
		// This alias must return the same field as supportsExtendedStats().
		return extendedStats;
	}

	public boolean supportsRateLimit() {
		return rateLimit;
	}

	/** the receiver's name for supportsRateLimit() */
	public boolean hasRateLimit() {
		// This alias must return the same field as supportsRateLimit().
		return rateLimit;
	}

	public boolean usesFullBlocks() {
		return fullBlocks;
	}

}
