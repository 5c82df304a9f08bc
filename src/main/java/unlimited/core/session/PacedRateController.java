package unlimited.core.session;

/***************************************************************************
 * Paces the rate by loss (AIMD): a loss halves it, and each round trip
 * without loss adds one datagram per round trip, up to the target (or the
 * cap). It starts from the maximum rate, or the target.
 **************************************************************************/
public class PacedRateController extends RateController {

	/** lowest rate a loss may bring the rate down to, kbit/s */
	private static final int MIN_RATE = 64;

	/**
	 * Last positive rate the receiver reported; onLoss() halves it while no maximum rate is set.
	 */
	private volatile int lastReceiveRate = 0;
	private long lastIncrease = System.nanoTime();

	@Override
	public void updateReceiveRate(int receiveRate, boolean lossEvent) {
		if (receiveRate > 0) {
			lastReceiveRate = receiveRate;
			// A loss report can only lower the maximum rate to what the receiver managed, never
			// raise it.
			if (lossEvent && (maxRate <= 0 || maxRate > receiveRate)) {
				maxRate = receiveRate;
			}
		}
	}

	@Override
	public synchronized void onLoss() {
		int rate = maxRate > 0 ? maxRate : lastReceiveRate;
		if (rate > 0) {
			// The rate is halved but never goes below 64: 10000 becomes 5000, and 100 becomes 64.
			maxRate = Math.max(MIN_RATE, rate / 2);
		}
		lastIncrease = System.nanoTime();
	}

	@Override
	public synchronized int getRate() {
		int rate = maxRate;
		if (rate <= 0) {
			rate = rateTarget;
		}
		long now = System.nanoTime();
		// Clamped to 1 ms so a round trip time of 0 cannot divide by zero. Any part of a round
		// trip left over is dropped when lastIncrease moves on.
		long rtt = Math.max(roundTripTime, 1);
		long rounds = (now - lastIncrease) / (rtt * 1000000L);
		if (rate > 0 && rounds > 0) {
			// one more datagram per round trip (bits per ms is kbit/s), for each round trip passed
			long step = Math.max(1, datagramSize * 8L / rtt);
			// For 1500-byte datagrams and a 100 ms round trip, step is 12000 bits / 100 = 120
			// kbit/s for each round trip.
			rate = (int) Math.min(Integer.MAX_VALUE, rate + rounds * step);
			lastIncrease = now;
		}
		int ceiling = rateTarget > 0 ? rateTarget : rateCap;
		if (ceiling > 0 && rate > ceiling) {
			rate = ceiling;
		}
		// Stored back so the next call grows from this rate.
		maxRate = underCap(rate);
		return maxRate;
	}

}
