package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * How a transfer's target rate is split when the server restricts the rate
 * of some clients (MultiClientTransferringBandwidthManager).
 **************************************************************************/
public enum BandwidthDistributionMode {

	/** restricted clients get the server's rate, even beyond the target */
	RESPECT_SERVER_IGNORE_LIMITS,

	/** restricted clients get the server's rate, but no more than is left */
	RESPECT_SERVER_WITHIN_LIMITS,

	/** restricted clients are left out of the split */
	SKIP_SERVER_OVERRIDE
}
