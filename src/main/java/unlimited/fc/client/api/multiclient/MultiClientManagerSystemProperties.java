package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * The tuning switches of the MultiClientManager, read from the system
 * properties "unlimited.fc.multiclient.*" with their defaults.
 **************************************************************************/
public final class MultiClientManagerSystemProperties {

	static final String PREFIX = "unlimited.fc.multiclient.";

	private MultiClientManagerSystemProperties() {
	}

	/** the number of processors to size stream batches by */
	public static int getNumOfProcessors() {
		// A value Integer.decode cannot parse is ignored, and the processor count is used instead.
		return Integer.getInteger(PREFIX + "numOfProcessors", Runtime.getRuntime().availableProcessors());
	}

	/** how many times a failed job is put back on the queue */
	public static int getRedundancyLevel() {
		return Integer.getInteger(PREFIX + "redundancyLevel", 3);
	}

	/** whether a job retried after sending some bytes is sent as deltas */
	public static boolean isRedundancyWithDeltas() {
		// Only "true", in any case, enables this. An absent property or any other value gives
		// false.
		return Boolean.getBoolean(PREFIX + "redundancyWithDeltas");
	}

	/** whether the manager's and the processors' events are printed */
	public static boolean isPrintEvents() {
		return Boolean.getBoolean(PREFIX + "printEvents");
	}

	/** how the target rate is split when the server restricts some clients */
	public static BandwidthDistributionMode getDefaultBWDistributionMode() {
		String mode = System.getProperty(PREFIX + "bandwidthDistributionMode");
		try {
			return mode == null ? BandwidthDistributionMode.RESPECT_SERVER_WITHIN_LIMITS
					: BandwidthDistributionMode.valueOf(mode.trim());
		} catch (IllegalArgumentException e) {
			// A name matching no constant after trimming, including one in the wrong case, falls
			// back here rather than throwing.
			return BandwidthDistributionMode.RESPECT_SERVER_WITHIN_LIMITS;
		}
	}

	/** whether one-off commands share the manager's one session connection */
	public static boolean isMaintainSingleConnection() {
		// Unset means true, but once set, any value other than "true" in any case, such as "1" or
		// "yes", turns sharing off.
		return Boolean.parseBoolean(System.getProperty(PREFIX + "maintainSingleConnection", "true"));
	}

	/** whether each state keeps the whole chain of states before it */
	public static boolean isStateDaisyChain() {
		return Boolean.getBoolean(PREFIX + "stateDaisyChain");
	}

	/** whether delete-after-transfer leaves the folders in place */
	public static boolean deleteOnlyFilesAfterTransfer() {
		return Boolean.getBoolean(PREFIX + "deleteOnlyFilesAfterTransfer");
	}
}
