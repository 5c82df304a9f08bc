package unlimited.fc.transmit;

import unlimited.fc.client.api.UDPTransferMetricsContainer;

/***************************************************************************
 * What both ends of a UDP transfer tell about it while it runs.
 **************************************************************************/
public interface TransferStatus {

	/**
	 * UDPReceiver builds a new container through UDPTransferMetricsContainer.newInstance on each
	 * call.
	 */
	public UDPTransferMetricsContainer getTransferMetrics();

	public boolean isAborted();

	/**
	 * UDPReceiver returns an empty string until an error message is set.
	 */
	public String getErrorMessage();

	public String getTransferName();

	public void setTransferName(String transferName);

	/** @return the packet rate, in kbit/s */
	public int getPacketRate();

	/** @return when the transfer started, in ms since the epoch */
	public long getStartTime();

}
