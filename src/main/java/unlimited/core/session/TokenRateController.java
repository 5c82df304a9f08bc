package unlimited.core.session;

/***************************************************************************
 * Sends at a fixed rate: the target, else the maximum rate, held under the
 * cap. A loss trims it by an eighth, and a loss report holds it to the
 * rate the receiver managed.
 **************************************************************************/
public class TokenRateController extends RateController {

	/**
	 * 0 means no limit from losses. A loss report may set it higher or lower, while onLoss()
	 * always trims it from the current rate.
	 */
	private volatile int lossLimit = 0;

	@Override
	public void updateReceiveRate(int receiveRate, boolean lossEvent) {
		if (lossEvent && receiveRate > 0) {
			lossLimit = receiveRate;
		}
	}

	@Override
	public void onLoss() {
		int rate = getRate();
		if (rate > 0) {
			// 8000 becomes 7000. getRate() already applies the old limit, so losses compound:
			// 8000, 7000, 6125.
			lossLimit = rate - rate / 8;
		}
	}

	@Override
	public int getRate() {
		int rate = underCap(rateTarget > 0 ? rateTarget : maxRate);
		int limit = lossLimit;
		// The limit also applies when the rate is 0, meaning no limit.
		if (limit > 0 && (rate <= 0 || rate > limit)) {
			rate = limit;
		}
		return rate;
	}

}
