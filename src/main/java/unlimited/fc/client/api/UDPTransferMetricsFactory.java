package unlimited.fc.client.api;

/***************************************************************************
 * Writes the metrics of a UDP transfer as one line of text.
 **************************************************************************/
public final class UDPTransferMetricsFactory {

	private UDPTransferMetricsFactory() {
	}

	/** Both ends' metrics, e.g. "transmitter: read ...; receiver: receive ..."; "" for none. */
	public static String metricsToString(UDPTransferMetricsContainer metrics) {
		// A null container gives "" rather than an exception, so the result can always be
		// appended.
		if (metrics == null) {
			return "";
		}
		return metrics.getTransmitterMetricsAsString() + "; " + metrics.getReceiverMetricsAsString();
	}
}
