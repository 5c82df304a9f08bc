package unlimited.core.util;

/***************************************************************************
 * Values that are costly to work out and may be a little out of date.
 **************************************************************************/
public class CacheSupport {

	/***************************************************************************
	 * A value worked out again at most once per period; in between, get()
	 * returns the last one. compute() runs without a lock held, so it may
	 * take locks of its own.
	 **************************************************************************/
	public static abstract class PeriodicValue<T> {

		private final long periodMillis;
		private volatile T value;
		/**
		 * Long.MIN_VALUE means never computed, so the first get() computes at once.
		 */
		private volatile long computedAt = Long.MIN_VALUE;

		public PeriodicValue(T initial, long periodMillis) {
			this.value = initial;
			this.periodMillis = periodMillis;
		}

		public abstract T compute();

		public T get() {
			long now = System.currentTimeMillis();
			// This uses the wall clock. If the clock is set back, no new value is computed until
			// it catches up.
			if (computedAt == Long.MIN_VALUE || now - computedAt >= periodMillis) {
				// The time is stamped before compute() runs. If compute() throws, the old value
				// stays until the next period.
				computedAt = now;
				value = compute();
			}
			return value;
		}
	}
}
