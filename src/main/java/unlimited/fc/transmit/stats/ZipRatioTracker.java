package unlimited.fc.transmit.stats;

/***************************************************************************
 * Running average of compression ratios (compressed size / original size).
 **************************************************************************/
public class ZipRatioTracker {

	private double sum;
	private long count;

	public synchronized void add(float ratio) {
		// Each ratio counts equally, however large the data it came from.
		sum += ratio;
		count++;
	}

	/** @return the average of the ratios added so far, 0 if none */
	public synchronized float getRatio() {
		// The guard keeps an empty tracker from returning NaN.
		return count == 0 ? 0f : (float) (sum / count);
	}

}
