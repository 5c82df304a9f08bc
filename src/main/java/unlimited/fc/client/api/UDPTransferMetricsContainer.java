package unlimited.fc.client.api;

import java.util.List;

/***************************************************************************
 * Metrics of a UDP transfer: speeds (kbit/s), usages (share of the time a
 * stage was busy, 0..1) and thread counts of each stage of the transmitter
 * and of the receiver. Each end fills its own and learns the other's from
 * the stats packets they exchange.
 **************************************************************************/
public class UDPTransferMetricsContainer implements Cloneable {

	// transmitter
	public int readSpeed;
	/**
	 * Share of the time the stage was busy, 0 to 1; percent() shows it as a whole percentage.
	 */
	public float readUsage;
	public int readThreads;
	public int blockSenderSpeed;
	public float blockSenderUsage;
	public int blockSenderThreads;
	public int transmitMD5Speed;
	public float transmitMD5Usage;
	public int transmitZipSpeed;
	public float transmitZipRatio;
	public float transmitZipUsage;
	public int transmitRateLimit;

	// receiver
	public int packetReceiveSpeed;
	public float packetReceiveUsage;
	public int packetReceiveThreads;
	public int packetProcessSpeed;
	public float packetProcessUsage;
	public int packetProcessThreads;
	public int writeSpeed;
	public float writeUsage;
	public int writeThreads;
	public int receiveZipSpeed;
	public float receiveZipRatio;
	public float receiveZipUsage;
	public int receiveMD5Speed;
	public float receiveMD5Usage;
	public int receiveRateLimit;

	/**
	 * Shown as "(server override)" after the receiver's rate limit; in sum() one transfer with it
	 * set is enough to set it.
	 */
	public boolean isServerBandwidthOverride;

	/** @return a copy of the given metrics */
	public static UDPTransferMetricsContainer newInstance(UDPTransferMetricsContainer m) {
		try {
			// All fields are primitives, so the field-by-field copy of Object.clone shares nothing
			// with m. A null m throws NullPointerException.
			return (UDPTransferMetricsContainer) m.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * @return the metrics of several transfers at once: speeds, threads and
	 *         rate limits added up, usages and zip ratios averaged; null
	 *         entries (transfers without UDP metrics) are left out
	 */
	public static UDPTransferMetricsContainer sum(List<UDPTransferMetricsContainer> metrics) {
		// Starts at zero, so an empty list, or one holding only nulls, gives all zeros and no
		// server override.
		UDPTransferMetricsContainer c = new UDPTransferMetricsContainer();
		int n = 0;
		for (UDPTransferMetricsContainer m : metrics) {
			if (m == null)
				continue;
			// Only non-null entries count towards the averages below.
			n++;
			c.readSpeed += m.readSpeed;
			c.readUsage += m.readUsage;
			c.readThreads += m.readThreads;
			c.blockSenderSpeed += m.blockSenderSpeed;
			c.blockSenderUsage += m.blockSenderUsage;
			c.blockSenderThreads += m.blockSenderThreads;
			c.transmitMD5Speed += m.transmitMD5Speed;
			c.transmitMD5Usage += m.transmitMD5Usage;
			c.transmitZipSpeed += m.transmitZipSpeed;
			c.transmitZipRatio += m.transmitZipRatio;
			c.transmitZipUsage += m.transmitZipUsage;
			c.transmitRateLimit += m.transmitRateLimit;
			c.packetReceiveSpeed += m.packetReceiveSpeed;
			c.packetReceiveUsage += m.packetReceiveUsage;
			c.packetReceiveThreads += m.packetReceiveThreads;
			c.packetProcessSpeed += m.packetProcessSpeed;
			c.packetProcessUsage += m.packetProcessUsage;
			c.packetProcessThreads += m.packetProcessThreads;
			c.writeSpeed += m.writeSpeed;
			c.writeUsage += m.writeUsage;
			c.writeThreads += m.writeThreads;
			c.receiveZipSpeed += m.receiveZipSpeed;
			c.receiveZipRatio += m.receiveZipRatio;
			c.receiveZipUsage += m.receiveZipUsage;
			c.receiveMD5Speed += m.receiveMD5Speed;
			c.receiveMD5Usage += m.receiveMD5Usage;
			c.receiveRateLimit += m.receiveRateLimit;
			c.isServerBandwidthOverride |= m.isServerBandwidthOverride;
		}
		// Skipped for n of 0 or 1: a single entry is its own average, and with none the float
		// division 0f/0 would give NaN. Example: usages 0.5 and 0.9 add up to 1.4, and 1.4 / 2 =
		// 0.7.
		if (n > 1) {
			c.readUsage /= n;
			c.blockSenderUsage /= n;
			c.transmitMD5Usage /= n;
			// Ratios are averaged per transfer, not weighted by how much each transfer zipped.
			c.transmitZipRatio /= n;
			c.transmitZipUsage /= n;
			c.packetReceiveUsage /= n;
			c.packetProcessUsage /= n;
			c.writeUsage /= n;
			c.receiveZipRatio /= n;
			c.receiveZipUsage /= n;
			c.receiveMD5Usage /= n;
		}
		return c;
	}

	public String getTransmitterMetricsAsString() {
		return "transmitter: read " + readSpeed + " kbit/s " + percent(readUsage) + " x" + readThreads
				+ ", send " + blockSenderSpeed + " kbit/s " + percent(blockSenderUsage) + " x" + blockSenderThreads
				+ ", md5 " + transmitMD5Speed + " kbit/s " + percent(transmitMD5Usage)
				+ ", zip " + transmitZipSpeed + " kbit/s " + percent(transmitZipUsage) + " ratio " + transmitZipRatio
				+ ", rate limit " + transmitRateLimit + " kbit/s";
	}

	public String getReceiverMetricsAsString() {
		return "receiver: receive " + packetReceiveSpeed + " kbit/s " + percent(packetReceiveUsage) + " x"
				+ packetReceiveThreads
				+ ", process " + packetProcessSpeed + " kbit/s " + percent(packetProcessUsage) + " x"
				+ packetProcessThreads
				+ ", write " + writeSpeed + " kbit/s " + percent(writeUsage) + " x" + writeThreads
				+ ", unzip " + receiveZipSpeed + " kbit/s " + percent(receiveZipUsage) + " ratio " + receiveZipRatio
				+ ", md5 " + receiveMD5Speed + " kbit/s " + percent(receiveMD5Usage)
				+ ", rate limit " + receiveRateLimit + " kbit/s" + (isServerBandwidthOverride ? " (server override)" : "");
	}

	private static String percent(float usage) {
		// Math.round(float) gives an int, e.g. 0.456 becomes 45.6, which prints as "46%".
		return Math.round(usage * 100) + "%";
	}

}
