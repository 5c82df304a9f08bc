package unlimited.core.session;

/***************************************************************************
 * Decides the send rate of a UDP transmitter (kbit/s, 0 for no limit) from
 * its settings and the receiver's reports. The transmitter asks getRate()
 * every 200 ms and hands the answer back through setMaxRate().
 **************************************************************************/
public abstract class RateController {

	/**
	 * Each field is volatile, so every read sees the value the latest setter wrote.
	 */
	protected volatile int packetSize;
	protected volatile int datagramSize;
	protected volatile int roundTripTime;
	/**
	 * This is input from the transmitter, but PacedRateController.getRate() also writes its own
	 * answer here.
	 */
	protected volatile int maxRate;
	protected volatile int rateCap;
	protected volatile int rateTarget;

	/** @param packetSize the transmitter's packet size setting */
	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	/** @param datagramSize bytes per data datagram, header included */
	public void setDatagramSize(int datagramSize) {
		this.datagramSize = datagramSize;
	}

	/** @param roundTripTime in ms */
	public void setRoundTripTime(int roundTripTime) {
		this.roundTripTime = roundTripTime;
	}

	/** @param maxRate the rate the transmitter sends at now, 0 for no limit */
	public void setMaxRate(int maxRate) {
		this.maxRate = maxRate;
	}

	/** @param rateCap the bandwidth cap, 0 for none */
	public void setRateCap(int rateCap) {
		this.rateCap = rateCap;
	}

	/** @param rateTarget the rate to aim at, 0 for none */
	public void setRateTarget(int rateTarget) {
		this.rateTarget = rateTarget;
	}

	/** @return the limiting mode the rate is given in */
	public Transfer.RateMode getRateMode() {
		// LIMIT_MAXRATE is the only mode.
		return Transfer.RateMode.LIMIT_MAXRATE;
	}

	/**
	 * @param receiveRate the rate the receiver reports, in kbit/s
	 * @param lossEvent whether the report tells of lost packets
	 */
	public abstract void updateReceiveRate(int receiveRate, boolean lossEvent);

	/** The receiver reported lost packets. */
	public abstract void onLoss();

	/** @return the rate to send at, in kbit/s, 0 for no limit */
	public abstract int getRate();

	/** @return rate held under the cap (a rate of 0 means no limit) */
	protected int underCap(int rate) {
		int cap = rateCap;
		// With a cap of 5000, a rate of 0 (no limit) or 8000 becomes 5000, and 3000 stays 3000.
		// With a cap of 0, the rate is returned unchanged.
		if (cap > 0 && (rate <= 0 || rate > cap)) {
			return cap;
		}
		return rate;
	}

}
