package unlimited.fc.transmit.stats;

/***************************************************************************
 * Measures a byte flow as a rate in kbit/s: over the current window, and on
 * average since the last reset.
 **************************************************************************/
public class RateMeter {

	private final long windowNanos;
	private long resetNanos;
	private long windowStart;
	private long windowBytes;
	private long totalBytes;
	private int lastRate;

	public RateMeter() {
		this(1000);
	}

	public RateMeter(int windowMillis) {
		// The long factor keeps the multiplication out of int overflow.
		this.windowNanos = windowMillis * 1000000L;
		reset();
	}

	public synchronized void reset() {
		resetNanos = System.nanoTime();
		windowStart = resetNanos;
		windowBytes = 0;
		totalBytes = 0;
		lastRate = 0;
	}

	public synchronized void add(long bytes) {
		windowBytes += bytes;
		totalBytes += bytes;
	}

	/**
	 * @return the rate over the current window, in kbit/s; a full window
	 *         starts a new one
	 */
	public synchronized int getRate() {
		long now = System.nanoTime();
		// At least 1 ns, so a call in the same nanosecond as the window start does not divide by
		// zero.
		long elapsed = Math.max(now - windowStart, 1);
		// Bytes times 8 gives bits, and times 1e6 over nanoseconds gives bits per millisecond,
		// which is kbit/s: 125000 bytes in 1e9 ns gives 1000.
		lastRate = (int) (windowBytes * 8 * 1000000 / elapsed);
		// Until the window is full, the rate covers only the part elapsed so far.
		if (elapsed >= windowNanos) {
			windowStart = now;
			windowBytes = 0;
		}
		return lastRate;
	}

	/** @return the rate last given by getRate(), in kbit/s */
	public synchronized int getLastRate() {
		return lastRate;
	}

	/** @return the rate since the last reset, in kbit/s */
	public synchronized int getAverage() {
		long elapsed = Math.max(System.nanoTime() - resetNanos, 1);
		return (int) (totalBytes * 8 * 1000000 / elapsed);
	}

}
