package unlimited.core.util.metrics;

/***************************************************************************
 * Counts events by type (a packet's type byte, say).
 **************************************************************************/
public final class Counter {

	private Counter() {
	}

	/** @return a counter for the types 0 .. types-1 */
	public static Slot create(int types) {
		return new Slot(types);
	}

	/** One counter per type; types outside the range count as the last. */
	public static class Slot {

		private final long[] counts;

		Slot(int types) {
			counts = new long[types];
		}

		public void record(byte type) {
			// Read as unsigned: (byte) -1 counts as type 255, not -1.
			int index = type & 0xff;
			// Every type at or above the last slot shares it; with types below 1 there is no slot
			// and this throws.
			counts[Math.min(index, counts.length - 1)]++;
		}

	}

}
