package unlimited.core.util;

/***************************************************************************
 * Measures how long work takes, in nanoseconds. stop() and lap() return
 * the time since start() or the last lap(), so a loop can add its time up
 * in pieces; elapsed() is the time since start(). The nested Timer does
 * the same in milliseconds for durations shown to the user.
 **************************************************************************/
public class Stopwatch {

	private boolean running;
	private long startedAt;
	private long lapStartedAt;
	private long stoppedAt;

	public void start() {
		startedAt = System.nanoTime();
		lapStartedAt = startedAt;
		running = true;
	}

	/** Stops, and returns the ns since start() or the last lap(); 0 when not running. */
	public long stop() {
		if (!running)
			return 0;
		stoppedAt = System.nanoTime();
		running = false;
		// Returns only the last lap, not the total; elapsed() gives the total.
		return stoppedAt - lapStartedAt;
	}

	/** Returns the ns since start() or the last lap(), and begins a new lap. */
	public long lap() {
		if (!running)
			return 0;
		long now = System.nanoTime();
		long lap = now - lapStartedAt;
		lapStartedAt = now;
		return lap;
	}

	/** The ns since start(), up to stop() once stopped; 0 if never started. */
	public long elapsed() {
		if (running)
			return System.nanoTime() - startedAt;
		// A stoppedAt of 0 means never stopped.
		return (stoppedAt == 0) ? 0 : stoppedAt - startedAt;
	}

	/** The same clock as System.nanoTime(), so the values can be compared. */
	public long nanoTime() {
		return System.nanoTime();
	}

	/** Wall-clock time in ms. */
	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return currentMillis();
	}

	/***************************************************************************
	 * Times one activity in ms: start() begins it anew, stop() ends it, and
	 * getElapsed() is its duration so far (or its whole duration once
	 * stopped).
	 **************************************************************************/
	public static class Timer {

		/**
		 * -1 means not running; getElapsed() then returns the last stopped duration, 0 before any
		 * stop.
		 */
		private long startedAt = -1;
		private long elapsed;

		public synchronized void start() {
			startedAt = System.currentTimeMillis();
			// A new start discards the previous duration.
			elapsed = 0;
		}

		public synchronized void stop() {
			// A second stop() keeps the first duration instead of measuring from -1.
			if (startedAt >= 0) {
				elapsed = System.currentTimeMillis() - startedAt;
				startedAt = -1;
			}
		}

		public synchronized long getElapsed() {
			// Uses the wall clock, so a system clock change during a run shifts the result.
			return (startedAt >= 0) ? System.currentTimeMillis() - startedAt : elapsed;
		}
	}
}
